/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import android.content.Context;

import org.brarotro.mobile.messaging.util.PreferenceHelper;

public class MobileMessagingCore {
    private final Context context;

    private MobileMessagingCore(Context context) {
        this.context = context;
    }

    public static MobileMessagingCore getInstance(Context context) {
        return new MobileMessagingCore(context);
    }

    public static String getApplicationCode(Context context) {
        return PreferenceHelper.findString(context, MobileMessagingProperty.APPLICATION_CODE);
    }

    /** Reports this installation to the platform again (registering it when it has no registration yet). */
    public void sync() {
        MobileMessaging.getInstance(context).register();
    }
}
