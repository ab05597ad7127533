/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import android.content.Context;

/** Showing notifications is the device's part; only whether they are shown is kept. */
public class NotificationSettings {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder withDefaultIcon(int icon) {
            return this;
        }

        public Builder withMultipleNotifications() {
            return this;
        }

        public NotificationSettings build() {
            return new NotificationSettings();
        }
    }
}
