/*
 * Builds the rows of a list that shows and edits one custom event, as a flat list of
 * CustomEventField rows. Each row carries a TYPE_ constant that picks its layout. reset() rebuilds
 * the rows in a fixed order: separator, event ID, help text, separator, one row per property, a
 * "new item" marker and more help text. addCustomData() later inserts property rows just above
 * that marker. getView() inflates a layout by row type, caches its TextViews in a holder kept in
 * the view's tag, and fills the title from the key and the summary from the value's string.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import org.brarotro.mobile.messaging.CustomAttributeValue
import org.brarotro.mobile.messaging.CustomEvent
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.util.StringUtils

class CustomEventsAdapter(private val context: Context) : BaseAdapter() {

    private val fields = ArrayList<CustomEventField>()

    override fun getCount(): Int {
        return fields.size
    }

    override fun getItem(position: Int): CustomEventField {
        return fields[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return TYPE_COUNT
    }

    /**
     * The row's TYPE_ constant is also its view type, so it must stay below TYPE_COUNT for
     * recycled views to match their layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val userDataField = getItem(position)
        val holder: CustomEventViewHolder
        val view: View

        if (convertView == null) {
            holder = CustomEventViewHolder()
            when (getItemViewType(position)) {
                TYPE_STRING, TYPE_NUMBER, TYPE_DATE, TYPE_BOOLEAN -> {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_user_data_field, null, false)
                    holder.title = view.findViewById(R.id.field_title)
                    holder.summary = view.findViewById(R.id.field_summary)
                    view.isFocusableInTouchMode = false
                }
                TYPE_SEPARATOR -> {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_user_data_separator, null, false)
                    holder.title = view.findViewById(R.id.field_title)
                    view.isFocusableInTouchMode = true
                }
                TYPE_ABOUT -> {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_user_data_about, null, false)
                    holder.title = view.findViewById(R.id.field_title)
                    view.isFocusableInTouchMode = true
                }
                // The "new item" row fills no holder fields, so both stay null and the text
                // assignments below do nothing for it.
                TYPE_NEW_EVENT_ITEM -> {
                    view = LayoutInflater.from(context).inflate(R.layout.list_item_user_data_custom_new, null, false)
                    view.isFocusableInTouchMode = false
                }
                else -> return null
            }
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CustomEventViewHolder
        }

        holder.title?.text = userDataField.key
        holder.summary?.text = userDataField.toString()
        // These lines override the per-type focus settings chosen above, so every row, the parent
        // list and any recycled view all end up not clickable and not focusable in touch mode.
        view.isClickable = false
        view.isFocusableInTouchMode = false
        parent.isClickable = false
        parent.isFocusableInTouchMode = false
        convertView?.isClickable = false
        convertView?.isFocusableInTouchMode = false
        return view
    }

    /**
     * A null event still produces the fixed rows, with an empty Event ID value and no property
     * rows; notifyDataSetChanged() runs last, so the list redraws once after the rebuild.
     */
    fun reset(customEvent: CustomEvent?) {
        fields.clear()
        addEventFields(customEvent)
        notifyDataSetChanged()
    }

    private fun addEventFields(event: CustomEvent?) {
        addField("Event definition ID", null, TYPE_SEPARATOR, "")
        val properties = event?.properties
        addField("Event ID", event?.definitionId, TYPE_STRING, "Event Definition ID")
        addField("Use here definition of event that you've created.", null, TYPE_ABOUT, "")

        addField("Event properties", null, TYPE_SEPARATOR, "")
        // Properties whose value is null are skipped by addPropertyField, so there can be fewer
        // property rows than map entries.
        if (properties != null && !properties.isEmpty()) {
            for (key in properties.keys) {
                addPropertyField(key, properties[key])
            }
        }
        addField(null, null, TYPE_NEW_EVENT_ITEM, "")
        addField("Properties are additional data related to the event. The event properties are predefined through event" +
                "definition on Portal. Each property value has a strict type.", null, TYPE_ABOUT, "")
    }

    /**
     * Inserts before the first "new item" row; if there is no such row, index ends at fields.size
     * and the row is appended. For example, after reset with an event that has no properties, the
     * rows are separator, Event ID, about, separator, new item, about. The property then goes to
     * index 4 and the marker moves to 5. A null value adds nothing and triggers no refresh.
     */
    fun addCustomData(key: String, value: CustomAttributeValue?) {
        var index = 0
        for (field in fields) {
            if (field.type == TYPE_NEW_EVENT_ITEM) {
                break
            }
            index++
        }
        value ?: return
        fields.add(index, CustomEventField(key, value, type(value), ""))
        notifyDataSetChanged()
    }

    private fun addPropertyField(key: String, value: CustomAttributeValue?) {
        value ?: return
        fields.add(CustomEventField(key, value, type(value), ""))
    }

    fun type(value: CustomAttributeValue): Int {
        return when (value.type) {
            CustomAttributeValue.Type.Date -> TYPE_DATE
            CustomAttributeValue.Type.Number -> TYPE_NUMBER
            CustomAttributeValue.Type.Boolean -> TYPE_BOOLEAN
            else -> TYPE_STRING
        }
    }

    private fun addField(name: String?, value: Any?, type: Int, hint: String) {
        // The value is stored as its string, with null becoming "", so these rows never hold a
        // CustomAttributeValue and isCustomEventPropertyField is false for them.
        val userDataField = CustomEventField(name, value?.toString()?: "", type, hint)
        fields.add(userDataField)
    }

    class CustomEventField constructor(var key: String?, value: Any?, var type: Int,
                                       var hint: String) {

        var value: Any? = value

        /**
         * Null when the value is null or its string is blank, so an empty Event ID reads as no
         * value.
         */
        val customEventValue: String?
            get() {
                val str = value
                return if (str != null && !StringUtils.isBlank(str.toString())) {
                    str.toString()
                } else {
                    null
                }
            }

        /**
         * Property rows return their stored attribute. Other rows build one from the value if it
         * is a String (otherwise null), using the row type as an index into
         * CustomAttributeValue.Type.values().
         */
        val eventPropertyValue: CustomAttributeValue
            get() {
                val attrValue = value
                return if (attrValue is CustomAttributeValue) {
                    attrValue
                } else {
                    CustomAttributeValue(value as? String, CustomAttributeValue.Type.values()[type])
                }
            }

        val isCustomEventField: Boolean
            get() = type == TYPE_STRING || type == TYPE_NUMBER || type == TYPE_DATE || type == TYPE_BOOLEAN

        val isCustomEventPropertyField: Boolean
            get() = value is CustomAttributeValue

        override fun toString(): String {
            return value?.toString() ?: ""
        }
    }

    private inner class CustomEventViewHolder {
        var title: TextView? = null
        var summary: TextView? = null
    }

    companion object {

        const val TYPE_STRING = 0
        const val TYPE_NUMBER = 1
        const val TYPE_DATE = 2
        const val TYPE_BOOLEAN = 3
        const val TYPE_SEPARATOR = 4
        const val TYPE_ABOUT = 5
        const val TYPE_NEW_EVENT_ITEM = 6

        const val TYPE_COUNT = TYPE_NEW_EVENT_ITEM + 1
    }
}
