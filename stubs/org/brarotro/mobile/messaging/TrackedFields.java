/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.brarotro.mobile.messaging.util.DateTimeUtil;

/**
 * Remembers which fields were set, also to null, so that only those are reported to the platform.
 * Removing a custom attribute sets it to null, which the platform takes as removal.
 */
public abstract class TrackedFields {
    private static final Pattern YMD = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private final Map<String, Object> fields = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        return (T) fields.get(name);
    }

    void set(String name, Object value) {
        fields.put(name, value);
    }

    void copyFrom(TrackedFields other) {
        fields.putAll(other.fields);
    }

    public boolean hasDataToReport() {
        return !fields.isEmpty();
    }

    public boolean containsField(String name) {
        return fields.containsKey(name);
    }

    public Map<String, CustomAttributeValue> getCustomAttributes() {
        return get("customAttributes");
    }

    public void setCustomAttributes(Map<String, CustomAttributeValue> customAttributes) {
        set("customAttributes", customAttributes);
    }

    public void setCustomAttribute(String key, CustomAttributeValue value) {
        Map<String, CustomAttributeValue> attributes = getCustomAttributes();
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
        setCustomAttributes(attributes);
    }

    public void removeCustomAttribute(String key) {
        setCustomAttribute(key, null);
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            json.add(field.getKey(), encode(field.getValue()));
        }
        return json;
    }

    static JsonElement encode(Object value) {
        if (value instanceof CustomAttributeValue) {
            value = ((CustomAttributeValue) value).rawValue();
        }
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Date) {
            return new JsonPrimitive(DateTimeUtil.dateToYMDString((Date) value));
        } else if (value instanceof TrackedFields) {
            return ((TrackedFields) value).toJson();
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(encode(item));
            }
            return array;
        } else if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return object;
        }
        return new JsonPrimitive(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
    }

    /** Fills the fields from the platform's JSON. */
    <T extends TrackedFields> T fromJson(JsonObject json) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            set(entry.getKey(), entry.getValue().isJsonNull() ? null : decode(entry.getKey(), entry.getValue()));
        }
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    Object decode(String name, JsonElement element) {
        if ("customAttributes".equals(name)) {
            Map<String, CustomAttributeValue> attributes = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                attributes.put(entry.getKey(), attribute(entry.getValue()));
            }
            return attributes;
        }
        return element.getAsString();
    }

    static Set<String> strings(JsonElement element) {
        Set<String> set = new LinkedHashSet<>();
        for (JsonElement item : element.getAsJsonArray()) {
            set.add(item.getAsString());
        }
        return set;
    }

    static List<Installation> installations(JsonElement element) {
        List<Installation> list = new ArrayList<>();
        for (JsonElement item : element.getAsJsonArray()) {
            list.add(new Installation().<Installation>fromJson(item.getAsJsonObject()));
        }
        return list;
    }

    private static CustomAttributeValue attribute(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        CustomAttributeValue.Type type = primitive.isBoolean() ? CustomAttributeValue.Type.Boolean
                : primitive.isNumber() ? CustomAttributeValue.Type.Number
                : YMD.matcher(primitive.getAsString()).matches() ? CustomAttributeValue.Type.Date
                : CustomAttributeValue.Type.String;
        return new CustomAttributeValue(primitive.getAsString(), type);
    }
}
