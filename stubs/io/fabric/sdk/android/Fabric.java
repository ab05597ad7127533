/* Stand-in for crash reporting (not served): reports go to the SDK logger, which the app writes to its log file. */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
