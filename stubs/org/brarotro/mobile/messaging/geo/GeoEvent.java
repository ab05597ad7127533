/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.geo;

public enum GeoEvent {
    /** Extras: the message bundle with the Geo JSON under EXTRA_GEO. */
    GEOFENCE_AREA_ENTERED;

    public static final String EXTRA_GEO = "org.brarotro.mobile.messaging.geo";

    public String getKey() {
        return "org.brarotro.mobile.messaging.geo." + name();
    }
}
