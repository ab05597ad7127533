/*
 * Builds one shared MobileApi client on first use and keeps it until login credentials change.
 * getMobileApi returns the cached client or asks getGenerator for a Generator, which reads the
 * base URL once, copies the JVM system properties, adds the stored credentials and the SDK
 * version, and keeps the result. setLoginCredentials must run before getMobileApi for createApp's
 * credentials to be filled in. The single enum constant holds this state for the whole process.
 */
package org.brarotro.mobile.messaging.showcase.api

import android.content.Context
import java.util.Properties
import org.brarotro.mobile.messaging.MobileMessagingProperty
import org.brarotro.mobile.messaging.api.support.Generator
import org.brarotro.mobile.messaging.util.ResourceLoader
import org.brarotro.mobile.messaging.util.SoftwareInformation
import org.brarotro.mobile.messaging.util.StringUtils

internal enum class InternalMobileApiResourceProvider {
    INSTANCE;

    private var mobileApi: MobileApi? = null
    private var generator: Generator? = null
    private var user: String? = null
    private var password: String? = null
    private var apiUri: String? = null

    /**
     * Uses the brarotro_api_uri string resource when it exists and is not blank, otherwise the SDK
     * default API_URI.
     */
    private fun getApiUri(context: Context): String {
        val id = ResourceLoader.loadResourceByName(context, "string", "brarotro_api_uri")
        if (id > 0) {
            val apiUri = context.resources.getString(id)
            if (StringUtils.isNotBlank(apiUri)) {
                return apiUri
            }
        }
        return MobileMessagingProperty.API_URI.defaultValue as String
    }

    fun setLoginCredentials(user: String, password: String) {
        this.user = user
        this.password = password
        // Clearing both cached objects makes the next getMobileApi build a new Generator with
        // these credentials, while apiUri stays as it was.
        this.mobileApi = null
        this.generator = null
    }

    fun getMobileApi(context: Context): MobileApi? {
        return mobileApi ?: getGenerator(context).create(MobileApi::class.java).also { mobileApi = it }
    }

    private fun getGenerator(context: Context): Generator {
        generator?.let { return it }

        // apiUri is not reset by setLoginCredentials, so the resource lookup runs once per
        // process.
        if (apiUri == null) {
            apiUri = getApiUri(context)
        }

        val properties = Properties()
        properties.putAll(System.getProperties())
        // The local copies let the null checks smart-cast values read from mutable fields.
        val user = user
        val password = password
        // When either value is null, the properties hold no api.user or api.password entries, and
        // those are the names createApp's credential placeholders use.
        if (user != null && password != null) {
            properties["api.user"] = user
            properties["api.password"] = password
        }
        properties["library.version"] = SoftwareInformation.getSDKVersion()

        return Generator.Builder()
                .withBaseUrl(apiUri!!)
                .withProperties(properties)
                .build().also { generator = it }
    }
}
