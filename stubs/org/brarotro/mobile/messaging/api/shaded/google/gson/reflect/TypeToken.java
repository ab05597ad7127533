/* Stand-in for the SDK's shaded Gson TypeToken: hands on to com.google.gson. */
package org.brarotro.mobile.messaging.api.shaded.google.gson.reflect;

public class TypeToken<T> extends com.google.gson.reflect.TypeToken<T> {
    protected TypeToken() {
    }
}
