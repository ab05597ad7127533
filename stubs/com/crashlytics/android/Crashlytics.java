/* Stand-in for crash reporting (not served): reports go to the SDK logger, which the app writes to its log file. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import org.brarotro.mobile.messaging.logging.MobileMessagingLogger;

public class Crashlytics {

    public static void log(String message) {
        MobileMessagingLogger.w("Crashlytics log: " + message);
    }

    public static void logException(Throwable throwable) {
        MobileMessagingLogger.e("Crashlytics non-fatal", throwable);
    }

    public static void setString(String key, String value) {
        MobileMessagingLogger.d("Crashlytics " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        setString("user identifier", identifier);
    }

    public static void setUserName(String name) {
        setString("user name", name);
    }

    public static class Builder {
        /**
         * The core is ignored in this stub, unlike Crashlytics, which uses the given core.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
