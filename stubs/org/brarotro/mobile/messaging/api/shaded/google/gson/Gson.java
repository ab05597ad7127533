/* Stand-in for the SDK's shaded Gson: hands on to com.google.gson. */
package org.brarotro.mobile.messaging.api.shaded.google.gson;

import java.lang.reflect.Type;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
