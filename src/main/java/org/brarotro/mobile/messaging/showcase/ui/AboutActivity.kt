/*
 * Shows a read-only information screen built from preferences, and lets the user copy single
 * values or share a zipped bundle of app information. The activity hosts
 * InformationPreferenceFragment, which renames the keys of encrypted properties through the app's
 * cryptor and then binds the version, registration and app values to preference summaries. Tapping
 * a preference either starts an SDK sync or copies the preference's title and summary to the
 * clipboard. The share menu item calls back into the activity, which builds the archive in an
 * AsyncTask while a progress dialog is shown.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.io.File
import org.brarotro.mobile.messaging.MobileMessagingCore
import org.brarotro.mobile.messaging.MobileMessagingProperty
import org.brarotro.mobile.messaging.showcase.ApplicationProperty
import org.brarotro.mobile.messaging.showcase.BuildConfig
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.util.FileUtil
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil
import org.brarotro.mobile.messaging.showcase.util.ShareUtil
import org.brarotro.mobile.messaging.util.SoftwareInformation

class AboutActivity : BaseActivity() {
    lateinit var shareUtil: ShareUtil
    lateinit var progressDialog: ProgressDialog

    private lateinit var fileUtil: FileUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setUpPreferenceToolbar(getString(R.string.screen_title_about), true)

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.content, InformationPreferenceFragment())
                .commit()

        // shareInformation uses fileUtil's neighbours shareUtil and progressDialog, so both must
        // be set before the share menu can call it.
        fileUtil = FileUtil(this)
        shareUtil = ShareUtil(this)
        progressDialog = ProgressDialog(this)
    }

    @SuppressWarnings("deprecation")
    class InformationPreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_information, rootKey)

            setHasOptionsMenu(true)

            // requireActivity below throws when no activity is attached, so in that case the
            // preferences keep their plain XML keys and get no bound summaries.
            if (activity == null) {
                return
            }

            // Encrypted properties are stored under encrypted keys
            val cryptor = ApplicationProperty.getCryptor(requireActivity())
            // Each ApplicationProperty marked isEncrypted whose preference exists in the XML has
            // its key replaced by the encrypted key. Properties with no matching preference are
            // skipped.
            ApplicationProperty.values().forEach {
                val preference = findPreference(it.key)
                if (it.isEncrypted && preference != null) {
                    preference.key = cryptor.encrypt(preference.key)
                }
            }

            // The SDK's own properties get the same renaming.
            MobileMessagingProperty.values().forEach {
                val preference = findPreference(it.key)
                if (it.isEncrypted && preference != null) {
                    preference.key = cryptor.encrypt(preference.key)
                }
            }

            // When encrypt returns null, the app version summary is not bound.
            cryptor.encrypt(BuildConfig.VERSION_NAME)?.let {
                // The key was renamed above, so the plain key no longer finds this preference and
                // the lookup has to go through findEncryptedPreference.
                val appVersionPreference = findEncryptedPreference(ApplicationProperty.APP_VERSION.key)
                PreferenceUtil.bindStringPreferenceSummaryToValue(appVersionPreference, it)
            }

            cryptor.encrypt(SoftwareInformation.getSDKVersion())?.let {
                val sdkVersionPreference = findEncryptedPreference(ApplicationProperty.SDK_VERSION.key)
                PreferenceUtil.bindStringPreferenceSummaryToValue(sdkVersionPreference, it)
            }

            // These three are bound without an explicit value, so PreferenceUtil decides what
            // appears in each summary.
            var preference = findEncryptedPreference(MobileMessagingProperty.BRAROTRO_REGISTRATION_ID.key)
            PreferenceUtil.bindStringPreferenceSummaryToValue(preference)

            preference = findEncryptedPreference(ApplicationProperty.APP_CODE.key)
            PreferenceUtil.bindStringPreferenceSummaryToValue(preference)

            preference = findEncryptedPreference(ApplicationProperty.APP_NAME.key)
            PreferenceUtil.bindStringPreferenceSummaryToValue(preference)
        }

        override fun onPreferenceTreeClick(preference: Preference?): Boolean {
            // The superclass result is returned unchanged, so the handling below never changes
            // whether the click counts as consumed.
            val retVal = super.onPreferenceTreeClick(preference)
            preference?.let {
                // The comparison uses the plain key. It therefore matches only if
                // CLOUD_TOKEN_REPORTED's preference kept that key, meaning it was not renamed as
                // encrypted. Otherwise the click falls through to the clipboard copy.
                if (it.key == MobileMessagingProperty.CLOUD_TOKEN_REPORTED.key) {
                    MobileMessagingCore.getInstance(it.context).sync()
                } else {
                    val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The title becomes the clip label and the summary becomes the copied text.
                    val clip = ClipData.newPlainText(it.title, it.summary)
                    clipboard.setPrimaryClip(clip)

                    Toast.makeText(activity, R.string.toast_clipboard, Toast.LENGTH_SHORT).show()
                }
            }

            return retVal
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            val id = item.itemId

            return when (id) {
                // The toolbar's up arrow behaves like the back button.
                android.R.id.home -> {
                    activity?.onBackPressed()
                    true
                }
                R.id.action_share_information ->{
                    shareAppInformation()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            super.onCreateOptionsMenu(menu, inflater)
            inflater.inflate(R.menu.menu_information, menu)
        }

        /**
         * The cast requires the fragment to be hosted by AboutActivity.
         */
        private fun shareAppInformation() {
            (activity as AboutActivity).shareInformation()
        }

        /**
         * Encrypts the plain key the same way onCreatePreferences renamed it, then looks up that
         * preference. Returns null when encrypt returns null or when no preference has that key.
         */
        private fun findEncryptedPreference(key: String): Preference? {
            val context = requireContext()
            val cryptor = ApplicationProperty.getCryptor(context)
            cryptor.encrypt(key)?.let {
                return findPreference(it)
            }
            return null
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread to show and dismiss the dialog, while
     * doInBackground builds the zipped info away from it. A null result closes the dialog without
     * sharing anything.
     */
    fun shareInformation() {
        object : AsyncTask<Void, Void, Pair<String, File>>() {
            override fun onPreExecute() {
                progressDialog.setMessage(getString(R.string.preparing_info))
                progressDialog.show()
            }

            override fun doInBackground(vararg params: Void?): Pair<String, File>? {
                return shareUtil.createZippedApplicationInfo()
            }

            override fun onPostExecute(appInfo: Pair<String, File>?) {
                super.onPostExecute(appInfo)
                // The dialog is dismissed before the null check, so it closes whether or not any
                // info was produced.
                progressDialog.dismiss()
                appInfo?.let{
                    shareUtil.shareAppInfo(it)
                }
            }
        }.execute()
    }
}
