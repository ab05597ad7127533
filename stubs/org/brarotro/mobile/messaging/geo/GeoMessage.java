/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.geo;

import android.os.Bundle;

import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.api.support.http.serialization.JsonSerializer;

/** Entering an area is the device's part; the broadcast carries the message and the Geo. */
public class GeoMessage {
    private final Message message;
    private final Geo geo;

    private GeoMessage(Message message, Geo geo) {
        this.message = message;
        this.geo = geo;
    }

    public static GeoMessage createFrom(Bundle extras) {
        return new GeoMessage(Message.createFrom(extras), new JsonSerializer().deserialize(extras.getString(GeoEvent.EXTRA_GEO), Geo.class));
    }

    public String getBody() {
        return message.getBody();
    }

    public Geo getGeo() {
        return geo;
    }
}
