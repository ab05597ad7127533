/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.logging;

public class MobileMessagingLogger {
    private static final String TAG = "MobileMessaging";
    private static LogcatWriter writer = new LogcatWriter();
    private static boolean enforced;

    /** Logs even in a release build. */
    public static void enforce() {
        enforced = true;
    }

    public static void setWriter(LogcatWriter logWriter) {
        writer = logWriter;
    }

    public static void d(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void w(String message) {
        log(Level.WARN, message, null);
    }

    public static void e(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    private static void log(Level level, String message, Throwable throwable) {
        if (enforced || level == Level.ERROR) {
            writer.write(level, TAG, message, throwable);
        }
    }
}
