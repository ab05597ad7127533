/*
 * Declares the mobile REST endpoints as annotated methods under /mobile/{version}, at version 1,
 * for the client that InternalMobileApiResourceProvider builds. createApp signs in with a user and
 * password taken from properties, while the other two calls take an Authorization header from the
 * caller.
 */
package org.brarotro.mobile.messaging.showcase.api

import org.brarotro.mobile.messaging.api.support.http.Credentials
import org.brarotro.mobile.messaging.api.support.http.Header
import org.brarotro.mobile.messaging.api.support.http.HttpRequest
import org.brarotro.mobile.messaging.api.support.http.Query
import org.brarotro.mobile.messaging.api.support.http.Version
import org.brarotro.mobile.messaging.api.support.http.client.HttpMethod

@HttpRequest("/mobile/{version}")
@Version("1")
interface MobileApi {

    /**
     * The backslashes stop Kotlin from expanding these as string templates, so the literal
     * ${api.user} and ${api.password} names reach the annotation.
     */
    @Credentials(user = "\${api.user}", password = "\${api.password}")
    @HttpRequest(method = HttpMethod.POST, value = "app")
    fun createApp(@Query(name = "name") applicationName: String): CreateAppResponse

    /**
     * MobileApiProvider passes "App " followed by the application code as this header.
     */
    @HttpRequest(method = HttpMethod.GET, value = "routes/mo/enabled")
    fun isMoEnabled(@Header(name = "Authorization") appCodeAuth: String): Boolean

    @HttpRequest(method = HttpMethod.POST, value = "expire")
    fun expireRegistration(@Header(name = "Authorization") appCodeAuth: String,
                           @Header(name = "pushregistrationid") pushRegistrationId: String)
}
