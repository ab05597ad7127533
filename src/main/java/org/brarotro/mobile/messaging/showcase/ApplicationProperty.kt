/*
 * Keeps app settings in the default shared preferences, with one enum constant per key. For
 * constants flagged as encrypted, the string accessors run both key and value through one Cryptor
 * built from the device's ANDROID_ID. Reads encrypt the key the same way so they find the same
 * entry. The boolean accessors ignore the flag. The nested Notifications object defines the
 * interactive categories whose action ids ActionTappedReceiver dispatches on.
 */
package org.brarotro.mobile.messaging.showcase

import android.content.Context
import android.preference.PreferenceManager
import android.provider.Settings

import org.brarotro.mobile.messaging.interactive.NotificationAction
import org.brarotro.mobile.messaging.interactive.NotificationCategory
import org.brarotro.mobile.messaging.util.Cryptor
import org.brarotro.mobile.messaging.util.CryptorImpl

enum class ApplicationProperty(val key: String, val isEncrypted: Boolean = false) {

    APP_VERSION("org.brarotro.mobile.messaging.showcase.APP_VERSION", true),
    SDK_VERSION("org.brarotro.mobile.messaging.showcase.SDK_VERSION", true),
    APP_CODE("org.brarotro.mobile.messaging.showcase.APP_CODE", true),
    APP_NAME("org.brarotro.mobile.messaging.showcase.APP_NAME", true),

    NOTIFICATIONS_DISABLED("org.brarotro.mobile.messaging.showcase.NOTIFICATIONS_DISABLED", true),
    PUSH_ENABLED("org.brarotro.mobile.messaging.showcase.PUSH_ENABLED", true),
    MY_TRUSTED_DEVICES("org.brarotro.mobile.messaging.showcase.TRUSTED_DEVICES"),

    POWER_SAVER_DIALOG_SHOWN("org.brarotro.mobile.messaging.showcase.POWER_SAVER_DIALOG_SHOWN"),
    AUTO_START_DIALOG_SHOWN("org.brarotro.mobile.messaging.showcase.AUTO_START_DIALOG_SHOWN"),
    ;

    /**
     * The action id constants must match the ids that ActionTappedReceiver compares against.
     */
    object Notifications {
        const val NOTIFICATION_ACTION_REPLY = "reply"
        const val NOTIFICATION_ACTION_MARK_SEEN = "mark_seen"
        const val NOTIFICATION_ACTION_INVITE = "invite"
        /**
         * Built once and reused in both category arrays below.
         */
        private val CHAT_INVITE_CATEGORY = NotificationCategory("chat_invite", NotificationAction.Builder()
                .withId(NOTIFICATION_ACTION_INVITE)
                .withTitleResourceId(R.string.notification_action_invite)
                .withIcon(android.R.drawable.ic_menu_share)
                .build())
        /**
         * The chat_message category offers reply, with a text input, and mark-seen. The invite
         * category follows it.
         */
        val NOTIFICATION_CATEGORIES = arrayOf(NotificationCategory("chat_message", NotificationAction.Builder()
                .withId(NOTIFICATION_ACTION_REPLY)
                .withTitleResourceId(R.string.notification_action_reply)
                .withInput(R.string.notification_action_reply_hint)
                .withIcon(R.drawable.reply).build(),
                NotificationAction.Builder()
                        .withId(NOTIFICATION_ACTION_MARK_SEEN)
                        .withTitleResourceId(R.string.notification_action_mark_seen)
                        .withIcon(R.drawable.mark_seen).build()),
                CHAT_INVITE_CATEGORY)
        /**
         * Holds the invite category alone.
         */
        val CHAT_VIEW_ACTION_CATEGORIES = arrayOf(CHAT_INVITE_CATEGORY)
    }

    /**
     * When encrypt returns null, the plain key or value is written instead.
     */
    fun putString(context: Context, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(if (isEncrypted) getCryptor(context).encrypt(key) ?: key else key,
                        if (isEncrypted) getCryptor(context).encrypt(value) ?: value else value)
                .apply()
    }

    /**
     * Finds the entry only if encrypt gives the same output for the same key as it did in
     * putString. Whatever is read, including null for a missing entry, is then passed to decrypt.
     */
    fun getString(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(if (isEncrypted) getCryptor(context).encrypt(key) ?: key else key, null)
                .run {
                    if (isEncrypted) getCryptor(context).decrypt(this) else this
                }
    }

    /**
     * Uses the raw key even for encrypted constants, so a PUSH_ENABLED boolean lives apart from
     * any PUSH_ENABLED string written with putString.
     */
    fun getBoolean(context: Context, defaultValue: Boolean): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
    }

    fun putBoolean(context: Context, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
    }

    companion object {
        private var cryptor: Cryptor? = null
        /**
         * Created on the first call from that context's ANDROID_ID and cached for the process.
         * Later calls reuse it whatever context they pass.
         */
        fun getCryptor(context: Context): Cryptor {
            return cryptor ?: CryptorImpl(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    .apply { cryptor = this }
        }
    }
}
