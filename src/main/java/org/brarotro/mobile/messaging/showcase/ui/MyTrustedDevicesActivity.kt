/*
 * Shows the signed-in user's current installation in a header and their other installations in a
 * list, and lets the user make an installation primary or log one out. On creation it fetches user
 * data on an IO thread, stores the returned installations and hands them to
 * refreshInstallationList. That method matches the current device by push registration id, fills
 * the header, and loads the remaining installations into the adapter. The set-primary and logout
 * calls each return a new installation list that goes through the same refresh path, and every
 * subscription is kept in a Disposable field so onDestroy can dispose it.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.brarotro.mobile.messaging.Installation
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.util.ProgressDialogAware
import org.brarotro.mobile.messaging.showcase.util.ToastAware
import org.brarotro.mobile.messaging.showcase.util.fetchUserDataAsync
import org.brarotro.mobile.messaging.showcase.util.logoutAsync
import org.brarotro.mobile.messaging.showcase.util.setAsPrimaryAsync

class MyTrustedDevicesActivity : BaseActivity(), ToastAware {

    private lateinit var tvMyDevice: TextView
    private lateinit var tvDeviceOsData: TextView
    private lateinit var ivPrimary: ImageView
    private lateinit var lvInstallations: ListView
    private lateinit var btnSetAsPrimary: ImageButton
    private lateinit var adapter: InstallationsAdapter
    private lateinit var mobileMessaging: MobileMessaging
    private lateinit var toolbar: Toolbar

    /**
     * Stays null until the first refresh, and the primary-click handler does nothing while it is
     * null.
     */
    private var myInstallation: Installation? = null
    private var fetchUserDataDisposable: Disposable? = null
    private var logoutInstallationDisposable: Disposable? = null
    private var setPrimaryDisposable: Disposable? = null
    /**
     * Replaced as a whole by every successful fetch, logout or set-primary call; the adapter is
     * refilled from it and is never changed in place.
     */
    private var installations: List<Installation> = ArrayList()
    /**
     * One helper is shared by the logout and set-primary flows, each of which shows it before its
     * call and hides it in both callbacks.
     */
    private val progressDialog: ProgressDialogAware = ProgressDialogAware()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_trusted_devices)

        // Must be assigned before fetchInstallations, because the refresh reads the SDK's own
        // installation to pick out this device.
        mobileMessaging = MobileMessaging.getInstance(this)

        initViews()
        // Runs after initViews because its main-thread callback writes to the lateinit views and
        // the adapter.
        fetchInstallations()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops callbacks that are still pending from touching views or showing dialogs
        // on a destroyed activity.
        fetchUserDataDisposable?.dispose()
        logoutInstallationDisposable?.dispose()
        setPrimaryDisposable?.dispose()
    }

    private fun fetchInstallations() {
        // Each call overwrites the stored disposable, so a retry from the error dialog replaces
        // the earlier subscription. Work runs on the IO scheduler and results come back on the
        // main thread, where view updates are allowed.
        fetchUserDataDisposable = mobileMessaging.fetchUserDataAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { user ->
                            installations = user.installations
                            refreshInstallationList()
                        },
                        {
                            // Any failure opens a dialog rather than showing a partial list.
                            showFetchErrorDialog()
                        })
    }

    private fun showFetchErrorDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.error_fetching_user_data)
                .setPositiveButton(R.string.retry) { _, _ -> // retry fetching
                    fetchInstallations()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> // dismiss current screen on cancel
                    onBackPressed()
                }
                .show()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        setUpToolbar(toolbar, getString(R.string.screen_title_trusted_devices), true)

        tvMyDevice = findViewById(R.id.tv_device_name)
        tvDeviceOsData = findViewById(R.id.tv_device_os_data)
        ivPrimary = findViewById(R.id.iv_is_primary)
        btnSetAsPrimary = findViewById(R.id.btn_primary)

        // The safe cast means that if the included view is not a LinearLayout, its section title
        // is simply left unset.
        val currentDevice = findViewById<View>(R.id.current_device) as? LinearLayout
        val currentDeviceTextField: TextView? = currentDevice?.findViewById(R.id.field_title)
        currentDeviceTextField?.text = getString(R.string.current_device)

        val otherDevices = findViewById<View>(R.id.other_devices) as? LinearLayout
        val otherVerifiedDevicesField: TextView? = otherDevices?.findViewById(R.id.field_title)
        otherVerifiedDevicesField?.text = getString(R.string.other_trusted_devices)

        lvInstallations = findViewById(R.id.lv_other_devices)
        adapter = InstallationsAdapter(this, R.layout.list_item_trusted_device, installations)
        lvInstallations.adapter = adapter
        val footerView = LayoutInflater.from(this).inflate(R.layout.list_item_trusted_device_footer, null)
        lvInstallations.addFooterView(footerView)
    }

    /**
     * Climbs two parents, from the button to its LinearLayout and then to the RelativeLayout row,
     * to find the row's list position. getPositionForView returns -1 for a view that is not inside
     * the ListView, such as the header button for the current device.
     */
    fun onPrimaryInstallationClick(view: View) {
        val linearLayout = view.parent as LinearLayout
        val relativeLayout = linearLayout.parent as RelativeLayout
        val position = lvInstallations.getPositionForView(relativeLayout)

        myInstallation?.let {
            // views outside the list fall back to this device's installation
            val installation = if (position != -1) adapter.getItem(position) ?: it else it
            showSetAsPrimaryDialog(installation)
        }
    }

    fun onRemoveInstallationClick(view: View) {
        val linearLayout = view.parent as LinearLayout
        val relativeLayout = linearLayout.parent as RelativeLayout
        val position = lvInstallations.getPositionForView(relativeLayout)

        // Unlike the primary click, there is no fallback here: if the adapter has no item at the
        // position, no dialog opens.
        adapter.getItem(position)?.let { showLogoutDialog(it) }
    }

    private fun showSetAsPrimaryDialog(installation: Installation) {
        val deviceName = getDeviceLabel(installation)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_title_set_as_primary, deviceName))
            .setMessage(R.string.dialog_message_set_as_primary)
            .setPositiveButton(R.string.dialog_confirm_action) { dialog, _ ->
                dialog.dismiss()
                setAsPrimary(installation)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Uses the device name when one is set and falls back to the model otherwise.
     */
    private fun getDeviceLabel(installation: Installation) = installation.deviceName ?: installation.deviceModel

    private fun showLogoutDialog(installation: Installation) {
        val deviceName = getDeviceLabel(installation)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_title_logout, deviceName))
            .setMessage(R.string.dialog_message_logout)
            .setPositiveButton(R.string.dialog_remove_action) { dialog, _ ->
                dialog.dismiss()
                logoutInstallation(installation)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun refreshInstallationList() {
        // Matching ignores case, so the ids "AbC1" and "abc1" count as the same device. If no
        // fetched installation matches, the SDK's local installation object is used instead.
        myInstallation = installations.firstOrNull {
            it.pushRegistrationId.equals(mobileMessaging.installation.pushRegistrationId, ignoreCase = true)
        } ?: mobileMessaging.installation

        myInstallation?.let {
            tvMyDevice.text = getDeviceLabel(it)
            val osVersion = "${it.os} ${it.osVersion}"
            tvDeviceOsData.text = osVersion

            // The primary state is read from the SDK's installation, not from the matched list
            // entry, so the two can differ. Only one of the button or the primary icon is ever
            // visible.
            if (mobileMessaging.installation.isPrimaryDevice == true) {
                btnSetAsPrimary.visibility = View.GONE
                ivPrimary.visibility = View.VISIBLE
            } else {
                btnSetAsPrimary.visibility = View.VISIBLE
                ivPrimary.visibility = View.GONE
            }

            // Uses the same case-insensitive comparison, so the current device appears only in the
            // header and never in the list.
            val installationsToDisplay = installations.filterNot {
                it.pushRegistrationId.equals(mobileMessaging.installation.pushRegistrationId, ignoreCase = true)
            }

            // Clearing before adding stops entries from the previous result from piling up, and
            // notify redraws the rows.
            adapter.clear()
            adapter.addAll(installationsToDisplay)
            adapter.notifyDataSetChanged()
        }
    }

    private fun logoutInstallation(installation: Installation) {
        progressDialog.showProgressDialog(this, getString(R.string.removing))
        val pushRegistrationId = installation.pushRegistrationId
        logoutInstallationDisposable = mobileMessaging.logoutAsync(pushRegistrationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { installationList ->
                            progressDialog.hideProgressDialog()
                            // Success returns the updated list, which replaces the stored one, so
                            // the removed installation disappears after the refresh.
                            installations = installationList
                            refreshInstallationList()
                        },
                        { exception ->
                            progressDialog.hideProgressDialog()
                            // On failure the stored list is left unchanged and only a toast with
                            // the exception message is shown.
                            showToast(this, String.format(getString(R.string.toast_error), exception.message))
                        })
    }

    private fun setAsPrimary(installation: Installation) {
        progressDialog.showProgressDialog(this, getString(R.string.setting_as_primary))
        val pushRegistrationId = installation.pushRegistrationId
        setPrimaryDisposable = mobileMessaging.setAsPrimaryAsync(pushRegistrationId, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { installationList ->
                    progressDialog.hideProgressDialog()
                    // The server's returned list drives the new header icon and row states through
                    // the same refresh used after a fetch.
                    installations = installationList
                    refreshInstallationList()
                },
                { exception ->
                    progressDialog.hideProgressDialog()
                    showToast(this, String.format(getString(R.string.toast_error), exception.message))
                })
    }
}
