/*
 * Attaches the SDK version, three stored Mobile Messaging settings and a user name to Crashlytics
 * as custom data, so crash reports carry that context.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import com.crashlytics.android.Crashlytics
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.MobileMessagingProperty
import org.brarotro.mobile.messaging.util.PreferenceHelper
import org.brarotro.mobile.messaging.util.SoftwareInformation

class LogUtil {

    fun logUserAndSystemDataToCrashlytics(context: Context) {
        Crashlytics.setString("library_Version", SoftwareInformation.getSDKVersion())
        // These values come from ApplicationInfo's type-probing reader and may be null.
        Crashlytics.setString("push_Enabled", ApplicationInfo.getMobileMessagingPropertyToString(context, MobileMessagingProperty.DISPLAY_NOTIFICATION_ENABLED))
        Crashlytics.setString("internal_user_id", ApplicationInfo.getMobileMessagingPropertyToString(context, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID))
        Crashlytics.setString("geo_Enabled", ApplicationInfo.getMobileMessagingPropertyToString(context, MobileMessagingProperty.GEOFENCING_ACTIVATED))
        val user = MobileMessaging.getInstance(context).user
        // The user's first name, or an empty string when there is no user or name, is used as a
        // preference key. The string stored under that key, or null, becomes the Crashlytics user
        // name.
        Crashlytics.setUserName(PreferenceHelper.findString(context, user?.firstName ?: "", null))
    }
}
