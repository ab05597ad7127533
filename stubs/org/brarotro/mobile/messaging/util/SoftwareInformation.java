/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.util;

public class SoftwareInformation {
    public static String getSDKVersion() {
        return "1.0.0-standin";
    }
}
