/*
 * Shows one push message on a detail screen and lets the user share it as text. onCreate reads the
 * message from the intent extras, marks it seen, and fills the views in order: ID, delivery-report
 * status, timestamps, body, optional web-view link, silent type, custom payload, content image and
 * geofence areas. The `message` field is shared by every helper and dereferenced with `!!`, so
 * those helpers depend on onCreate having found a message. Sections that apply to the message are
 * switched to VISIBLE here. Marking the message seen also sets the activity result to the message
 * ID.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar

import java.text.DateFormat
import java.util.Locale

import org.brarotro.mobile.messaging.Message
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.MobileMessagingProperty
import org.brarotro.mobile.messaging.api.support.http.serialization.JsonSerializer
import org.brarotro.mobile.messaging.dal.bundle.MessageBundleMapper
import org.brarotro.mobile.messaging.geo.mapper.GeoDataMapper
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.util.ApplicationInfo
import org.brarotro.mobile.messaging.showcase.util.MessageUtil
import org.brarotro.mobile.messaging.util.PreferenceHelper
import org.brarotro.mobile.messaging.util.StringUtils
import org.brarotro.mobile.messaging.view.WebViewActivity

/**
 * Inherits setUpToolbar from BaseActivity; every other method assumes `message` was set by
 * onCreate.
 */
