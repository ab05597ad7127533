/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.api.support.http.serialization;

import com.google.gson.Gson;

public class JsonSerializer {
    private static final Gson GSON = new Gson();

    public String serialize(Object object) {
        return GSON.toJson(object);
    }

    public <T> T deserialize(String json, Class<T> type) {
        return json == null ? null : GSON.fromJson(json, type);
    }
}
