/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import com.google.gson.JsonElement;

public class Installation extends TrackedFields {

    @Override
    Object decode(String name, JsonElement element) {
        return "primaryDevice".equals(name) ? element.getAsBoolean() : super.decode(name, element);
    }

    public String getPushRegistrationId() {
        return get("pushRegistrationId");
    }

    public String getDeviceName() {
        return get("deviceName");
    }

    public String getDeviceModel() {
        return get("deviceModel");
    }

    public String getOs() {
        return get("os");
    }

    public String getOsVersion() {
        return get("osVersion");
    }

    public Boolean isPrimaryDevice() {
        return get("primaryDevice");
    }
}
