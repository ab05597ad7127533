/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.util;

public abstract class Cryptor {
    /** Null in, null out; null also when the text cannot be processed. */
    public abstract String encrypt(String data);

    public abstract String decrypt(String encrypted);
}
