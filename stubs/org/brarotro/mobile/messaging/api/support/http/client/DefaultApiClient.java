/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.api.support.http.client;

public class DefaultApiClient {
    public enum ErrorCode {
        /** The platform could not be reached or answered nothing readable. */
        API_IO_ERROR("-4");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
