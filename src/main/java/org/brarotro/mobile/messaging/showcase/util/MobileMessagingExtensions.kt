/*
 * Wraps MobileMessaging callback calls as RxJava Completable and Single sources, and adds
 * single-value phone and email accessors on User. Each wrapper starts its call when subscribed and
 * completes or emits on success. On failure it emits a Throwable that carries only the error's
 * message. Both logout paths clear all WebView storage before signalling success. The companion
 * methods expose the same User accessors as static calls.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.webkit.WebStorage
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import org.brarotro.mobile.messaging.Installation
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.SuccessPending
import org.brarotro.mobile.messaging.User
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError
import org.brarotro.mobile.messaging.mobileapi.Result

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

        @JvmStatic
        fun setPhone(userData: User, gsm: String?) {
            // Passing null sets phones to null, whereas the firstPhone setter below stores an
            // empty set instead.
            userData.phones = if (gsm != null) setOf(gsm) else null
        }

        @JvmStatic
        fun setEmail(userData: User, email: String?) {
            // Same as setPhone: a null email sets emails to null rather than to an empty set.
            userData.emails = if (email != null) setOf(email) else null
        }
    }
}

fun MobileMessaging.logoutAsync() : Completable {
    return Completable.create { emitter ->
        depersonalize(object : MobileMessaging.ResultListener<SuccessPending>() {
            override fun onResult(result: Result<SuccessPending, MobileMessagingError>) {
                if (result.isSuccess) {
                    // Storage is wiped only after depersonalization succeeds, and before
                    // completion is signalled, so subscribers see cleared storage.
                    WebStorage.getInstance().deleteAllData()
                    emitter.onComplete()
                } else {
                    emitter.onError(Throwable(result.error.message))
                }
            }
        })
    }
}

fun MobileMessaging.setAsPrimaryAsync(pushRegId: String, primary: Boolean) : Single<List<Installation>> {
    return Single.create(SingleOnSubscribe<List<Installation>> { emitter ->
        setInstallationAsPrimary(pushRegId, primary,
            object: MobileMessaging.ResultListener<List<Installation>>(){
                override fun onResult(result: Result<List<Installation>, MobileMessagingError>) {
                    if (result.isSuccess) {
                        // A successful result without data emits an empty list, since an RxJava
                        // Single cannot emit null.
                        val installationList = result.data ?: ArrayList()
                        emitter.onSuccess(installationList)
                    } else {
                        emitter.onError(Throwable(result.error.message))
                    }
                }
            })
    })
}

fun MobileMessaging.logoutAsync(pushRegId: String) : Single<List<Installation>> {
    return Single.create(SingleOnSubscribe<List<Installation>> { emitter ->
        depersonalizeInstallation(pushRegId, object : MobileMessaging.ResultListener<List<Installation>>(){
            override fun onResult(result: Result<List<Installation>, MobileMessagingError>) {
                if (result.isSuccess) {
                    // Storage is cleared before the installation list is emitted, matching the
                    // order used in the parameterless logoutAsync.
                    WebStorage.getInstance().deleteAllData()
                    val installationList = result.data ?: ArrayList()
                    emitter.onSuccess(installationList)
                } else {
                    emitter.onError(Throwable(result.error.message))
                }
            }
        })
    })
}

fun MobileMessaging.fetchUserDataAsync() : Single<User> {
    return Single.create(SingleOnSubscribe<User> { emitter ->
        fetchUser(object : MobileMessaging.ResultListener<User>() {
            override fun onResult(result: Result<User, MobileMessagingError>) {
                if (result.isSuccess) {
                    // A missing user on success becomes a freshly constructed User, so subscribers
                    // always receive a value.
                    emitter.onSuccess(result.data ?: User())
                } else {
                    emitter.onError(Throwable(result.error.message))
                }
            }
        })
    })
}

/**
 * Matches only the exact id "mm_accept"; the comparison is case-sensitive.
 */
fun isAcceptAction(actionId: String): Boolean {
    return "mm_accept" == actionId
}

/**
 * Reads the first element of the phones set, or null when the set is null or empty. Setting a
 * value replaces every stored phone with just that one. For example, setting "123" on a user with
 * two phones leaves phones = {"123"}, and setting null leaves an empty set.
 */
var User.firstPhone: String?
    get() = phones?.firstOrNull()
    set(number) {
        this.phones = if (number != null) setOf(number) else setOf()
    }

/**
 * Works like firstPhone but on emails: it reads the first address, and a set replaces all
 * addresses, with null becoming an empty set.
 */
var User.firstEmail: String?
    get() = emails?.firstOrNull()
    set(address) {
        this.emails = if (address != null) setOf(address) else setOf()
    }
