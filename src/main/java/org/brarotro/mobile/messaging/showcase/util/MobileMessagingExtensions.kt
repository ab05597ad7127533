package org.brarotro.mobile.messaging.showcase.util

import org.brarotro.mobile.messaging.User

class MobileMessagingExtensions {

    companion object {

        @JvmStatic
        fun firstPhone(userData: User): String? {
            return userData.firstPhone
        }

        @JvmStatic
        fun firstEmail(userData: User): String? {
            return userData.firstEmail
        }

        /**
         * Passing null sets the whole set to null, not to an empty set. A value replaces every
         * stored entry with that single one.
         */
        @JvmStatic
        fun setPhone(userData: User, gsm: String?) {
            userData.phones = if (gsm != null) setOf(gsm) else null
        }

        @JvmStatic
        fun setEmail(userData: User, email: String?) {
            userData.emails = if (email != null) setOf(email) else null
        }
    }
}
