/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.chat.core;

public enum InAppChatEvent {
    CHAT_CONFIGURATION_SYNCED;

    public String getKey() {
        return "org.brarotro.mobile.messaging.chat." + name();
    }
}
