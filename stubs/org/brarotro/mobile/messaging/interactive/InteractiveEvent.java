/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.interactive;

public enum InteractiveEvent {
    /** Extras: the message bundle, the category under EXTRA_CATEGORY and the action under EXTRA_ACTION. */
    NOTIFICATION_ACTION_TAPPED;

    public static final String EXTRA_CATEGORY = "org.brarotro.mobile.messaging.interactive.category";
    public static final String EXTRA_ACTION = "org.brarotro.mobile.messaging.interactive.action";

    public String getKey() {
        return "org.brarotro.mobile.messaging.interactive." + name();
    }
}
