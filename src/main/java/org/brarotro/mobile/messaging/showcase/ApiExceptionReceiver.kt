/*
 * Passes SDK API errors broadcast by the messaging library on to Crashlytics. Each error found in
 * the exception extra is logged as text, and some codes are also reported as non-fatal exceptions.
 */
package org.brarotro.mobile.messaging.showcase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.crashlytics.android.Crashlytics

import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError

class ApiExceptionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        var e: MobileMessagingError? = null
        if (intent.hasExtra("org.brarotro.mobile.messaging.exception")) {
            e = intent.getSerializableExtra("org.brarotro.mobile.messaging.exception") as MobileMessagingError
        }
        e ?: return

        val description = e.toString() + "\n" + e.stacktrace
        Crashlytics.log(description)

        // Only code "7" becomes a logged exception; other codes stay in the text log.
        when (e.code) {
            "7" -> Crashlytics.logException(Throwable(description))
        }
    }
}
