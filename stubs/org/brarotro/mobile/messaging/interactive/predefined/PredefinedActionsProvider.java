/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.interactive.predefined;

import android.content.Context;

import org.brarotro.mobile.messaging.interactive.NotificationAction;
import org.brarotro.mobile.messaging.interactive.NotificationCategory;
import org.brarotro.mobile.messaging.resources.R;

/** The SDK's own category (accept or decline), with the resources of org.brarotro.mobile.messaging.resources.R. */
public class PredefinedActionsProvider {
    private static final String OPEN = "mm_open";

    public PredefinedActionsProvider(Context context) {
    }

    public static boolean isOpenAction(String actionId) {
        return OPEN.equals(actionId);
    }

    public NotificationCategory[] getPredefinedCategories() {
        NotificationAction accept = new NotificationAction.Builder().withId("mm_accept")
                .withTitleResourceId(R.string.mm_button_accept).withIcon(R.drawable.mm_ic_button_accept).build();
        NotificationAction decline = new NotificationAction.Builder().withId("mm_decline")
                .withTitleResourceId(R.string.mm_button_decline).withIcon(R.drawable.mm_ic_button_decline).build();
        return new NotificationCategory[]{new NotificationCategory("mm_accept_decline", accept, decline)};
    }
}
