/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.api.support;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarotro.mobile.messaging.api.support.http.Body;
import org.brarotro.mobile.messaging.api.support.http.Credentials;
import org.brarotro.mobile.messaging.api.support.http.Header;
import org.brarotro.mobile.messaging.api.support.http.HttpRequest;
import org.brarotro.mobile.messaging.api.support.http.Query;
import org.brarotro.mobile.messaging.api.support.http.Version;
import org.brarotro.mobile.messaging.api.support.http.client.DefaultApiClient;

/**
 * Turns an interface annotated with HttpRequest, Version, Query, Header, Body and Credentials into
 * HTTP calls with JSON bodies and results. "${name}" in credentials is filled from the properties.
 */
public class Generator {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final String baseUrl;
    private final Properties properties;

    private Generator(String baseUrl, Properties properties) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.properties = properties;
    }

    /** A failed call: the platform's error code and message, or API_IO_ERROR when it can't be reached. */
    public static class ApiException extends RuntimeException {
        private final String code;

        public ApiException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            return call(type, method, args == null ? new Object[0] : args);
        });
    }

    private Object call(Class<?> type, Method method, Object[] args) {
        HttpRequest root = type.getAnnotation(HttpRequest.class);
        Version version = type.getAnnotation(Version.class);
        HttpRequest request = method.getAnnotation(HttpRequest.class);
        String path = root == null ? "" : root.value().replace("{version}", version == null ? "" : version.value());
        StringBuilder url = new StringBuilder(baseUrl).append(path).append('/').append(request.value());
        String separator = "?";
        Object body = null;
        try {
            HttpURLConnection connection;
            Annotation[][] annotations = method.getParameterAnnotations();
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 0; i < args.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Query && args[i] != null) {
                        url.append(separator).append(((Query) annotation).name()).append('=')
                                .append(URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
                        separator = "&";
                    } else if (annotation instanceof Header && args[i] != null) {
                        headers.put(((Header) annotation).name(), String.valueOf(args[i]));
                    } else if (annotation instanceof Body) {
                        body = args[i];
                    }
                }
            }
            Credentials credentials = method.getAnnotation(Credentials.class);
            if (credentials != null) {
                String user = fill(credentials.user());
                String password = fill(credentials.password());
                if (user != null && password != null) {
                    headers.put("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(request.method().name());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "MobileMessaging/" + properties.getProperty("library.version"));
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 300) {
                JsonObject error = text.startsWith("{") ? GSON.fromJson(text, JsonObject.class) : new JsonObject();
                throw new ApiException(error.has("code") ? error.get("code").getAsString() : String.valueOf(status),
                        error.has("message") ? error.get("message").getAsString() : "HTTP " + status, null);
            }
            if (method.getReturnType() == void.class || text.isEmpty()) {
                return null;
            }
            return GSON.fromJson(text, method.getGenericReturnType());
        } catch (IOException e) {
            throw new ApiException(DefaultApiClient.ErrorCode.API_IO_ERROR.getValue(), "Cannot reach " + url + ": " + e.getMessage(), e);
        }
    }

    /** Null when a placeholder has no property. */
    private String fill(String template) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = properties.getProperty(matcher.group(1));
            if (value == null) {
                return null;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8").trim();
        }
    }

    public static class Builder {
        private String baseUrl;
        private Properties properties = new Properties();

        public Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder withProperties(Properties properties) {
            this.properties = properties;
            return this;
        }

        public Generator build() {
            return new Generator(baseUrl, properties);
        }
    }
}
