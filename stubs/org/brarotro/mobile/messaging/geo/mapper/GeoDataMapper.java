/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.geo.mapper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.brarotro.mobile.messaging.geo.Geo;

public class GeoDataMapper {
    /** The internal data's "geo" array becomes the areas list; null without one. */
    public static Geo geoFromInternalData(String internalData) {
        if (internalData == null) {
            return null;
        }
        JsonObject data = new Gson().fromJson(internalData, JsonObject.class);
        if (data == null || !data.has("geo")) {
            return null;
        }
        JsonObject geo = new JsonObject();
        geo.add("areasList", data.get("geo"));
        return new Gson().fromJson(geo, Geo.class);
    }
}
