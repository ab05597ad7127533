/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.api.support.http.client;

public enum HttpMethod {
    GET, POST
}
