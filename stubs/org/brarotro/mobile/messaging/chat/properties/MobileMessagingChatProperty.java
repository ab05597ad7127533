/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.chat.properties;

public enum MobileMessagingChatProperty {
    IN_APP_CHAT_WIDGET_ID;

    public String getKey() {
        return "org.brarotro.mobile.messaging.chat." + name();
    }
}
