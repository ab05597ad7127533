/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.brarotro.mobile.messaging.MobileMessagingProperty;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's values live in the default shared preferences. Encrypted properties are stored under
 * the encrypted key with the encrypted value, by a cryptor keyed with ANDROID_ID. A reader of the
 * wrong type throws ClassCastException. String arrays are kept as JSON text.
 */
public class PreferenceHelper {

    static Cryptor cryptor(Context context) {
        return new CryptorImpl(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String key(Context context, MobileMessagingProperty property) {
        return property.isEncrypted() ? cryptor(context).encrypt(property.getKey()) : property.getKey();
    }

    public static String findString(Context context, MobileMessagingProperty property) {
        Object defaultValue = property.getDefaultValue();
        String value = prefs(context).getString(key(context, property), defaultValue instanceof String ? (String) defaultValue : null);
        return property.isEncrypted() && value != null ? cryptor(context).decrypt(value) : value;
    }

    public static String findString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static long findLong(Context context, MobileMessagingProperty property) {
        return prefs(context).getLong(key(context, property), 0L);
    }

    public static int findInt(Context context, MobileMessagingProperty property) {
        return prefs(context).getInt(key(context, property), 0);
    }

    public static boolean findBoolean(Context context, MobileMessagingProperty property) {
        Object defaultValue = property.getDefaultValue();
        return prefs(context).getBoolean(key(context, property), defaultValue instanceof Boolean && (Boolean) defaultValue);
    }

    public static String[] findStringArray(Context context, MobileMessagingProperty property) {
        return findStringArray(context, key(context, property), new String[0]);
    }

    public static String[] findStringArray(Context context, String key, String[] defaultValue) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return defaultValue;
        }
        try {
            JSONArray array = new JSONArray(json);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        } catch (JSONException e) {
            throw new ClassCastException(key + " is not a string array");
        }
    }

    public static void appendToStringArray(Context context, String key, String value) {
        JSONArray array = new JSONArray();
        for (String item : findStringArray(context, key, new String[0])) {
            array.put(item);
        }
        prefs(context).edit().putString(key, array.put(value).toString()).apply();
    }

    public static void saveString(Context context, MobileMessagingProperty property, String value) {
        prefs(context).edit().putString(key(context, property), property.isEncrypted() ? cryptor(context).encrypt(value) : value).apply();
    }

    public static void saveBoolean(Context context, MobileMessagingProperty property, boolean value) {
        prefs(context).edit().putBoolean(key(context, property), value).apply();
    }

    public static void remove(Context context, MobileMessagingProperty property) {
        prefs(context).edit().remove(key(context, property)).apply();
    }
}
