/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.brarotro.mobile.messaging.api.support.http.Body;
import org.brarotro.mobile.messaging.api.support.http.Header;
import org.brarotro.mobile.messaging.api.support.http.HttpRequest;
import org.brarotro.mobile.messaging.api.support.http.Query;
import org.brarotro.mobile.messaging.api.support.http.Version;
import org.brarotro.mobile.messaging.api.support.http.client.HttpMethod;

/** The SDK's calls to the platform; "app" is "App &lt;code&gt;", "id" this installation's push registration id. */
@HttpRequest("/mobile/{version}")
@Version("1")
interface PlatformApi {
    @HttpRequest(method = HttpMethod.POST, value = "registration")
    JsonObject register(@Header(name = "Authorization") String app, @Body JsonObject installation);

    @HttpRequest(method = HttpMethod.GET, value = "user")
    JsonObject fetchUser(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id);

    @HttpRequest(method = HttpMethod.POST, value = "user")
    JsonObject saveUser(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id, @Body JsonObject user);

    @HttpRequest(method = HttpMethod.POST, value = "personalize")
    JsonObject personalize(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id,
                           @Query(name = "forceDepersonalize") boolean force, @Body JsonObject identityAndAttributes);

    /** Detaches the target installation (this one when null) from its user; answers the caller's user's installations. */
    @HttpRequest(method = HttpMethod.POST, value = "depersonalize")
    JsonArray depersonalize(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id,
                            @Query(name = "pushRegistrationId") String target);

    @HttpRequest(method = HttpMethod.GET, value = "installation")
    JsonObject fetchInstallation(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id);

    @HttpRequest(method = HttpMethod.POST, value = "installation")
    JsonObject saveInstallation(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id, @Body JsonObject installation);

    @HttpRequest(method = HttpMethod.POST, value = "installation/primary")
    JsonArray setPrimary(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id,
                         @Query(name = "pushRegistrationId") String target, @Query(name = "primary") boolean primary);

    @HttpRequest(method = HttpMethod.POST, value = "event")
    void submitEvent(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id, @Body JsonObject event);

    @HttpRequest(method = HttpMethod.POST, value = "mo")
    void sendMessages(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id, @Body JsonArray messages);

    @HttpRequest(method = HttpMethod.POST, value = "seen")
    void seen(@Header(name = "Authorization") String app, @Header(name = "pushregistrationid") String id, @Body JsonArray messageIds);
}
