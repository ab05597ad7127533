/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.interactive;

import android.content.Context;

/** Showing the categories' buttons on notifications is the device's part; the categories are kept. */
public class MobileInteractive {
    private static final MobileInteractive INSTANCE = new MobileInteractive();
    private NotificationCategory[] categories = new NotificationCategory[0];

    public static MobileInteractive getInstance(Context context) {
        return INSTANCE;
    }

    public void setNotificationCategories(NotificationCategory... categories) {
        this.categories = categories;
    }
}
