/*
 * Handles the broadcast sent when a notification action is tapped. The message, category and
 * action are rebuilt from the intent extras. The message is then marked seen and the tapped action
 * is recorded through a single MessageUtil. Last, the action id picks the follow-up: reply sends
 * the typed input back under the stored user's name, and mark-seen marks the message seen again.
 */
package org.brarotro.mobile.messaging.showcase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.brarotro.mobile.messaging.Message
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.interactive.InteractiveEvent
import org.brarotro.mobile.messaging.interactive.NotificationAction
import org.brarotro.mobile.messaging.interactive.NotificationCategory
import org.brarotro.mobile.messaging.showcase.util.MessageUtil

class ActionTappedReceiver : BroadcastReceiver() {

    /**
     * One helper per receiver instance; it is used for every seen mark, stored action and outgoing
     * reply.
     */
    private val messageUtil = MessageUtil()

    override fun onReceive(context: Context, intent: Intent) {
        val isTapAction = InteractiveEvent.NOTIFICATION_ACTION_TAPPED.key == intent.action
        // Everything below is rebuilt from the extras, so any other broadcast, or one without
        // extras, is ignored.
        if (!isTapAction || intent.extras == null) {
            return
        }
        val message = Message.createFrom(intent.extras)
        val category = NotificationCategory.createFrom(intent.extras)
        val action = NotificationAction.createFrom(intent.extras)
        // When the extras hold no message, nothing is marked or stored, but the action is still
        // handled.
        if (message != null) {
            messageUtil.markMessageAsSeen(context, message.messageId)
        }
        // A tapped action is stored only for a message and when its category has a non-blank id.
        if (message != null && category?.categoryId?.isNotBlank() == true) {
            messageUtil.storeMessageTappedAction(context, action, message.messageId)
        }
        // Runs even with a null message, since the reply path uses only the action.
        handleAction(context, action, message)
    }

    private fun handleAction(context: Context, action: NotificationAction, message: Message?) {
        // Other ids, including the invite action, get no further handling here.
        when (action.id) {
            ApplicationProperty.Notifications.NOTIFICATION_ACTION_REPLY -> {
                message?.let { messageUtil.markMessageAsSeen(context, it.messageId) }
                handleReplyAction(context, action)
            }
            ApplicationProperty.Notifications.NOTIFICATION_ACTION_MARK_SEEN -> {
                message?.let { messageUtil.markMessageAsSeen(context, it.messageId) }
            }
        }
    }

    private fun handleReplyAction(context: Context, action: NotificationAction) {
        // The typed text goes back as an MO message from this installation's user.
        val mobileMessaging = MobileMessaging.getInstance(context)
        // Null name parts are skipped and the rest joined by one space, so a user with only a
        // first name gives just that name, and no user gives an empty string.
        val senderName = listOfNotNull(mobileMessaging.user?.firstName, mobileMessaging.user?.lastName).joinToString(" ")
        messageUtil.sendMessageAndForget(context, senderName, mobileMessaging.installation.pushRegistrationId, action.inputText)
    }
}
