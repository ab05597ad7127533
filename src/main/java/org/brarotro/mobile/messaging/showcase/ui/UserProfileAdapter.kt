/*
 * Builds and edits the flat list of rows that a ListView shows for a user profile: predefined
 * fields, person custom attributes, tags, installation custom attributes, and informational and
 * action rows. reset clears the shared profileFields list, refills it through populateFields and
 * then notifies the list. getView inflates one layout per TYPE_* code and caches its TextViews in
 * a ViewHolder kept in the view tag. Edited rows go back through updateUserDataWithField or
 * updateInstallationWithField, which route a UserProfileField to a User setter or a custom
 * attribute by comparing its key with string resources. addCustomData places new attribute rows
 * just before the matching "new item" row, so it expects reset to have run first.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import org.brarotro.mobile.messaging.CustomAttributeValue
import org.brarotro.mobile.messaging.Installation
import org.brarotro.mobile.messaging.User
import org.brarotro.mobile.messaging.UserAttributes
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.util.MobileMessagingExtensions
import org.brarotro.mobile.messaging.util.DateTimeUtil
import org.brarotro.mobile.messaging.util.StringUtils

class UserProfileAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Display order of all rows; list positions index straight into it, and only reset,
     * populateFields helpers and addCustomData change it.
     */
    private val profileFields: MutableList<UserProfileField> = ArrayList()

    /**
     * @return The number of items in the model
     */
    override fun getCount(): Int {
        return profileFields.size
    }

    /**
     * Returns the field at the given position.
     *
     * @param position The index of the field in the list
     * @return The field at [position]
     */
    override fun getItem(position: Int): UserProfileField {
        return profileFields[position]
    }

    /**
     * Item ids are not used, so this always returns 0.
     */
    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getViewTypeCount(): Int {
        // Must stay at least the highest TYPE_* value plus one, because getItemViewType returns
        // field.type and list views require view types in the range 0 until this count.
        return TYPE_COUNT
    }

    /**
     * The TYPE_* code of the row is used directly as the view type, so recycled views are only
     * handed back for rows of the same code and the ViewHolder cast in getView matches the layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * Inflates a layout only when no recycled view is given; a recycled view reuses the ViewHolder
     * from its tag. Title and summary are then rebound on every call, and the safe calls skip rows
     * whose layout has no such TextView (TYPE_NEW_FRAGMENT has none).
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val field = getItem(position)
        val viewHolder: ViewHolder
        val itemView: View
        if (convertView == null) {
            viewHolder = ViewHolder()
            when (getItemViewType(position)) {
                TYPE_STRING, TYPE_NUMBER, TYPE_DATE, TYPE_BOOLEAN -> {
                    itemView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_data_field, null, false)
                    viewHolder.titleView = itemView.findViewById<TextView>(R.id.field_title)
                    viewHolder.summaryView = itemView.findViewById<TextView>(R.id.field_summary)
                    itemView.isFocusableInTouchMode = false
                }
                TYPE_SEPARATOR -> {
                    itemView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_data_separator, null, false)
                    viewHolder.titleView = itemView.findViewById<TextView>(R.id.field_title)
                    itemView.isFocusableInTouchMode = true
                }
                TYPE_ABOUT -> {
                    itemView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_data_about, null, false)
                    viewHolder.titleView = itemView.findViewById<TextView>(R.id.field_title)
                    itemView.isFocusableInTouchMode = true
                }
                TYPE_NEW_FRAGMENT -> {
                    itemView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_data_new_activity, null, false)
                    itemView.isFocusableInTouchMode = false
                }
                TYPE_DEPERSONALIZE -> {
                    itemView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_data_custom_new, null, false)
                    viewHolder.buttonView = itemView.findViewById<TextView>(R.id.btnText)
                    viewHolder.buttonView?.text = context.getString(R.string.user_data_depersonalize)
                    itemView.isFocusableInTouchMode = false
                }
                TYPE_NEW_USER_ITEM, TYPE_NEW_DEVICE_ITEM -> {
                    itemView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_data_custom_new, null, false)
                    itemView.isFocusableInTouchMode = false
                }
                else -> return null
            }
            itemView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            itemView = convertView
        }
        // The title shows the row key and the summary shows its value as text, or an empty string
        // when the value is null.
        viewHolder.titleView?.text = field.key
        viewHolder.summaryView?.text = field.toString()
        // These run on every bind, so the focus-in-touch-mode value set during inflation (true for
        // separator and about rows) ends up false for the item, the parent and any recycled view.
        itemView.isClickable = false
        itemView.isFocusableInTouchMode = false
        parent.isClickable = false
        parent.isFocusableInTouchMode = false
        convertView?.isClickable = false
        convertView?.isFocusableInTouchMode = false

        return itemView
    }

    /**
     * With a null user, populateFields adds nothing, so the list ends up empty but observers are
     * still notified.
     */
    fun reset(userData: User?, installation: Installation?) {
        profileFields.clear()
        populateFields(userData, installation)
        notifyDataSetChanged()
    }

    /**
     * Rows are appended in a fixed order: external id, predefined attributes, person custom
     * attributes, tags, installation custom attributes, custom events and depersonalize. Each
     * section opens with a TYPE_SEPARATOR row, and several end with a TYPE_ABOUT text row.
     */
    private fun populateFields(user: User?, installation: Installation?) {

        if (user == null) {
            return
        }

        // external user id i.e. the id of a user in the partner system
        addFieldFromResource(R.string.pref_category_external_user_id, null, TYPE_SEPARATOR)
        addFieldFromResourceWithHint(R.string.pref_title_external_user_id, user.externalUserId,
                TYPE_STRING, R.string.hint_external_user_id)

        // predefined user profile attributes
        addFieldFromResource(R.string.pref_category_predefined, null, TYPE_SEPARATOR)
        addFieldFromResourceWithHint(R.string.pref_title_phone_number, MobileMessagingExtensions.firstPhone(user),
                TYPE_NUMBER, R.string.hint_phone_number)
        addFieldFromResourceWithHint(R.string.pref_title_email, MobileMessagingExtensions.firstEmail(user),
                TYPE_STRING, R.string.hint_email)
        addFieldFromResourceWithHint(R.string.pref_title_firstname, user.firstName,
                TYPE_STRING, R.string.hint_firstname)
        addFieldFromResourceWithHint(R.string.pref_title_lastname, user.lastName,
                TYPE_STRING, R.string.hint_lastname)
        addFieldFromResourceWithHint(R.string.pref_title_middlename, user.middleName,
                TYPE_STRING, R.string.hint_middlename)
        // Goes through addFieldValue, so the gender is stored as its toString text, or "" when
        // unset.
        addFieldFromResource(R.string.pref_title_gender, user.gender, TYPE_BOOLEAN)
        addFieldFromResourceWithHint(R.string.pref_title_birthdate, DateTimeUtil.dateToYMDString(user.birthday),
                TYPE_DATE, R.string.hint_birthdate)

        // custom user profile attributes
        addFieldFromResource(R.string.pref_category_custom_user, null, TYPE_SEPARATOR)
        val customAttributes = user.customAttributes
        // Rows follow the map's key iteration order; entries with a null value are dropped by
        // addCustomAttributeField.
        if (customAttributes != null && customAttributes.isNotEmpty()) {
            for (key in customAttributes.keys) {
                val value = customAttributes[key]
                addCustomAttributeField(key, value, false)
            }
        }
        // Marker row with a null key; addCustomData inserts new person attributes directly before
        // it.
        addFieldValue(null, null, TYPE_NEW_USER_ITEM, "")
        addFieldValue("Person custom attributes can be shared among all devices connected to the same same user profile (person).", null, TYPE_ABOUT, "")

        // tags
        addFieldFromResource(R.string.pref_tags, null, TYPE_SEPARATOR)
        // Joined with ", " so parseTags can split the text back: tags {"a","b"} show as "a, b"
        // (order as the set iterates).
        var tags = ""
        if (user.tags != null) {
            tags = TextUtils.join(", ", user.tags)
        }
        addFieldFromResourceWithHint(R.string.pref_tags, tags, TYPE_STRING, R.string.pref_tags)
        addFieldValue("Field lists tags assigned to the user profile the application instance is connected to. Tags shall be separated by comma \",\".", null, TYPE_ABOUT, "")

        // custom device data
        addFieldFromResource(R.string.pref_category_custom_device, null, TYPE_SEPARATOR)
        // Without an installation neither device attributes nor the TYPE_NEW_DEVICE_ITEM marker
        // are added, so device rows inserted later through addCustomData land at the end of the
        // list.
        if (installation != null) {
            val customAttributesDevice = installation.customAttributes
            if (customAttributesDevice != null && customAttributesDevice.isNotEmpty()) {
                for (key in customAttributesDevice.keys) {
                    val value = customAttributesDevice[key]

                    addCustomAttributeField(key, value, true)
                }
            }
            addFieldValue(null, null, TYPE_NEW_DEVICE_ITEM, "")
        }
        addFieldValue("Installation custom attributes are associated only with the particular application instance (pushRegistrationId). Custom device data is being reset after logout.", null, TYPE_ABOUT, "")


        // triggering custom events
        addFieldValue("Custom behavioural events", null, TYPE_SEPARATOR, "")
        addFieldValue(null, null, TYPE_NEW_FRAGMENT, "")
        addFieldValue("Custom behaviour events identify user actions in the mobile application. Here you can trigger manual custom events based on your configured definitions.", null, TYPE_ABOUT, "")

        // depersonalize
        addFieldValue("", null, TYPE_SEPARATOR, "")
        // The key here is only the row title; the visible button text comes from
        // R.string.user_data_depersonalize in getView.
        addFieldValue("Depersonalize", null, TYPE_DEPERSONALIZE, "")
        addFieldValue("You can depersonalize current installation to detach it from current user profile so that the user won't receive messages when targeted by any person attribute.", null, TYPE_ABOUT, "")
    }

    /**
     * Accepts only editable value rows (types 0 to 3) that are not device fields. The key is
     * compared with the localized titles in order, and any key that matches none of them is
     * treated as a person custom attribute.
     */
    fun updateUserDataWithField(userData: User?, field: UserProfileField?) {
        if (userData == null || field == null) {
            return
        }
        if (!field.isUserProfileField() || field.isDeviceField) {
            return
        }
        if (field.key == context.getString(R.string.pref_title_external_user_id)) {
            userData.externalUserId = field.getUserProfileValue()
        } else if (field.key == context.getString(R.string.pref_title_phone_number)) {
            MobileMessagingExtensions.setPhone(userData, field.getUserProfileValue())
        } else if (field.key == context.getString(R.string.pref_title_email)) {
            MobileMessagingExtensions.setEmail(userData, field.getUserProfileValue())
        } else if (field.key == context.getString(R.string.pref_title_firstname)) {
            userData.firstName = field.getUserProfileValue()
        } else if (field.key == context.getString(R.string.pref_title_lastname)) {
            userData.lastName = field.getUserProfileValue()
        } else if (field.key == context.getString(R.string.pref_title_middlename)) {
            userData.middleName = field.getUserProfileValue()
        } else if (field.key == context.getString(R.string.pref_title_gender)) {
            // Blank text gives null from getUserProfileValue, so gender is cleared; unrecognized
            // text is cleared as well by parseGender.
            val sex = field.getUserProfileValue()
            val gender = if (sex != null) parseGender(sex) else null
            userData.gender = gender
        } else if (field.key == context.getString(R.string.pref_tags)) {
            userData.tags = parseTags(field)
        } else if (field.key == context.getString(R.string.pref_title_birthdate)) {
            val birthday = field.value as CustomAttributeValue?
            userData.birthday = birthday?.dateValue()
        } else {
            // Ensures the map exists before an attribute is set or removed.
            if (userData.customAttributes == null) {
                userData.customAttributes = HashMap<String, CustomAttributeValue>()
            }
            // A null value removes the attribute; an empty string does not, because it is not
            // null.
            if (field.value == null) {
                userData.removeCustomAttribute(field.key)
            } else {
                userData.setCustomAttribute(field.key, field.getCustomAttributeValue())
            }
        }
    }

    /**
     * Mirror of updateUserDataWithField for installation custom attributes; only rows flagged
     * isDeviceField get through.
     */
    fun updateInstallationWithField(installation: Installation?, field: UserProfileField?) {
        if (installation == null || field == null) {
            return
        }
        if (!field.isUserProfileField() || !field.isDeviceField) {
            return
        }
        if (installation.customAttributes == null) {
            installation.customAttributes = HashMap<String, CustomAttributeValue>()
        }
        if (field.value == null) {
            installation.removeCustomAttribute(field.key)
        } else {
            installation.setCustomAttribute(field.key, field.getCustomAttributeValue())
        }
    }

    /**
     * Splits on commas and trims each part, so "news, sport ,news" becomes {"news","sport"};
     * duplicates collapse in the set. Blank or null text returns null rather than an empty set,
     * and "a,,b" keeps an empty tag.
     */
    private fun parseTags(field: UserProfileField): HashSet<String>? {
        val tagsString: String? = field.getUserProfileValue()
        if (tagsString != null) {
            val tagsStringSplit = TextUtils.split(tagsString, ",")
            val tags: HashSet<String> = HashSet<String>()
            for (tag in tagsStringSplit) {
                tags.add(tag.trim { it <= ' ' })
            }
            return tags
        }
        return null
    }

    /**
     * Accepts "F", "Female", "M" or "Male" in any letter case; anything else yields null.
     */
    private fun parseGender(sex: String): UserAttributes.Gender? {
        if (sex.equals("F", ignoreCase = true) || sex.equals("Female", ignoreCase = true)) {
            return UserAttributes.Gender.Female
        }
        return if (sex.equals("M", ignoreCase = true) || sex.equals("Male", ignoreCase = true)) {
            UserAttributes.Gender.Male
        } else null
    }

    /**
     * Matches any value row whose key equals the phone number title, whatever its stored value.
     */
    fun isMsisdn(field: UserProfileField?): Boolean {
        if (field == null) return false
        return field.isUserProfileField() && field.key == context.getString(R.string.pref_title_phone_number)
    }

    /**
     * Walks the rows to the first TYPE_NEW_USER_ITEM (person data) or TYPE_NEW_DEVICE_ITEM (device
     * data), and pos counts the rows before it. For example, with the user marker at index 12 a
     * person attribute goes in at 12 and pushes the marker to 13. When no marker is found, pos
     * equals the size and the row is appended.
     */
    fun addCustomData(isDeviceData: Boolean, key: String, value: CustomAttributeValue?) {
        var pos = 0
        for (f in profileFields) {
            if (if (f.type == TYPE_NEW_USER_ITEM) !isDeviceData else f.type == TYPE_NEW_DEVICE_ITEM && isDeviceData) {
                break
            }
            pos++
        }
        // A null value adds nothing, even though the position was already computed.
        if (value == null) return
        profileFields.add(pos, UserProfileField(key, value, value.type(), "", isDeviceData))
        notifyDataSetChanged()
    }

    /**
     * Add custom attribute user profile item field.
     */
    private fun addCustomAttributeField(attributeName: String, attributeValue: CustomAttributeValue?, isDeviceField: Boolean) {
        // Null attribute values are skipped, so no row ever holds a null CustomAttributeValue from
        // here.
        val attribute: CustomAttributeValue = attributeValue ?: return
        val data = UserProfileField(attributeName, attribute, attribute.type(), "", isDeviceField)
        profileFields.add(data)
    }


    /**
     * Maps the attribute's value type onto the row TYPE_* codes, which picks the layout and marks
     * the row as editable; any other value type falls back to TYPE_STRING.
     */
    fun CustomAttributeValue.type(): Int {
        return when (type) {
            CustomAttributeValue.Type.Date -> TYPE_DATE
            CustomAttributeValue.Type.Number -> TYPE_NUMBER
            CustomAttributeValue.Type.Boolean -> TYPE_BOOLEAN
            CustomAttributeValue.Type.String -> TYPE_STRING
            else -> TYPE_STRING
        }
    }

    /**
     * Add user profile item field with string value from string resource.
     */
    private fun addFieldFromResource(keyResId: Int, value: Any?, typeCode: Int) {
        addFieldValue(context.getString(keyResId), value, typeCode, "")
    }

    /**
     * Add user profile item field with string value and hint from string resources.
     */
    private fun addFieldFromResourceWithHint(keyResId: Int, value: Any?, typeCode: Int, hintResId: Int) {
        val hintString = context.getString(hintResId)
        addFieldValue(context.getString(keyResId), value, typeCode, hintString)
    }

    /**
     * Add user profile item field with string value.
     */
    private fun addFieldValue(key: String?, value: Any?, typeCode: Int, hint: String) {
        // Values added here are always stored as strings, with "" for null, unlike custom
        // attribute rows that keep the CustomAttributeValue object.
        val string = value?.toString() ?: ""
        val data = UserProfileField(key, string, typeCode, hint)
        profileFields.add(data)
    }

    /**
     * Represents user profile item data
     * type  - type of data, according to TYPE_* constants
     */
    inner class UserProfileField(var key: String?, value: Any, var type: Int, hint: String) {
        var value: Any? = value
        var hint: String? = hint
        var isDeviceField: Boolean = false

        constructor(key: String, value: Any, type: Int, hint: String, isDeviceField: Boolean) : this(key, value, type, hint) {
            this.isDeviceField = isDeviceField
        }

        /**
         * Returns the value as text, or null when the value is null or its text is blank, so blank
         * input counts as "unset".
         */
        fun getUserProfileValue() : String? {
            val current = value
            if (current != null && !StringUtils.isBlank(current.toString())) {
                return current.toString()
            }
            return null
        }

        /**
         * An existing CustomAttributeValue is returned as is. Otherwise one is built from the
         * value as a String (null when it is not one), using type as an index into Type.values().
         * This only works for codes 0 to 3, and only when the enum's declared order matches the
         * TYPE_* codes.
         */
        fun getCustomAttributeValue() : CustomAttributeValue {
            return value as? CustomAttributeValue ?: CustomAttributeValue(value as? String, CustomAttributeValue.Type.values()[type])
        }

        fun isUserProfileField(): Boolean {
            return type == TYPE_STRING
                    || type == TYPE_NUMBER
                    || type == TYPE_DATE
                    || type == TYPE_BOOLEAN
        }

        /**
         * True only for rows built from a CustomAttributeValue, that is through
         * addCustomAttributeField or addCustomData, since addFieldValue always stores strings.
         */
        fun isCustomAttributeField(): Boolean {
            return value is CustomAttributeValue
        }

        /**
         * Supplies the summary text shown in getView.
         */
        override fun toString(): String {
            return value?.toString() ?: ""
        }
    }

    /**
     * Stored in each inflated view's tag; a field stays null when that layout has no matching
     * view.
     */
    private inner class ViewHolder {
        var titleView: TextView? = null
        var summaryView: TextView? = null
        var buttonView: TextView? = null
    }

    /**
     * Codes 0 to 3 are editable value rows and the rest are layout-only rows. TYPE_COUNT must stay
     * above the largest code for getViewTypeCount to be valid.
     */
    companion object {
        const val TYPE_STRING = 0
        const val TYPE_NUMBER = 1
        const val TYPE_DATE = 2
        const val TYPE_BOOLEAN = 3
        const val TYPE_SEPARATOR = 4
        const val TYPE_ABOUT = 5
        const val TYPE_NEW_FRAGMENT = 6
        const val TYPE_DEPERSONALIZE = 7
        const val TYPE_NEW_USER_ITEM = 8
        const val TYPE_NEW_DEVICE_ITEM = 9

        const val TYPE_COUNT = 10
    }
}
