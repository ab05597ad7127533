/*
 * Builds a plain-text dump of the demo app's stored settings, one "key: value" line each, and
 * decides whether the app is an onboarding build. getApplicationPreferences walks every
 * ApplicationProperty and MobileMessagingProperty, and for onboarding builds it keeps only a few
 * of them. The format helpers build each line, and getMobileMessagingPropertyToString probes a
 * stored value one type at a time. The onboarding answer is read once from manifest meta-data and
 * then kept in onboardingCache for the life of the process.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import org.brarotro.mobile.messaging.MobileMessagingProperty
import org.brarotro.mobile.messaging.showcase.ApplicationProperty
import org.brarotro.mobile.messaging.showcase.BuildConfig
import org.brarotro.mobile.messaging.util.PreferenceHelper
import java.util.Arrays

/**
 * This object provides functionalities for creating `application information` available for demo application.
 *
 */
object ApplicationInfo {

    /**
     * Null until the first isOnboardingApplication call; after that it holds the answer, so the
     * meta-data is read at most once per process.
     */
    private var onboardingCache: Boolean? = null

    fun isOnboardingApplication(context: Context): Boolean {
        onboardingCache?.let { return it }

        // A missing meta-data bundle and an unknown package both fall back to an empty Bundle,
        // which makes the result false.
        val bundle = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(ApplicationProperty::class.java.simpleName, "Cannot read application info: " + e.message)
            Bundle()
        }
        val isOnboarding = bundle.containsKey("io.branch.sdk.BranchKey")
        onboardingCache = isOnboarding
        return isOnboarding
    }

    fun getApplicationPreferences(context: Context): String {
        val builder = StringBuilder("Build:" + BuildConfig.FLAVOR + "\n")

        for (property in ApplicationProperty.values()) {
            // For onboarding builds only APP_VERSION, SDK_VERSION and APP_NAME are listed. The
            // when has no else branch, so every other property adds nothing.
            if (isOnboardingApplication(context)) {
                when (property) {
                    ApplicationProperty.APP_VERSION, ApplicationProperty.SDK_VERSION, ApplicationProperty.APP_NAME ->
                        builder.append(formatApplicationProperty(context, property))
                }
            } else {
                builder.append(formatApplicationProperty(context, property))
            }
        }

        for (property in MobileMessagingProperty.values()) {
            if (isOnboardingApplication(context)) {
                when (property) {
                    // Onboarding builds show only the application code and the registration id
                    // from the SDK preferences.
                    MobileMessagingProperty.APPLICATION_CODE, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID ->
                        builder.append(formatMobileMessagingProperty(context, property))
                }
            } else {
                builder.append(formatMobileMessagingProperty(context, property))
            }
        }

        return builder.toString()
    }

    private fun formatApplicationProperty(context: Context, property: ApplicationProperty): String {
        val builder = StringBuilder()
        builder.append(property.key)
        builder.append(": ")
        // Flags such as POWER_SAVER_DIALOG_SHOWN are stored as booleans under their plain key.
        builder.append(try { property.getString(context) } catch (e: ClassCastException) { property.getBoolean(context, false) })
        builder.append("\n")
        return builder.toString()
    }

    private fun formatMobileMessagingProperty(context: Context, property: MobileMessagingProperty): String {
        val builder = StringBuilder()
        builder.append(property.key)
        builder.append(": ")
        // A null result from the probe is appended as the text "null".
        builder.append(getMobileMessagingPropertyToString(context, property))
        builder.append("\n")
        return builder.toString()
    }

    /**
     * Tries the readers in a fixed order (string, long, int, string array, boolean) and returns
     * the first one that does not throw, swallowing every exception. A value that an earlier
     * reader accepts is therefore never shown by a later one. LogUtil uses this for its
     * Crashlytics keys.
     */
    internal fun getMobileMessagingPropertyToString(context: Context, property: MobileMessagingProperty): String? {
        try {
            return PreferenceHelper.findString(context, property)
        } catch (ignored: Exception) {
        }

        try {
            return "" + PreferenceHelper.findLong(context, property)
        } catch (ignored: Exception) {
        }

        try {
            return "" + PreferenceHelper.findInt(context, property)
        } catch (ignored: Exception) {
        }

        try {
            return Arrays.toString(PreferenceHelper.findStringArray(context, property))
        } catch (ignored: Exception) {
        }

        try {
            return "" + PreferenceHelper.findBoolean(context, property)
        } catch (ignored: Exception) {
        }

        // Reached only when all five readers threw.
        return null
    }
}
