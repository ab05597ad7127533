/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

/** Sent as local broadcasts; API_COMMUNICATION_ERROR also to the app's manifest receivers. */
public enum Event {
    REGISTRATION_CREATED, NOTIFICATION_TAPPED, MESSAGE_RECEIVED, API_COMMUNICATION_ERROR;

    public String getKey() {
        return "org.brarotro.mobile.messaging." + name();
    }
}
