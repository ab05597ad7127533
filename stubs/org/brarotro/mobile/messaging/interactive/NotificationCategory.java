/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.interactive;

import android.os.Bundle;

public class NotificationCategory {
    private final String categoryId;
    private final NotificationAction[] notificationActions;

    public NotificationCategory(String categoryId, NotificationAction... notificationActions) {
        this.categoryId = categoryId;
        this.notificationActions = notificationActions;
    }

    public static NotificationCategory createFrom(Bundle extras) {
        Bundle bundle = extras == null ? null : extras.getBundle(InteractiveEvent.EXTRA_CATEGORY);
        return bundle == null ? null : new NotificationCategory(bundle.getString("categoryId"));
    }

    public String getCategoryId() {
        return categoryId;
    }

    public NotificationAction[] getNotificationActions() {
        return notificationActions;
    }
}
