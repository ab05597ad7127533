/*
 * Keeps app-level preference helpers: a first-run flag, a log of tapped notification actions, a
 * chat availability check, and summary binding for settings screens. The bind methods attach one
 * shared listener to a preference and call it at once with the stored value, so the summary shows
 * the current value before any change. For encrypted properties, the listener matches the
 * preference key against a cached list of encrypted key names and shows the decrypted value.
 * Tapped actions are stored as an appended string array of JSON maps, which are merged back into
 * one map on read.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import org.brarotro.mobile.messaging.MobileMessagingProperty
import org.brarotro.mobile.messaging.api.shaded.google.gson.Gson
import org.brarotro.mobile.messaging.api.shaded.google.gson.reflect.TypeToken
import org.brarotro.mobile.messaging.api.support.http.serialization.JsonSerializer
import org.brarotro.mobile.messaging.chat.properties.MobileMessagingChatProperty
import org.brarotro.mobile.messaging.chat.properties.PropertyHelper
import org.brarotro.mobile.messaging.interactive.NotificationAction
import org.brarotro.mobile.messaging.showcase.ApplicationProperty
import org.brarotro.mobile.messaging.util.PreferenceHelper
import org.brarotro.mobile.messaging.util.StringUtils

object PreferenceUtil {

    private const val PREF_FIRST_RUN = "FIRST_RUN"
    private const val PREF_MESSAGE_TAPPED_ACTIONS = "MESSAGE_TAPPED_ACTIONS"

    /**
     * Filled by the first getEncryptedKeys call and reused afterwards; nothing in this object
     * resets it.
     */
    private var encryptedKeys: MutableList<String>? = null

    // Encrypted forms of the keys of all encrypted properties, collected on first use.
    internal fun getEncryptedKeys(context: Context): List<String> {
        if (encryptedKeys != null) {
            return encryptedKeys!!
        }
        // Covers both ApplicationProperty and MobileMessagingProperty entries, all encrypted with
        // the application cryptor. A key whose encryption yields null is left out.
        encryptedKeys = ArrayList()
        for (property in ApplicationProperty.values()) {
            if (property.isEncrypted) {
                val encryptedKey = ApplicationProperty.getCryptor(context).encrypt(property.key)
                if (encryptedKey != null) {
                    encryptedKeys!!.add(encryptedKey)
                }
            }
        }
        for (property in MobileMessagingProperty.values()) {
            if (property.isEncrypted) {
                val encryptedKey = ApplicationProperty.getCryptor(context).encrypt(property.key)
                if (encryptedKey != null) {
                    encryptedKeys!!.add(encryptedKey)
                }
            }
        }
        return encryptedKeys!!
    }

    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    private val summaryChangeListener = object : Preference.OnPreferenceChangeListener {
        // Returning true in every branch lets the preference store the new value.
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            if (preference == null) {
                return true
            }

            // Non-string values arrive as their text, so a long 0 becomes "0" and a boolean false
            // becomes "false".
            var stringValue: String? = newValue.toString()
            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index = preference.findIndexOfValue(stringValue)

                // Set the summary to reflect the new value.
                preference.summary = if (index >= 0) preference.entries[index] else null

            } else {
                val context = preference.context
                // Stored keys of encrypted properties are themselves encrypted, so the match is
                // made against encrypted key names. If decryption yields null, the raw stored text
                // is shown instead.
                if (getEncryptedKeys(context).contains(preference.key)) {
                    val decryptedValue = ApplicationProperty.getCryptor(context).decrypt(stringValue)
                    if (decryptedValue != null) {
                        stringValue = decryptedValue
                    }
                }
                preference.summary = stringValue
            }
            return true
        }
    }

    /**
     * Uses defaultSummary as the value when the key has no stored string; the one-argument
     * overload passes an empty string.
     */
    fun bindStringPreferenceSummaryToValue(preference: Preference?, defaultSummary: String) {
        if (preference == null) {
            return
        }
        // Set the listener to watch for value changes.
        preference.onPreferenceChangeListener = summaryChangeListener
        // Trigger the listener immediately with the preference's current value.
        summaryChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, defaultSummary))
    }

    fun bindStringPreferenceSummaryToValue(preference: Preference?) {
        bindStringPreferenceSummaryToValue(preference, "")
    }

    /**
     * A missing key reads as 0, which the listener shows as "0".
     */
    fun bindLongPreferenceSummaryToValue(preference: Preference?) {
        if (preference == null) {
            return
        }
        // Set the listener to watch for value changes.
        preference.onPreferenceChangeListener = summaryChangeListener
        // Trigger the listener immediately with the preference's current value.
        summaryChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getLong(preference.key, 0))
    }

    /**
     * A missing key reads as false, which the listener shows as "false".
     */
    fun bindBooleanPreferenceSummaryToValue(preference: Preference?) {
        if (preference == null) {
            return
        }
        // Set the listener to watch for value changes.
        preference.onPreferenceChangeListener = summaryChangeListener
        // Trigger the listener immediately with the preference's current value.
        summaryChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getBoolean(preference.key, false))
    }

    /**
     * Returns true until setFirstRun stores a value, so a fresh install counts as a first run.
     */
    fun isFirstRun(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_RUN, true)
    }

    fun setFirstRun(context: Context, isFirstRun: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_FIRST_RUN, isFirstRun).apply()
    }

    fun appendMessageTappedActions(context: Context, messageTappedActions: Map<String, NotificationAction>) {
        // Each call appends one JSON map as a new array element and keeps the earlier entries.
        val json = JsonSerializer().serialize(messageTappedActions)
        PreferenceHelper.appendToStringArray(context, PREF_MESSAGE_TAPPED_ACTIONS, json)
    }

    fun getMessageTappedActions(context: Context): Map<String, NotificationAction>? {
        val type = object : TypeToken<Map<String, NotificationAction>>() {}.type
        // Returns null when nothing was ever stored, otherwise a merged map. Because of putAll, a
        // later entry for the same message id overwrites an earlier one. For example, stored
        // entries {"a":X} then {"a":Y} read back as {"a":Y}.
        val allActions = PreferenceHelper.findStringArray(context, PREF_MESSAGE_TAPPED_ACTIONS, null)
        var actions: Map<String, NotificationAction>? = null
        if (allActions != null) {
            actions = HashMap()
            for (actionString in allActions) {
                val map = Gson().fromJson<Map<String, NotificationAction>>(actionString, type)
                actions.putAll(map)
            }
        }
        return actions
    }

    fun isChatAvailable(context: Context): Boolean {
        // True only when a chat widget id is stored in the MobileMessaging preferences and is not
        // blank.
        return StringUtils.isNotBlank(PropertyHelper.getDefaultMMSharedPreferences(context).getString(MobileMessagingChatProperty.IN_APP_CHAT_WIDGET_ID.key, null))
    }
}
