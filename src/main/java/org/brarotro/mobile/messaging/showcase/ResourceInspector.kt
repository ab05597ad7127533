package org.brarotro.mobile.messaging.showcase

import android.content.Context

import org.brarotro.mobile.messaging.util.ResourceLoader

class ResourceInspector(val context: Context) {

    /**
     * Gets the brarotro_application_code from application resources (.xml file)
     * @return String with application code or null if not found
     */
    fun getApplicationCodeFromResources(): String? {
        // Only a positive id counts as found.
        val resourceId = ResourceLoader.loadResourceByName(context,
                "string", "brarotro_application_code")
        if (resourceId > 0) {
            // Blank values are treated as absent, so callers get either null or non-blank text.
            context.resources.getString(resourceId).run {
                if (isNotBlank()) {
                    return this
                }
            }
        }

        return null
    }

    /**
     * Gets the app_name from application resources (.xml file)
     * @return String with application name or null if not found
     */
    fun getApplicationNameFromResources(): String? {
        val resourceId = ResourceLoader.loadResourceByName(context, "string", "app_name")
        if (resourceId > 0) {
            context.resources.getString(resourceId).run {
                if (isNotBlank()) {
                    return this
                }
            }
        }

        return null
    }

    /**
     * Checks if exists brarotro_application_code in application resources
     * @return true only if not null or blank
     */
    fun isApplicationCodeInResources(): Boolean {
        // True exactly when getApplicationCodeFromResources returns non-null, because that method
        // already rejects blank values.
        return getApplicationCodeFromResources().isNullOrBlank().not()
    }
}
