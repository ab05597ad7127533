/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.logging;

import android.util.Log;

public class LogcatWriter {
    public void write(Level level, String tag, String message, Throwable throwable) {
        Log.println(Log.VERBOSE + level.ordinal(), tag, message + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
    }
}
