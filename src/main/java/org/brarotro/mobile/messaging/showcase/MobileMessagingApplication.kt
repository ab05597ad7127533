/*
 * Sets up the process when the app starts: MultiDex, forced SDK logging to a file writer,
 * Crashlytics through Fabric, stored version strings, a chained crash logger and Branch.
 */
package org.brarotro.mobile.messaging.showcase

import io.branch.referral.Branch

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore

import io.fabric.sdk.android.Fabric

import org.brarotro.mobile.messaging.logging.MobileMessagingLogger
import org.brarotro.mobile.messaging.showcase.util.FileWriter
import org.brarotro.mobile.messaging.util.SoftwareInformation

class MobileMessagingApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Installed in attachBaseContext so that classes from the secondary dex files can load
        // before onCreate runs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        MobileMessagingLogger.enforce()
        MobileMessagingLogger.setWriter(FileWriter(applicationContext))

        val crashlytics = Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build()
        Fabric.with(this, crashlytics)

        // Store application version and SDK version
        ApplicationProperty.APP_VERSION.putString(this, BuildConfig.VERSION_NAME)
        // Both versions go through putString and are flagged as encrypted, so they are stored
        // encrypted.
        ApplicationProperty.SDK_VERSION.putString(this, SoftwareInformation.getSDKVersion())
        installCrashLogger()
        Branch.getAutoInstance(this)
    }

    private fun installCrashLogger() {
        // The previous handler is kept so that crashes still reach it after being logged.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashLogger(defaultUncaughtExceptionHandler))
    }

    private class CrashLogger(private val handler: Thread.UncaughtExceptionHandler?)
        : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // Logged first, while the process is still alive, before delegating.
            MobileMessagingLogger.e("APPLICATION CRASH", throwable)
            // When no previous handler existed, the crash is only logged.
            handler?.uncaughtException(thread, throwable)
        }
    }
}
