/*
 * Builds and sends chat messages through MobileMessaging, marks messages seen, records tapped
 * notification actions and shows short toasts. sendMessageAndForget runs buildMessage and then the
 * private sendMessage. The listener in sendMessage routes the outcome to a success or failure
 * lambda, and each lambda ends in a toast. storeMessageTappedAction hands a one-entry map to
 * PreferenceUtil, which appends it to stored preferences. The class holds no state, so any
 * instance serves.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import android.widget.Toast
import org.brarotro.mobile.messaging.Message
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.interactive.NotificationAction
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError
import org.brarotro.mobile.messaging.mobileapi.Result
import org.brarotro.mobile.messaging.showcase.R
import org.json.JSONException
import org.json.JSONObject

class MessageUtil {

    /**
     * True when the internal data JSON has a "geo" key. With org.json, opt returns null only for
     * an absent key, so a "geo" set to JSON null still counts.
     */
    fun isGeoMessage(message: Message): Boolean {
        val intData = message.internalData
        val jsonObject = JSONObject(intData)
        return jsonObject.opt("geo") != null
    }

    fun sendMessageAndForget(
        context: Context,
        senderName: String,
        senderRegistrationId: String,
        text: String
    ) {
        val message = buildMessage(senderName, senderRegistrationId, text)
        // The success toast ignores the returned messages. On failure the error text fills the
        // format argument of the cannot-send string.
        sendMessage(context,
            message,
            { makeToast(context, R.string.toast_message_sent) },
            { showToast(context, String.format(context.getString(R.string.toast_cannot_send_message), it)) }
        )
    }

    fun markMessageAsSeen(context: Context, messageId: String) {
        MobileMessaging.getInstance(context).setMessagesSeen(messageId)
    }

    fun storeMessageTappedAction(context: Context, action: NotificationAction, messageId: String) {
        val messageTappedAction: MutableMap<String, NotificationAction> = HashMap()
        messageTappedAction[messageId] = action
        PreferenceUtil.appendMessageTappedActions(context, messageTappedAction)
    }

    private fun sendMessage(
        context: Context,
        message: Message,
        success: ((Array<Message>) -> (Unit))? = null,
        failure: ((String) -> (Unit))? = null
    ) {
        MobileMessaging.getInstance(context).sendMessages(object : MobileMessaging.ResultListener<Array<Message>?>() {
            override fun onResult(result: Result<Array<Message>?, MobileMessagingError>?) {
                // A null result counts as failure and falls back to the generic error text. A
                // success without data passes an empty array rather than null.
                if (result != null && result.isSuccess) {
                    success?.invoke(result.data ?: arrayOf() )
                } else {
                    val errorMessage = result?.error?.message ?: "Cannot send message"
                    failure?.invoke(errorMessage)
                }
            }
        }, message)
    }

    private fun buildMessage(senderName: String, senderRegistrationId: String, text: String): Message {
        val message = Message()
        message.body = text
        message.status = Message.Status.UNKNOWN
        // If building the payload throws, the stack trace is printed and the message is still
        // returned, with no custom payload set here.
        try {
            // The payload copies the new Message's own messageId, so it must be read after the
            // Message is constructed.
            message.customPayload = JSONObject()
                    .put("senderName", senderName)
                    .put("sender", senderRegistrationId)
                    .put("messageId", message.messageId)
                    .put("isChat", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return message
    }

    fun makeToast(context: Context, textResId: Int) {
        val message = context.getString(textResId)
        showToast(context, message)
    }

    private fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
