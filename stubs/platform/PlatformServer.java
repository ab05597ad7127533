/*
 * Stand-in for the push platform (a server that can't be had here): a small HTTP server with its
 * state in memory, for the app's MobileApi and the SDK stand-in's calls.
 * Start: java -cp <class path> platform.PlatformServer PORT user:password [user:password ...]
 */
package platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlatformServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] IDENTITY = {"externalUserId", "phones", "emails"};

    private final int port;
    private HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    /** By app code: name, appCode, moEnabled. */
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    /** By push registration id; each holds its appCode and userId. */
    private final Map<String, JsonObject> installations = new LinkedHashMap<>();
    /** By user id. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** What the platform received: custom events, MO messages and seen message ids. */
    public final List<JsonObject> events = new ArrayList<>();
    public final List<JsonObject> moMessages = new ArrayList<>();
    public final List<String> seenMessageIds = new ArrayList<>();

    private static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public PlatformServer(int port, String... userPasswords) {
        for (String account : userPasswords) {
            accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        new PlatformServer(Integer.parseInt(args[0]), accounts).start();
        System.out.println("Platform stand-in on http://localhost:" + args[0] + "/");
    }

    /** Serves again after stop(), with the same state. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/mobile/1/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonObject app(String appCode) {
        return apps.get(appCode);
    }

    public synchronized JsonObject installation(String pushRegistrationId) {
        return installations.get(pushRegistrationId);
    }

    public synchronized JsonObject userOf(String pushRegistrationId) {
        return userView(users.get(installations.get(pushRegistrationId).get("userId").getAsString()));
    }

    /** Registers another device of the app as the SDK does, personalized with this phone (the user that has it, or a new one). */
    public synchronized String addInstallation(String appCode, String deviceName, String phone) {
        JsonObject device = new JsonObject();
        device.addProperty("deviceName", deviceName);
        JsonObject installation = register(appCode, device);
        JsonObject request = GSON.fromJson("{\"identity\":{\"phones\":[\"" + phone + "\"]},\"attributes\":{}}", JsonObject.class);
        personalize(installation, request, true);
        return installation.get("pushRegistrationId").getAsString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            answer = route(exchange);
        } catch (Failure f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", f.code);
            error.addProperty("message", f.getMessage());
            answer = error;
        }
        byte[] bytes = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/mobile/1/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        JsonElement body = GSON.fromJson(read(exchange.getRequestBody()), JsonElement.class);
        if (route.equals("POST app")) {
            return createApp(authorization, query.get("name"));
        }
        JsonObject app = authorization.startsWith("App ") ? apps.get(authorization.substring(4)) : null;
        if (app == null) {
            throw new Failure(401, "UNAUTHORIZED", "Unknown application code");
        }
        String appCode = app.get("appCode").getAsString();
        switch (route) {
            case "GET routes/mo/enabled":
                return app.get("moEnabled");
            case "POST registration":
                return view(register(appCode, body.getAsJsonObject()));
            default:
        }
        JsonObject installation = installations.get(String.valueOf(exchange.getRequestHeaders().getFirst("pushregistrationid")));
        if (installation == null || !appCode.equals(installation.get("appCode").getAsString())) {
            throw new Failure(404, "NO_REGISTRATION", "Unknown push registration id");
        }
        JsonObject user = users.get(installation.get("userId").getAsString());
        switch (route) {
            case "POST expire":
                installations.remove(installation.get("pushRegistrationId").getAsString());
                return null;
            case "GET user":
                return userView(user);
            case "POST user":
                checkIdentity(body.getAsJsonObject(), user);
                merge(user, body.getAsJsonObject());
                return userView(user);
            case "POST personalize":
                return userView(personalize(installation, body.getAsJsonObject(), Boolean.parseBoolean(query.get("forceDepersonalize"))));
            case "POST depersonalize":
                JsonObject target = query.containsKey("pushRegistrationId") ? ofUser(user, query.get("pushRegistrationId")) : installation;
                target.addProperty("userId", newUser(appCode));
                target.addProperty("primaryDevice", false);
                return installationsOf(user);
            case "GET installation":
                return view(installation);
            case "POST installation":
                merge(installation, body.getAsJsonObject());
                return view(installation);
            case "POST installation/primary":
                JsonObject primary = ofUser(user, query.get("pushRegistrationId"));
                boolean isPrimary = Boolean.parseBoolean(query.get("primary"));
                for (JsonObject other : installations.values()) {
                    if (isPrimary && other.get("userId").equals(primary.get("userId"))) {
                        other.addProperty("primaryDevice", false);
                    }
                }
                primary.addProperty("primaryDevice", isPrimary);
                return installationsOf(user);
            case "POST event":
                JsonElement definitionId = body.getAsJsonObject().get("definitionId");
                if (definitionId == null || definitionId.isJsonNull() || definitionId.getAsString().trim().isEmpty()) {
                    throw new Failure(400, "EVENT_DEFINITION_ID_MISSING", "Custom event definition id is required");
                }
                events.add(body.getAsJsonObject());
                return null;
            case "POST mo":
                if (!app.get("moEnabled").getAsBoolean()) {
                    throw new Failure(400, "14", "MO route is not enabled for this application");
                }
                for (JsonElement message : body.getAsJsonArray()) {
                    moMessages.add(message.getAsJsonObject());
                }
                return null;
            case "POST seen":
                for (JsonElement id : body.getAsJsonArray()) {
                    seenMessageIds.add(id.getAsString());
                }
                return null;
            default:
                throw new Failure(404, "NOT_FOUND", "No such call: " + route);
        }
    }

    private JsonObject createApp(String authorization, String name) {
        String[] credentials = authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
        if (credentials.length != 2 || !credentials[1].equals(accounts.get(credentials[0]))) {
            throw new Failure(401, "UNAUTHORIZED", "Invalid username or password");
        }
        JsonObject app = new JsonObject();
        app.addProperty("name", name);
        app.addProperty("appCode", UUID.randomUUID().toString().replace("-", ""));
        app.addProperty("moEnabled", false);
        apps.put(app.get("appCode").getAsString(), app);
        return app;
    }

    private JsonObject register(String appCode, JsonObject device) {
        JsonElement id = device.remove("pushRegistrationId");
        JsonObject installation = id == null || id.isJsonNull() ? null : installations.get(id.getAsString());
        if (installation == null) {
            installation = new JsonObject();
            installation.addProperty("pushRegistrationId", UUID.randomUUID().toString());
            installation.addProperty("appCode", appCode);
            installation.addProperty("userId", newUser(appCode));
            installation.addProperty("primaryDevice", false);
            installations.put(installation.get("pushRegistrationId").getAsString(), installation);
        }
        merge(installation, device);
        return installation;
    }

    private String newUser(String appCode) {
        JsonObject user = new JsonObject();
        user.addProperty("appCode", appCode);
        String id = UUID.randomUUID().toString();
        users.put(id, user);
        return id;
    }

    /**
     * The installation goes to the user that holds the identity, or the identity goes to its own
     * user; moving off a user that has an identity of its own needs forceDepersonalize.
     */
    private JsonObject personalize(JsonObject installation, JsonObject request, boolean force) {
        JsonObject identity = request.getAsJsonObject("identity");
        JsonObject current = users.get(installation.get("userId").getAsString());
        JsonObject target = findUser(identity, current.get("appCode").getAsString());
        if (target != current && hasIdentity(current) && !force) {
            throw new Failure(409, "PERSONALIZATION_IMPOSSIBLE", "The installation is personalized with another user");
        }
        if (target == null) {
            target = hasIdentity(current) ? users.get(newUser(current.get("appCode").getAsString())) : current;
        }
        for (Map.Entry<String, JsonObject> user : users.entrySet()) {
            if (user.getValue() == target) {
                installation.addProperty("userId", user.getKey());
            }
        }
        merge(target, identity);
        merge(target, request.getAsJsonObject("attributes"));
        return target;
    }

    /** A user that already holds one of these identity values answers USER_MERGE_INTERRUPTED. */
    private void checkIdentity(JsonObject identity, JsonObject user) {
        JsonObject owner = findUser(identity, user.get("appCode").getAsString());
        if (owner != null && owner != user) {
            throw new Failure(409, "USER_MERGE_INTERRUPTED", "This identity belongs to another user");
        }
    }

    private JsonObject findUser(JsonObject identity, String appCode) {
        for (JsonObject user : users.values()) {
            if (!user.get("appCode").getAsString().equals(appCode)) {
                continue;
            }
            for (String field : IDENTITY) {
                JsonElement wanted = identity.get(field);
                JsonElement held = user.get(field);
                if (wanted == null || wanted.isJsonNull() || held == null) {
                    continue;
                }
                if (wanted.isJsonArray() ? shares(wanted.getAsJsonArray(), held.getAsJsonArray()) : wanted.equals(held)) {
                    return user;
                }
            }
        }
        return null;
    }

    private static boolean shares(JsonArray a, JsonArray b) {
        for (JsonElement item : a) {
            if (b.contains(item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasIdentity(JsonObject user) {
        for (String field : IDENTITY) {
            JsonElement value = user.get(field);
            if (value != null && !(value.isJsonArray() && value.getAsJsonArray().size() == 0)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the given fields; null removes a field, and custom attributes merge key by key. */
    private static void merge(JsonObject into, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (field.getKey().equals("customAttributes") && field.getValue().isJsonObject()) {
                JsonObject attributes = into.has("customAttributes") ? into.getAsJsonObject("customAttributes") : new JsonObject();
                merge(attributes, field.getValue().getAsJsonObject());
                into.add("customAttributes", attributes);
            } else if (field.getValue().isJsonNull()) {
                into.remove(field.getKey());
            } else {
                into.add(field.getKey(), field.getValue());
            }
        }
    }

    private JsonObject ofUser(JsonObject user, String pushRegistrationId) {
        JsonObject installation = installations.get(pushRegistrationId);
        if (installation == null || users.get(installation.get("userId").getAsString()) != user) {
            throw new Failure(404, "NO_REGISTRATION", "No installation " + pushRegistrationId + " of this user");
        }
        return installation;
    }

    private JsonArray installationsOf(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject installation : installations.values()) {
            if (users.get(installation.get("userId").getAsString()) == user) {
                list.add(view(installation));
            }
        }
        return list;
    }

    private static JsonObject view(JsonObject installation) {
        JsonObject view = installation.deepCopy();
        view.remove("appCode");
        view.remove("userId");
        return view;
    }

    private JsonObject userView(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("appCode");
        view.add("installations", installationsOf(user));
        return view;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
