/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

public enum MobileMessagingProperty {
    API_URI("https://api.brarotro.example/"),
    APPLICATION_CODE(null, true),
    BRAROTRO_REGISTRATION_ID(null, true),
    BRAROTRO_UNREPORTED_MESSAGE_IDS(new String[0]),
    DISPLAY_NOTIFICATION_ENABLED(true),
    GEOFENCING_ACTIVATED(false),
    CLOUD_TOKEN_REPORTED(false),
    MESSAGE_STORE_CLASS(null),
    USER_DATA(null),
    INSTALLATION_DATA(null);

    private final String key;
    private final Object defaultValue;
    private final boolean encrypted;

    MobileMessagingProperty(Object defaultValue) {
        this(defaultValue, false);
    }

    MobileMessagingProperty(Object defaultValue, boolean encrypted) {
        this.key = "org.brarotro.mobile.messaging." + name();
        this.defaultValue = defaultValue;
        this.encrypted = encrypted;
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
