/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.geo;

import android.content.Context;

import org.brarotro.mobile.messaging.MobileMessagingProperty;
import org.brarotro.mobile.messaging.util.PreferenceHelper;

/** Monitoring areas is the device's part; activation is recorded. */
public class MobileGeo {
    private final Context context;

    private MobileGeo(Context context) {
        this.context = context;
    }

    public static MobileGeo getInstance(Context context) {
        return new MobileGeo(context.getApplicationContext());
    }

    public void activateGeofencing() {
        PreferenceHelper.saveBoolean(context, MobileMessagingProperty.GEOFENCING_ACTIVATED, true);
    }
}
