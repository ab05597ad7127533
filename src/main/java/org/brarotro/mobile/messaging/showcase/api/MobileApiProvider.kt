/*
 * Wraps the MobileApi calls in RxJava Single and Completable sources, so each request runs only
 * when something subscribes, on the subscriber's scheduler. Creating the demo application first
 * stores the login credentials in the shared provider. The other calls build an "App <code>"
 * Authorization value from an application code that is either passed in or read from
 * MobileMessagingCore.
 */
package org.brarotro.mobile.messaging.showcase.api

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Action
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.brarotro.mobile.messaging.MobileMessagingCore
import org.brarotro.mobile.messaging.showcase.R

internal class MobileApiProvider(val context: Context) {
    fun createOrGetDemoApplication(user: String, password: String): Single<CreateAppResponse?> {
        return Single.fromCallable {
            // Setting the credentials resets the shared client, so this request and the ones after
            // it use a client built with this user and password.
            InternalMobileApiResourceProvider.INSTANCE.setLoginCredentials(user, password)
            InternalMobileApiResourceProvider.INSTANCE.getMobileApi(context)?.createApp(getDemoApplicationName())
        }
    }

    fun getIsMoEnabled(appCode: String): Single<Boolean> {
        return Single.fromCallable {
            val finalAppCode = "App $appCode"
            // A null client yields false, and onErrorReturn turns any failure into false, so
            // subscribers never receive an error from this Single.
            InternalMobileApiResourceProvider.INSTANCE.getMobileApi(context)?.isMoEnabled(finalAppCode) ?: false
        }.onErrorReturn { false }
    }

    fun getIsMoEnabled(): Single<Boolean> {
        return MobileMessagingCore.getApplicationCode(context).let { getIsMoEnabled(it) }
    }

    fun expireRegistration(pushRegistrationId: String): Completable {
        return Completable.fromAction(Action {
            // The application code is read each time the Completable runs, not when it is created.
            val finalAppCode = "App " + MobileMessagingCore.getApplicationCode(context)
            InternalMobileApiResourceProvider.INSTANCE.getMobileApi(context)?.expireRegistration(finalAppCode, pushRegistrationId)
        })
    }

    private fun getDemoApplicationName(): String {
        // The name is the demo_app_prefix string, a dash, then the current UTC time as
        // yyyyMMdd-HHmmss, so names created in different seconds differ.
        val demoAppFormatter = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        return context.getString(R.string.demo_app_prefix) + "-" + demoAppFormatter.format(Date())
    }
}
