/*
 * Shows every message in a MessageStore as a list row, together with the notification action
 * recorded for it in preferences. Both sources are loaded at construction and reloaded inside
 * notifyDataSetChanged(), so callers refresh the list with that one call. getView() reuses a
 * ViewHolder kept in the row's tag. It sets the body text, bold style for unseen messages, the
 * received time, a type icon and a performed-action badge.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Locale
import org.brarotro.mobile.messaging.Message
import org.brarotro.mobile.messaging.interactive.NotificationAction
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.util.MessageUtil
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil
import org.brarotro.mobile.messaging.showcase.util.isAcceptAction
import org.brarotro.mobile.messaging.storage.MessageStore

class InboxAdapter(private val context: Context, private val messageStore: MessageStore) : BaseAdapter() {

    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
    /**
     * A null result from the store becomes an empty list, giving zero rows.
     */
    private var messages: List<Message> = messageStore.findAll(context)?.toMutableList() ?: emptyList()
    private var tappedActions: Map<String, NotificationAction> = PreferenceUtil.getMessageTappedActions(context) ?: emptyMap()
    private val messageUtil = MessageUtil()

    /**
     * Both sources are reloaded first, so the redraw triggered by super already sees the new
     * messages and actions.
     */
    override fun notifyDataSetChanged() {
        tappedActions = PreferenceUtil.getMessageTappedActions(context) ?: emptyMap()
        messages = messageStore.findAll(context)?.toMutableList() ?: emptyList()
        super.notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return messages.size
    }

    override fun getItem(position: Int): Message {
        return messages[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.list_item_message, parent, false)

            holder = ViewHolder(view.findViewById(R.id.tv_message_text),
                                view.findViewById(R.id.tv_timestamp_received),
                                view.findViewById(R.id.tv_performed_action),
                                view.findViewById(R.id.iv_message_type))
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val message = messages[position]
        holder.tvText.text = message.body

        // A seen timestamp of 0 marks an unread message, which is shown in bold; the else branch
        // resets recycled rows to normal.
        if (message.seenTimestamp == 0L) {
            holder.tvText.setTypeface(null, Typeface.BOLD)
        } else {
            holder.tvText.setTypeface(null, Typeface.NORMAL)
        }

        holder.tvTimestampReceived.text = String.format(Locale.getDefault(), "%s: %s",
                context.getString(R.string.received_label),
                dateFormat.format(message.receivedTimestamp))

        // Geo messages take precedence over silent ones for the icon. Messages that are neither
        // hide the icon, so a recycled row shows no old icon.
        if (messageUtil.isGeoMessage(message)) {
            val imgLocation = ContextCompat.getDrawable(context, R.drawable.ic_location)
            holder.ivMessageType.visibility = View.VISIBLE
            holder.ivMessageType.setImageDrawable(imgLocation)
        } else if (message.isSilent) {
            val imgSilent = ContextCompat.getDrawable(context, R.drawable.ic_volume_off)
            holder.ivMessageType.visibility = View.VISIBLE
            holder.ivMessageType.setImageDrawable(imgSilent)
        } else {
            holder.ivMessageType.visibility = View.GONE
        }

        // Actions are keyed by message ID. A message with no recorded tap hides the badge;
        // otherwise the badge background follows whether isAcceptAction accepts the action ID.
        val notificationAction = tappedActions[message.messageId]
        if (notificationAction == null) {
            holder.tvPerformedAction.visibility = View.GONE
        } else {
            if (isAcceptAction(notificationAction.id)) {
                holder.tvPerformedAction.setBackgroundResource(R.drawable.mm_accept_action_background)
            } else {
                holder.tvPerformedAction.setBackgroundResource(R.drawable.mm_decline_action_background)
            }

            holder.tvPerformedAction.setText(notificationAction.titleResourceId)
            holder.tvPerformedAction.visibility = View.VISIBLE
        }

        return view
    }

    /**
     * Holds the four views looked up once per inflated row, so rebinding a recycled row needs no
     * findViewById calls.
     */
    class ViewHolder(val tvText: TextView, val tvTimestampReceived: TextView, val tvPerformedAction: TextView, val ivMessageType: ImageView)
}
