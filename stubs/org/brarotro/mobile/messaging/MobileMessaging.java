/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.brarotro.mobile.messaging.api.support.Generator;
import org.brarotro.mobile.messaging.api.support.http.client.DefaultApiClient;
import org.brarotro.mobile.messaging.logging.MobileMessagingLogger;
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError;
import org.brarotro.mobile.messaging.mobileapi.Result;
import org.brarotro.mobile.messaging.storage.MessageStore;
import org.brarotro.mobile.messaging.util.PreferenceHelper;
import org.brarotro.mobile.messaging.util.ResourceLoader;
import org.brarotro.mobile.messaging.util.SoftwareInformation;

/**
 * Server operations go to the platform through the Generator (at the app's brarotro_api_uri) on a
 * background thread; results come back on the main thread. A failure gives an error Result and the
 * API_COMMUNICATION_ERROR broadcast, locally and to the app's manifest receivers.
 */
public class MobileMessaging {
    public static final String EXTRA_EXCEPTION = "org.brarotro.mobile.messaging.exception";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Gson GSON = new Gson();
    private static MobileMessaging instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    private MobileMessaging(Context context) {
        this.context = context;
    }

    public static synchronized MobileMessaging getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new MobileMessaging(application);
        }
        return instance;
    }

    public abstract static class ResultListener<T> {
        public abstract void onResult(Result<T, MobileMessagingError> result);
    }

    private interface Call<T> {
        T call(PlatformApi api, String app, String id);
    }

    private PlatformApi api() {
        int id = ResourceLoader.loadResourceByName(context, "string", "brarotro_api_uri");
        String uri = id > 0 ? context.getString(id) : (String) MobileMessagingProperty.API_URI.getDefaultValue();
        Properties properties = new Properties();
        properties.put("library.version", SoftwareInformation.getSDKVersion());
        return new Generator.Builder().withBaseUrl(uri).withProperties(properties).build().create(PlatformApi.class);
    }

    private <T> void execute(final ResultListener<T> listener, final Call<T> call) {
        final String app = "App " + MobileMessagingCore.getApplicationCode(context);
        final String id = PreferenceHelper.findString(context, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID);
        EXECUTOR.execute(() -> {
            Result<T, MobileMessagingError> result;
            try {
                result = new Result<>(call.call(api(), app, id));
            } catch (RuntimeException e) {
                String code = e instanceof Generator.ApiException ? ((Generator.ApiException) e).getCode() : DefaultApiClient.ErrorCode.API_IO_ERROR.getValue();
                MobileMessagingError error = new MobileMessagingError(code, e.getMessage(), MobileMessagingError.Type.SERVER_ERROR, e);
                MobileMessagingLogger.e("Platform call failed: " + error, e);
                Intent intent = new Intent(Event.API_COMMUNICATION_ERROR.getKey()).putExtra(EXTRA_EXCEPTION, error);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
                result = new Result<>(null, error);
            }
            final Result<T, MobileMessagingError> done = result;
            main.post(() -> {
                if (listener != null) {
                    listener.onResult(done);
                }
            });
        });
    }

    void register() {
        final JsonObject device = new JsonObject();
        device.addProperty("deviceModel", Build.MODEL);
        device.addProperty("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        device.addProperty("os", "Android");
        device.addProperty("osVersion", Build.VERSION.RELEASE);
        execute(null, (api, app, id) -> {
            device.addProperty("pushRegistrationId", id);
            Installation installation = saveInstallation(api.register(app, device));
            PreferenceHelper.saveString(context, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID, installation.getPushRegistrationId());
            PreferenceHelper.saveBoolean(context, MobileMessagingProperty.CLOUD_TOKEN_REPORTED, true);
            if (id == null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Event.REGISTRATION_CREATED.getKey()));
            }
            return null;
        });
    }

    private Installation saveInstallation(JsonObject json) {
        PreferenceHelper.saveString(context, MobileMessagingProperty.INSTALLATION_DATA, json.toString());
        return new Installation().fromJson(json);
    }

    private User saveUser(JsonObject json) {
        PreferenceHelper.saveString(context, MobileMessagingProperty.USER_DATA, json.toString());
        return new User().fromJson(json);
    }

    public MessageStore getMessageStore() {
        try {
            String name = PreferenceHelper.findString(context, MobileMessagingProperty.MESSAGE_STORE_CLASS);
            return name == null ? null : (MessageStore) Class.forName(name).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public Installation getInstallation() {
        String json = PreferenceHelper.findString(context, MobileMessagingProperty.INSTALLATION_DATA);
        return json == null ? new Installation() : new Installation().fromJson(GSON.fromJson(json, JsonObject.class));
    }

    /** The user as last fetched or saved; null before that. */
    public User getUser() {
        String json = PreferenceHelper.findString(context, MobileMessagingProperty.USER_DATA);
        return json == null ? null : new User().fromJson(GSON.fromJson(json, JsonObject.class));
    }

    /** Stamps the stored messages with the seen time and reports them to the platform. */
    public void setMessagesSeen(String... messageIds) {
        List<String> ids = Arrays.asList(messageIds);
        MessageStore store = getMessageStore();
        if (store != null) {
            for (Message message : store.findAll(context)) {
                if (ids.contains(message.getMessageId()) && message.getSeenTimestamp() == 0) {
                    message.setSeenTimestamp(System.currentTimeMillis());
                    store.save(context, message);
                }
            }
        }
        execute(null, (api, app, id) -> {
            api.seen(app, id, GSON.toJsonTree(ids).getAsJsonArray());
            return null;
        });
    }

    /** Mobile-originated messages, sent through the platform. */
    public void sendMessages(ResultListener<Message[]> listener, final Message... messages) {
        final JsonArray array = new JsonArray();
        for (Message message : messages) {
            JsonObject json = new JsonObject();
            json.addProperty("messageId", message.getMessageId());
            json.addProperty("body", message.getBody());
            if (message.getCustomPayload() != null) {
                json.add("customPayload", GSON.fromJson(message.getCustomPayload().toString(), JsonObject.class));
            }
            array.add(json);
        }
        execute(listener, (api, app, id) -> {
            api.sendMessages(app, id, array);
            return messages;
        });
    }

    public void fetchUser(ResultListener<User> listener) {
        execute(listener, (api, app, id) -> saveUser(api.fetchUser(app, id)));
    }

    public void saveUser(User user, ResultListener<User> listener) {
        final JsonObject json = user.toJson();
        execute(listener, (api, app, id) -> saveUser(api.saveUser(app, id, json)));
    }

    public void personalize(UserIdentity identity, UserAttributes attributes, boolean forceDepersonalize, ResultListener<User> listener) {
        final JsonObject body = new JsonObject();
        body.add("identity", identity.toJson());
        body.add("attributes", attributes == null ? new JsonObject() : attributes.toJson());
        execute(listener, (api, app, id) -> saveUser(api.personalize(app, id, forceDepersonalize, body)));
    }

    public void depersonalize(ResultListener<SuccessPending> listener) {
        execute(listener, (api, app, id) -> {
            api.depersonalize(app, id, null);
            PreferenceHelper.remove(context, MobileMessagingProperty.USER_DATA);
            return SuccessPending.Success;
        });
    }

    public void depersonalizeInstallation(final String pushRegistrationId, ResultListener<List<Installation>> listener) {
        execute(listener, (api, app, id) -> TrackedFields.installations(api.depersonalize(app, id, pushRegistrationId)));
    }

    public void setInstallationAsPrimary(final String pushRegistrationId, final boolean primary, ResultListener<List<Installation>> listener) {
        execute(listener, (api, app, id) -> {
            JsonArray installations = api.setPrimary(app, id, pushRegistrationId, primary);
            for (int i = 0; i < installations.size(); i++) {
                if (installations.get(i).getAsJsonObject().get("pushRegistrationId").getAsString().equals(id)) {
                    saveInstallation(installations.get(i).getAsJsonObject());
                }
            }
            return TrackedFields.installations(installations);
        });
    }

    public void fetchInstallation(ResultListener<Installation> listener) {
        execute(listener, (api, app, id) -> saveInstallation(api.fetchInstallation(app, id)));
    }

    public void saveInstallation(Installation installation, ResultListener<Installation> listener) {
        final JsonObject json = installation.toJson();
        execute(listener, (api, app, id) -> saveInstallation(api.saveInstallation(app, id, json)));
    }

    public void submitEvent(final CustomEvent event, ResultListener<CustomEvent> listener) {
        final JsonObject json = new JsonObject();
        json.addProperty("definitionId", event.getDefinitionId());
        json.add("properties", TrackedFields.encode(event.getProperties()));
        execute(listener, (api, app, id) -> {
            api.submitEvent(app, id, json);
            return event;
        });
    }

    /** Wipes the SDK's local data. */
    public void cleanup() {
        for (MobileMessagingProperty property : MobileMessagingProperty.values()) {
            PreferenceHelper.remove(context, property);
        }
    }

    public static class Builder {
        private final Application application;
        private String applicationCode;
        private boolean displayNotification = true;
        private Class<? extends MessageStore> messageStore;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder withApplicationCode(String applicationCode) {
            this.applicationCode = applicationCode;
            return this;
        }

        /**
         * The settings argument is ignored in this stub, which only turns display on, unlike the
         * SDK, which applies the given notification settings.
         */
        public Builder withDisplayNotification(NotificationSettings settings) {
            displayNotification = true;
            return this;
        }

        public Builder withoutDisplayNotification() {
            displayNotification = false;
            return this;
        }

        public Builder withMessageStore(Class<? extends MessageStore> messageStore) {
            this.messageStore = messageStore;
            return this;
        }

        /** Keeps the settings and registers with the platform unless this app code is registered already. */
        public MobileMessaging build() {
            Context context = application;
            if (!applicationCode.equals(MobileMessagingCore.getApplicationCode(context))) {
                PreferenceHelper.remove(context, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID);
                PreferenceHelper.remove(context, MobileMessagingProperty.INSTALLATION_DATA);
                PreferenceHelper.remove(context, MobileMessagingProperty.USER_DATA);
            }
            PreferenceHelper.saveString(context, MobileMessagingProperty.APPLICATION_CODE, applicationCode);
            PreferenceHelper.saveBoolean(context, MobileMessagingProperty.DISPLAY_NOTIFICATION_ENABLED, displayNotification);
            PreferenceHelper.saveString(context, MobileMessagingProperty.MESSAGE_STORE_CLASS, messageStore == null ? null : messageStore.getName());
            MobileMessaging mobileMessaging = getInstance(context);
            if (PreferenceHelper.findString(context, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID) == null) {
                mobileMessaging.register();
            }
            return mobileMessaging;
        }
    }
}