class MessageDetailActivity : BaseActivity() {
    /**
     * Stays null when the intent carries no usable bundle, and onCreate then returns before
     * filling any view.
     */
    private var message: Message? = null
    /**
     * Kept as a field so the geofence click handler can reach a root view for its Snackbar.
     */
    private var tvMessageId: TextView? = null
    private val messageUtil: MessageUtil = MessageUtil()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)

        // The caller must put the message bundle under MESSAGE_BUNDLE_EXTRA_KEY;
        // Message.createFrom builds the message from that bundle.
        val bundle = intent.getBundleExtra(MESSAGE_BUNDLE_EXTRA_KEY)
        message = Message.createFrom(bundle)
        if (message == null) {
            Log.e(TAG, "No message provided with intent")
            return
        }

        // Runs before the timestamps are formatted, so a first opening stamps and saves
        // seenTimestamp before it is displayed.
        markMessageSeen()

        setUpToolbar(findViewById(R.id.toolbar) as Toolbar, getString(R.string.screen_title_message_detail), true)

        tvMessageId = findViewById(R.id.tv_message_id_content) as TextView
        val messageId = message!!.messageId
        tvMessageId!!.setText(messageId)

        val tvDeliveryReportStatusContent = findViewById(R.id.tv_delivery_report_status_content) as TextView
        // Green "sent" or red "not sent", decided by isReported from the stored list of unreported
        // IDs.
        if (isReported(messageId)) {
            tvDeliveryReportStatusContent.setText(R.string.delivery_report_sent)
            tvDeliveryReportStatusContent.setTextColor(Color.GREEN)
        } else {
            tvDeliveryReportStatusContent.setText(R.string.delivery_report_not_sent)
            tvDeliveryReportStatusContent.setTextColor(Color.RED)
        }

        val tvReceivedTimestampContent = findViewById(R.id.tv_received_timestamp_content) as TextView
        val tvSeenTimestampContent = findViewById(R.id.tv_seen_timestamp_content) as TextView
        val tvSentTimestampContent = findViewById(R.id.tv_sent_timestamp_content) as TextView
        // markMessageSeen has already stamped a zero timestamp; this fallback only changes the
        // in-memory copy and saves nothing.
        if (message!!.seenTimestamp == 0L) {
            message!!.seenTimestamp = System.currentTimeMillis()
        }

        val timeFormat = DateFormat.SHORT
        val dateFormat = DateFormat.MEDIUM
        // Medium date with short time in the device locale; each timestamp is a millisecond Long,
        // which DateFormat formats as a Number.
        val formatter = DateFormat.getDateTimeInstance(dateFormat, timeFormat, Locale.getDefault())
        tvSeenTimestampContent.text = formatter.format(message!!.seenTimestamp)
        tvReceivedTimestampContent.text = formatter.format(message!!.receivedTimestamp)
        tvSentTimestampContent.text = formatter.format(message!!.sentTimestamp)

        val tvTextContent = findViewById(R.id.tv_text_content) as TextView
        tvTextContent.text = message!!.body

        // The header and link are shown only for a non-blank URL; otherwise this code leaves both
        // views as the layout defines them.
        if (StringUtils.isNotBlank(message!!.webViewUrl)) {
            val tvWebViewUrlHeader = findViewById(R.id.tv_web_view_url_header) as TextView
            tvWebViewUrlHeader.visibility = View.VISIBLE

            val tvWebViewUrlContent = findViewById(R.id.tv_web_view_url_content) as TextView
            tvWebViewUrlContent.visibility = View.VISIBLE
            tvWebViewUrlContent.text = message!!.webViewUrl
            tvWebViewUrlContent.movementMethod = ScrollingMovementMethod()
            // A tap opens WebViewActivity with the URL under the "ib_webview_url" extra, adding
            // NEW_TASK and CLEAR_TOP flags.
            tvWebViewUrlContent.setOnClickListener {
                val intent = Intent(this@MessageDetailActivity, WebViewActivity::class.java)
                intent.putExtra("ib_webview_url", message!!.webViewUrl)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

        // The silent-type row appears only for silent messages and never in the onboarding
        // application.
        if (!ApplicationInfo.isOnboardingApplication(this) && message!!.isSilent) {
            val tvTypeHeader = findViewById(R.id.tv_type_header) as TextView
            tvTypeHeader.visibility = View.VISIBLE
            val tvTypeContent = findViewById(R.id.tv_type_content) as TextView
            tvTypeContent.setText(R.string.message_type_silent)
            tvTypeContent.visibility = View.VISIBLE
        }

        val customPayload = message!!.customPayload
        // The payload section becomes visible only when the adapter reports at least one row for
        // this payload.
        val adapter = CustomPayloadAdapter(this, customPayload)
        val lvCustomPayload = findViewById(R.id.lv_custom_payload) as ListView
        lvCustomPayload.adapter = adapter
        if (lvCustomPayload.adapter.count > 0) {
            val tvCustomPayloadHeader = findViewById(R.id.tv_custom_payload_header) as TextView
            tvCustomPayloadHeader.visibility = View.VISIBLE
            lvCustomPayload.visibility = View.VISIBLE
            val dividerCustomPayload = findViewById(R.id.divider_custom_payload) as View
            dividerCustomPayload.visibility = View.VISIBLE
        }

        // Content URL comes from the message itself, or else from the "content" key of the custom payload
        var contentUrl: String? = null
        // The message's own contentUrl wins. The payload value goes through toString, so a numeric
        // content value of 5 becomes the URL "5".
        if (message!!.contentUrl != null) {
            contentUrl = message!!.contentUrl
        } else if (customPayload?.opt("content") != null) {
            contentUrl = customPayload.opt("content").toString()
        }

        if (contentUrl != null) {
            val dividerContent = findViewById(R.id.divider_content) as View
            val tvContentHeader = findViewById(R.id.tv_content_header) as TextView
            dividerContent.visibility = View.VISIBLE
            tvContentHeader.visibility = View.VISIBLE

            val ivContent = findViewById(R.id.iv_content) as ImageView
            val pbContent = findViewById(R.id.pb_content) as ProgressBar
            val tvContentError = findViewById(R.id.tv_content_error) as TextView
            // The spinner stays until one listener callback hides it. Either error text or the
            // image is then shown, and returning false leaves Glide's default handling of the
            // target in place.
            pbContent.visibility = View.VISIBLE
            Glide.with(this).load(contentUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(object : RequestListener<String, GlideDrawable> {
                        override fun onException(e: Exception?, model: String, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                            tvContentError.visibility = View.VISIBLE
                            pbContent.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(resource: GlideDrawable, model: String, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                            ivContent.visibility = View.VISIBLE
                            pbContent.visibility = View.GONE
                            return false
                        }
                    })
                    .centerCrop()
                    .into(ivContent)

        }

        // The geofence section is built only for geo messages, as judged by MessageUtil.
        if (messageUtil.isGeoMessage(message!!)) {
            showGeofences()
        }
    }

    private fun showGeofences() {
        // Geo data is parsed from the message's internal data; nothing is shown when it is null or
        // has no areas.
        val geo = GeoDataMapper.geoFromInternalData(message!!.internalData)
        if (geo != null && geo.areasList != null && !geo.areasList.isEmpty()) {

            val geofences = ArrayList<String>()
            for (geofence in geo.areasList) {
                // A title of "Office" with radius 200 gives the label "Office (200m)"; null fields
                // print as "null".
                geofences.add("${geofence.title} (${geofence.radius}m)")
            }
            val geofenceAdapter = ArrayAdapter(this,
                    R.layout.list_item_geofence,
                    R.id.tv_geofence_text,
                    geofences)

            val lvGeofences = findViewById(R.id.lv_geofences) as ListView
            lvGeofences.adapter = geofenceAdapter

            if (lvGeofences.adapter.count > 0) {
                val dividerGeofences = findViewById(R.id.divider_geofences) as View
                dividerGeofences.visibility = View.VISIBLE
                val tvGeofencesHeader = findViewById(R.id.tv_geofences_header) as TextView
                tvGeofencesHeader.visibility = View.VISIBLE
                lvGeofences.visibility = View.VISIBLE

                // Rows were added in areasList order, so the clicked position indexes the same
                // area.
                lvGeofences.setOnItemClickListener { _, _, position, _ ->
                    if (geo.areasList[position] == null) {
                        Snackbar.make(tvMessageId!!.rootView, R.string.snackbar_error_unable_to_display_area, Snackbar.LENGTH_SHORT).show()
                        val errorMessage = String.format("Area %s for message with messageId:%s is null.", position, message!!.messageId)
                        Crashlytics.log(errorMessage)
                        return@setOnItemClickListener
                    }
                    val msgArea = geo.areasList[position]
                    // The area travels to MapActivity as JSON.
                    val serializedArea = JsonSerializer().serialize(msgArea)
                    val intent = Intent(this@MessageDetailActivity, MapActivity::class.java)
                    intent.putExtra(MapActivity.EXTRA_GEOFENCE_AREA, serializedArea)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated share menu visible.
        menuInflater.inflate(R.menu.menu_message, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The toolbar home button behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (itemId == R.id.action_message_share) {
            shareMessage()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Renders the bundle as indented "key=value" lines, recursing into nested bundles
    private fun formatBundle(indent: String, bundle: Bundle): String {
        // For {a=1, b={c=2}} with indent "", the result is "{\n  a=1,\n  b=\n  {\n    c=2\n
        // }\n}". Key order follows keySet iteration, and null values print as "null".
        val result = StringBuilder()
        for (key in bundle.keySet()) {
            // The separator goes before every entry except the first, so no trailing comma is
            // written.
            if (result.length > 0) {
                result.append(",\n")
            }
            result.append(indent).append("  ").append(key).append("=")
            val property = bundle.get(key)
            if (property is Bundle) {
                result.append("\n").append(formatBundle(indent + "  ", property))
            } else {
                result.append(property)
            }
        }
        return indent + "{\n$result\n$indent}"
    }

    private fun shareMessage() {
        // The message is first mapped back to a Bundle so the shared text shows the same keys that
        // bundle holds.
        val messageBundle = StringBuilder()
                .append("IB PUSH MESSAGE:\n")
                .append(formatBundle("", MessageBundleMapper.messageToBundle(message!!)))
                .toString()

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, messageBundle)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_message_subject))
        intent.type = "text/plain"
        // Sends plain text through a chooser, so the user picks any app that accepts ACTION_SEND.
        startActivity(Intent.createChooser(intent, getString(R.string.share_using)))
    }

    /**
     * This does nothing once seenTimestamp is non-zero, so the seen report and save happen at most
     * once per message.
     */
    private fun markMessageSeen() {
        if (message!!.seenTimestamp != 0L) {
            return
        }

        val intent = Intent()
        // The result's data URI carries the message ID, so a caller started for result can tell
        // which message was seen.
        intent.data = Uri.parse(message!!.messageId)
        setResult(Activity.RESULT_OK, intent)
        MobileMessaging.getInstance(this).setMessagesSeen(message!!.messageId)
        // The timestamp is set before saving, so the stored copy keeps the seen time.
        message!!.seenTimestamp = System.currentTimeMillis()
        MobileMessaging.getInstance(this).messageStore.save(this, message)
    }

    // A message counts as reported once its ID is no longer among the stored unreported IDs
    private fun isReported(messageId: String?): Boolean {
        // A null ID counts as not reported, so it shows the red "not sent" status.
        if (messageId == null) {
            return false
        }
        val unreported = PreferenceHelper.findStringArray(this, MobileMessagingProperty.BRAROTRO_UNREPORTED_MESSAGE_IDS)
        // Any ID absent from the stored array counts as reported.
        return !unreported.contains(messageId)
    }

    companion object {
        private val TAG = MessageDetailActivity::class.java.simpleName
        /**
         * Public so callers can put the message bundle under this key when starting the activity.
         */
        const val MESSAGE_BUNDLE_EXTRA_KEY = "org.brarotro.mobile.messaging.showcase.MESSAGE_BUNDLE_EXTRA_KEY"
    }

}
