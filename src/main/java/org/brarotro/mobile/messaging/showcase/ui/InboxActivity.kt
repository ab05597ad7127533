package org.brarotro.mobile.messaging.showcase.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import org.brarotro.mobile.messaging.Event
import org.brarotro.mobile.messaging.Message
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.NotificationSettings
import org.brarotro.mobile.messaging.api.support.http.client.DefaultApiClient
import org.brarotro.mobile.messaging.chat.InAppChat
import org.brarotro.mobile.messaging.chat.core.InAppChatEvent
import org.brarotro.mobile.messaging.chat.view.InAppChatFragment
import org.brarotro.mobile.messaging.dal.bundle.MessageBundleMapper
import org.brarotro.mobile.messaging.geo.GeoEvent
import org.brarotro.mobile.messaging.geo.GeoMessage
import org.brarotro.mobile.messaging.geo.MobileGeo
import org.brarotro.mobile.messaging.interactive.InteractiveEvent
import org.brarotro.mobile.messaging.interactive.MobileInteractive
import org.brarotro.mobile.messaging.interactive.NotificationAction
import org.brarotro.mobile.messaging.interactive.predefined.PredefinedActionsProvider
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError
import org.brarotro.mobile.messaging.mobileapi.common.MAsyncTask
import org.brarotro.mobile.messaging.showcase.ApplicationProperty
import org.brarotro.mobile.messaging.showcase.LinkDataInspector
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.ResourceInspector
import org.brarotro.mobile.messaging.showcase.api.MobileApiProvider
import org.brarotro.mobile.messaging.showcase.util.ApplicationCodeUtil
import org.brarotro.mobile.messaging.showcase.util.ApplicationInfo
import org.brarotro.mobile.messaging.showcase.util.LogUtil
import org.brarotro.mobile.messaging.showcase.util.MessageUtil
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil
import org.brarotro.mobile.messaging.showcase.util.ProprietaryAppManagementDetector
import org.brarotro.mobile.messaging.showcase.util.ShareUtil
import org.brarotro.mobile.messaging.showcase.util.logoutAsync
import org.brarotro.mobile.messaging.storage.MessageStore
import org.brarotro.mobile.messaging.storage.SQLiteMessageStore
import org.brarotro.mobile.messaging.util.StringUtils

class InboxActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, InAppChatFragment.InAppChatActionBarProvider {

    private lateinit var messageStore: MessageStore
    private lateinit var proprietaryAppManagementDetector: ProprietaryAppManagementDetector

    private var initialized: Boolean = false
    /**
     * Stops receivers from being registered twice, or unregistered when they were never
     * registered.
     */
    private var receiversRegistered: Boolean = false

    private var messages: List<Message>? = null
    /**
     * Null until initializeApp gets past the first-run branch. Code that uses !! on it must run
     * only after that point.
     */
    private var unreadMessageIds: MutableSet<String>? = null
    private var unreadChatMessageIds: MutableSet<String>? = null

    private var inboxAdapter: InboxAdapter? = null

    private var drawerLayout: DrawerLayout? = null
    private var shareUtil: ShareUtil? = null
    private var resourceInspector: ResourceInspector? = null

    private var inboxBadge: TextView? = null
    private var chatBadge: TextView? = null

    private var handler: Handler? = null
    private var inForeground: Boolean = false

    private var signOutDisposable: Disposable? = null
    private lateinit var mobileApiProvider: MobileApiProvider

    private val logUtil: LogUtil = LogUtil()
    private val messageUtil: MessageUtil = MessageUtil()
    private val linkDataInspector: LinkDataInspector = LinkDataInspector()
    private val applicationCodeUtil: ApplicationCodeUtil = ApplicationCodeUtil()
    private var widgetInfoFetchDisposable: Disposable? = null

    private var navigationView: NavigationView? = null
    /**
     * Created once so every scheduled clear posts the same instance.
     */
    private var clearNotificationsRunnable: Runnable? = null

    private val geofenceAreaEnteredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val geoMessage = GeoMessage.createFrom(intent.extras)
            val geofenceAreaReachedNotification = geoMessage.geo
            val status = String.format(Locale.getDefault(), getString(R.string.toast_message_triggered_for_area),
                    geoMessage.body,
                    geofenceAreaReachedNotification.triggeringLatitude,
                    geofenceAreaReachedNotification.triggeringLongitude)
            showToast(status)
        }
    }

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = Message.createFrom(intent.extras)
            if (message.isChatMessage) {
                setChatMenuVisible(true)
                addUnreadChatMessage(message.messageId)
                return
            }
            // Clears notifications only for visible, non-silent messages that have a category, and
            // only while the screen is in the foreground.
            if (!message.isSilent && StringUtils.isNotBlank(message.category) && inForeground) {
                scheduleClearNotifications()
            }
        }
    }

    /**
     * The same Runnable is reused. Each call posts it again, so cancelAll can run several times,
     * which ends in the same state as running it once. If handler is not yet created, nothing is
     * posted.
     */
    private fun scheduleClearNotifications() {
        if (clearNotificationsRunnable == null) {
            clearNotificationsRunnable = Runnable { cancelNotifications() }
        }
        handler?.postDelayed(clearNotificationsRunnable!!, CLEAR_NOTIFICATIONS_DELAY_MILLIS.toLong())
    }

    private val errorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the exception extra is reported as an unknown communication
            // error.
            var exception: MobileMessagingError? = null
            if (intent.hasExtra("org.brarotro.mobile.messaging.exception")) {
                exception = intent.getSerializableExtra("org.brarotro.mobile.messaging.exception") as MobileMessagingError
            }
            if (exception == null) {
                showToast(getString(R.string.toast_unknown_comm_error))
                return
            }

            // these errors are not shown to the user
            val errorCode = exception.code
            // These codes are dropped silently. SERVER_ERROR with an API I/O or "0" code is
            // dropped only when it carries a non-empty message. Any other error is shown as a
            // toast.
            if (MO_ROUTE_NOT_ENABLED_ERROR_CODE == errorCode ||
                    "USER_MERGE_INTERRUPTED" == errorCode ||
                    "12" == errorCode ||
                    "24" == errorCode ||
                    exception.type == MobileMessagingError.Type.SERVER_ERROR && (DefaultApiClient.ErrorCode.API_IO_ERROR.value == errorCode || "0" == errorCode) && !TextUtils.isEmpty(exception.message)) {
                return
            }
            showToast(exception.message)
        }
    }

    private val chatConfigurationSyncedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setChatMenuVisible(true)
        }
    }

    override fun onStart() {
        super.onStart()
        Branch.sessionBuilder(this).withCallback(branchListener).withData(intent?.data).init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shareUtil = ShareUtil(this)
        resourceInspector = ResourceInspector(this)
        startWithApplicationCode(linkDataInspector.getBranchLink(intent))
    }

    private fun areNotificationsDisabled(): Boolean {
        // True when NOTIFICATIONS_DISABLED is set, false by default. In that case the SDK is built
        // without displaying notifications.
        return ApplicationProperty.NOTIFICATIONS_DISABLED.getBoolean(this, false)
    }

    /**
     * With no resolvable code and no link, this goes to login. With a link it returns and waits,
     * because branchListener calls back here once the link data arrives.
     */
    private fun startWithApplicationCode(branchLink: String?) {
        val applicationCode = resolveApplicationCode()
        if (applicationCode == null) {
            if (branchLink == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            return
        }
        initializeApp(applicationCode)
    }

    /**
     * Both onCreate and branchListener can call this, and a listener may call it more than once.
     * The initialized flag makes the setup run at most once per activity instance.
     */
    private fun initializeApp(applicationCode: String) {
        if (initialized) {
            return
        }
        initialized = true
        refreshChatMenu()
        if (!linkDataInspector.getIntroWasShown(intent)) {
            setUpMobileMessaging(applicationCode)
        }
        // Both builders in setUpMobileMessaging set SQLiteMessageStore. If the SDK has no store,
        // this line throws.
        messageStore = MobileMessaging.getInstance(this).messageStore!!
        setContentView(R.layout.activity_inbox)
        // On first run the screen never finishes setting up. It either goes to the intro now or
        // waits for REGISTRATION_CREATED. Either way it returns before handler, the adapter, the
        // badges and the unread sets are created, so they stay null.
        if (PreferenceUtil.isFirstRun(this)) {
            val sdk = MobileMessaging.getInstance(this)
            if (sdk.installation.pushRegistrationId != null) {
                proceedToIntroIfFirstRun(this)
            } else {
                // This receiver is registered outside registerReceivers, so receiversRegistered
                // stays false here. It unregisters itself in onReceive once the registration
                // exists, or in onDestroy.
                LocalBroadcastManager.getInstance(this)
                        .registerReceiver(registrationCreatedReceiver, IntentFilter(Event.REGISTRATION_CREATED.key))
                showProgressDialog(getString(R.string.dialog_login))
            }
            return
        }
        // Cancels all of this app's notifications, not only the tapped one, when the tapped
        // message has a category.
        if (intent != null && Event.NOTIFICATION_TAPPED.key == intent.action && intent.hasExtra("org.brarotro.mobile.messaging.message")) {
            val message = Message.createFrom(intent.getBundleExtra("org.brarotro.mobile.messaging.message"))
            if (message != null && StringUtils.isNotBlank(message.category)) {
                cancelNotifications()
            }
        }
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        setUpToolbar(findViewById<Toolbar>(R.id.toolbar), getString(R.string.screen_title_inbox), false)
        navigationView = findViewById<NavigationView>(R.id.nav_view)
        // Badges are the action views of the drawer items, and the cast requires them to be
        // TextViews.
        if (navigationView != null) {
            navigationView!!.setNavigationItemSelectedListener(this)
            val inbox = navigationView!!.menu.findItem(R.id.nav_inbox)
            inboxBadge = inbox.actionView as TextView
            val chat = navigationView!!.menu.findItem(R.id.nav_chat)
            chatBadge = chat.actionView as TextView
        }
        // Created on the main thread in onCreate, so posted work runs on the UI thread.
        handler = Handler()
        mobileApiProvider = MobileApiProvider(this)
        messages = messageStore.findAll(this)
        unreadMessageIds = HashSet(messages!!.size)
        unreadChatMessageIds = HashSet()
        inboxAdapter = InboxAdapter(this, messageStore)
        proprietaryAppManagementDetector = ProprietaryAppManagementDetector(this)
        val emptyView = findViewById<LinearLayout>(R.id.ll_empty_state)
        val listView = findViewById<ListView>(R.id.messagesListView)
        listView.adapter = inboxAdapter
        listView.setOnItemClickListener { adapterView, _, i, _ ->
            val message = adapterView.getItemAtPosition(i) as Message
            openMessageDetails(message)
        }
        listView.setEmptyView(emptyView)
        registerReceivers()
        loadUnreadMessageIds()
        logUtil.logUserAndSystemDataToCrashlytics(this)
        // Request code 1 is matched in onRequestPermissionsResult. Background location is asked
        // for only on Android Q and above. Returning here defers the dialogs and geofencing to
        // that callback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    } else {
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    }, 1)
            return
        }
        showPowerSaverDialogIfNeeded()
        showAutoStartDialogIfNeeded()
        MobileGeo.getInstance(this).activateGeofencing()
    }

    private fun proceedToIntroIfFirstRun(context: Context) {
        if (PreferenceUtil.isFirstRun(context)) {
            startActivity(Intent(context, IntroActivity::class.java))
            finish()
        }
    }

    /**
     * Rechecks first run because this may fire long after onCreate. It unregisters itself so it
     * acts only once.
     */
    private val registrationCreatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }
            hideProgressDialog()
            proceedToIntroIfFirstRun(context)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        }
    }

    private fun openMessageDetails(message: Message) {
        val mdIntent = Intent(this, MessageDetailActivity::class.java)
        mdIntent.putExtra(MessageDetailActivity.MESSAGE_BUNDLE_EXTRA_KEY, MessageBundleMapper.messageToBundle(message))
        startActivityForResult(mdIntent, REQUEST_ACTIVITY_MESSAGE)
    }

    /**
     * All pending handler work is dropped here, including delayed notification clearing, delayed
     * activity starts and list refreshes. Subscriptions are disposed before the activity is torn
     * down.
     */
    override fun onDestroy() {
        unregisterReceivers()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationCreatedReceiver)
        handler?.removeCallbacksAndMessages(null)
        signOutDisposable?.dispose()
        widgetInfoFetchDisposable?.dispose()
        super.onDestroy()
    }

    private fun eraseInbox() {
        messageStore.deleteAll(this)
        if (inboxAdapter != null) {
            inboxAdapter!!.notifyDataSetChanged()
            inboxBadge!!.text = ""
        }
        unreadMessageIds!!.clear()
        cancelNotifications()
    }

    /**
     * Reloads messages on a background thread and stamps every message whose seenTimestamp is 0 or
     * below with the current time. It reports those IDs to the SDK as seen and then saves them
     * locally. If nothing is unseen, no call is made.
     */
    private fun markAllSeen() {
        object : MAsyncTask<Void, Void>() {
            override fun before() {
                progressDialog = ProgressDialog.show(this@InboxActivity,
                        getString(R.string.progress_title_wait),
                        getString(R.string.progress_processing_messages), true)
            }

            override fun run(vararg voids: Void): Void? {
                val messagesToUpdate = ArrayList<Message>()
                val messageIdsToUpdate = ArrayList<String>()
                messages = messageStore.findAll(this@InboxActivity)
                for (message in ArrayList(messages!!)) {
                    if (message.seenTimestamp > 0) {
                        continue
                    }
                    message.seenTimestamp = System.currentTimeMillis()
                    messagesToUpdate.add(message)
                    messageIdsToUpdate.add(message.messageId)
                }
                if (messagesToUpdate.isEmpty()) {
                    return null
                }
                MobileMessaging.getInstance(this@InboxActivity).setMessagesSeen(*messageIdsToUpdate.toTypedArray())
                messageStore.save(this@InboxActivity, *messagesToUpdate.toTypedArray())
                return null
            }

            override fun after(aVoid: Void?) {
                unreadMessageIds!!.clear()
                updateInboxBadge()
                progressDialog.dismiss()
                hideProgressDialog()
            }

            /**
             * Assigned in before(), which runs ahead of after(), so it is initialized by the time
             * it is dismissed.
             */
            lateinit var progressDialog: ProgressDialog
        }.execute()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later lookups of intent, such as resolveApplicationCode and branchListener's putExtra,
        // must see this new intent.
        this.intent = intent
        Branch.sessionBuilder(this).withCallback(branchListener).reInit()
        if (intent.getBooleanExtra(EXTRA_REINIT_NOTIFICATION_SETTINGS, false)) {
            reinitNotificationSettings()
        }
        if (intent.hasExtra("org.brarotro.mobile.messaging.message") && Event.NOTIFICATION_TAPPED.key == intent.action) {
            val message = Message.createFrom(intent.getBundleExtra("org.brarotro.mobile.messaging.message"))
            // A tapped message without a category opens its details directly. One with a category
            // only schedules clearing of notifications.
            if (StringUtils.isBlank(message.category)) {
                val mdIntent = Intent(this, MessageDetailActivity::class.java)
                mdIntent.putExtra(MessageDetailActivity.MESSAGE_BUNDLE_EXTRA_KEY, intent.getBundleExtra("org.brarotro.mobile.messaging.message"))
                startActivityForResult(mdIntent, REQUEST_ACTIVITY_MESSAGE)
            } else if (StringUtils.isNotBlank(message.category)) {
                scheduleClearNotifications()
            }
        }
    }

    /**
     * Each resume removes all of this app's notifications, because the inbox is now visible.
     */
    override fun onResume() {
        super.onResume()
        updateInboxBadge()
        cancelNotifications()
        refreshChatMenu()
        inForeground = true
        // Item 0 is treated as the inbox entry and is re-checked on every resume.
        navigationView?.menu?.getItem(0)?.isChecked = true
    }

    override fun onPause() {
        super.onPause()
        inForeground = false
        hideProgressDialog()
    }

    private fun refreshChatMenu() {
        setChatMenuVisible(PreferenceUtil.isChatAvailable(this))
    }

    private fun setChatMenuVisible(visible: Boolean) {
        navigationView?.menu?.findItem(R.id.nav_chat)?.isVisible = visible
    }

    /**
     * The flag is set even when the detector decides not to show anything, so the check runs only
     * once per install.
     */
    private fun showPowerSaverDialogIfNeeded() {
        if (ApplicationProperty.POWER_SAVER_DIALOG_SHOWN.getBoolean(this, false)) {
            return
        }
        proprietaryAppManagementDetector.showDialogForPowerSaverIfNeeded()
        ApplicationProperty.POWER_SAVER_DIALOG_SHOWN.putBoolean(this, true)
    }

    /**
     * Like the power saver check, this runs at most once, whether or not a dialog appears.
     */
    private fun showAutoStartDialogIfNeeded() {
        if (ApplicationProperty.AUTO_START_DIALOG_SHOWN.getBoolean(this, false)) {
            return
        }
        proprietaryAppManagementDetector.showDialogForAutoStartIfNeeded()
        ApplicationProperty.AUTO_START_DIALOG_SHOWN.putBoolean(this, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // MessageDetailActivity returns the message ID as the result data URI string.
        if (REQUEST_ACTIVITY_MESSAGE == requestCode && Activity.RESULT_OK == resultCode && data != null && data.data != null) {
            val messageId = data.data!!.toString()
            markMessageRead(messageId)
        }
    }

    private fun cancelNotifications() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    private fun registerReceivers() {
        if (!receiversRegistered) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.registerReceiver(errorReceiver, IntentFilter(Event.API_COMMUNICATION_ERROR.key))
            localBroadcastManager.registerReceiver(messageReceiver, IntentFilter(Event.MESSAGE_RECEIVED.key))
            localBroadcastManager.registerReceiver(geofenceAreaEnteredReceiver, IntentFilter(GeoEvent.GEOFENCE_AREA_ENTERED.key))
            localBroadcastManager.registerReceiver(actionTappedMessageReceiver, IntentFilter(InteractiveEvent.NOTIFICATION_ACTION_TAPPED.key))
            localBroadcastManager.registerReceiver(chatConfigurationSyncedReceiver, IntentFilter(InAppChatEvent.CHAT_CONFIGURATION_SYNCED.key))
            receiversRegistered = true
        }
    }

    private fun unregisterReceivers() {
        if (receiversRegistered) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(errorReceiver)
            localBroadcastManager.unregisterReceiver(messageReceiver)
            localBroadcastManager.unregisterReceiver(geofenceAreaEnteredReceiver)
            localBroadcastManager.unregisterReceiver(actionTappedMessageReceiver)
            localBroadcastManager.unregisterReceiver(chatConfigurationSyncedReceiver)
            // LocalBroadcastManager ignores receivers it does not hold, so this call is harmless
            // if registrationCreatedReceiver already unregistered itself.
            localBroadcastManager.unregisterReceiver(registrationCreatedReceiver)
            receiversRegistered = false
        }
    }

    private fun saveApplicationInfo(appCode: String?, appName: String?) {
        ApplicationProperty.APP_CODE.putString(this, appCode)
        ApplicationProperty.APP_NAME.putString(this, appName)
    }

    /**
     * Priority is the code from the intent link, then the code in resources, then the stored
     * value. Either of the first two overwrites the stored code and name. Returns null if no code
     * was ever saved.
     */
    private fun resolveApplicationCode(): String? {
        if (linkDataInspector.hasApplicationCode(intent)) {
            val appCode = linkDataInspector.getApplicationCode(intent)
            saveApplicationInfo(appCode, linkDataInspector.getApplicationName(intent))
        } else if (resourceInspector!!.isApplicationCodeInResources()) {
            val appCode = resourceInspector!!.getApplicationCodeFromResources()
            saveApplicationInfo(appCode, resourceInspector!!.getApplicationNameFromResources())
        }
        return ApplicationProperty.APP_CODE.getString(this)
    }

    /**
     * Called from initializeApp and again when settings ask for reinitialization. Each call builds
     * the SDK, then sets the categories and activates chat again.
     */
    @Synchronized
    private fun setUpMobileMessaging(applicationCode: String) {
        if (areNotificationsDisabled()) {
            // notifications are disabled, so the SDK is built without displaying them
            MobileMessaging.Builder(application)
                    .withApplicationCode(applicationCode)
                    .withoutDisplayNotification()
                    .withMessageStore(SQLiteMessageStore::class.java)
                    .build()
        } else {
            MobileMessaging.Builder(application)
                    .withApplicationCode(applicationCode)
                    .withDisplayNotification(NotificationSettings.Builder(this)
                            .withDefaultIcon(R.drawable.ic_notification)
                            .withMultipleNotifications()
                            .build())
                    .withMessageStore(SQLiteMessageStore::class.java)
                    .build()
        }

        MobileInteractive.getInstance(this).setNotificationCategories(*ApplicationProperty.Notifications.NOTIFICATION_CATEGORIES)
        InAppChat.getInstance(this).activate()
    }

    private fun reinitNotificationSettings() {
        val applicationCode = resolveApplicationCode()
        if (applicationCode != null) {
            setUpMobileMessaging(applicationCode)
        }
    }

    /**
     * Every path ends in startWithApplicationCode(null), so a missing code with no link always
     * leads to LoginActivity. Because initializeApp runs only once, a link code that arrives after
     * initialization is saved but does not rebuild the SDK.
     */
    private val branchListener = Branch.BranchReferralInitListener { linkProperties, error ->
        if (error != null) {
            startWithApplicationCode(null)
            showBranchError(error)
            return@BranchReferralInitListener
        }
        if (linkProperties == null) {
            startWithApplicationCode(null)
            return@BranchReferralInitListener
        }
        Log.i("BRANCH SDK", linkProperties.toString())
        val linkAppCode = linkDataInspector.getApplicationCode(linkProperties)
        // A link code that differs from the stored one is written into this activity's intent as
        // "appCode" and "appName" before the code is resolved again from that intent.
        if (linkAppCode != null && linkAppCode != ApplicationProperty.APP_CODE.getString(this)) {
            intent.putExtra(LinkDataInspector.PARAMETER_APP_CODE, linkAppCode)
            intent.putExtra(LinkDataInspector.PARAMETER_APP_NAME, linkDataInspector.getApplicationName(linkProperties))
            startWithApplicationCode(null)
            return@BranchReferralInitListener
        }
        startWithApplicationCode(null)
    }

    private fun showBranchError(error: BranchError?) {
        if (ApplicationInfo.isOnboardingApplication(this) && error != null && BranchError.ERR_BRANCH_ALREADY_INITIALIZED != error.errorCode) {
            Log.e("BRANCH SDK", error.message)
            Toast.makeText(this, getString(R.string.toast_branch_init_error) + ": " + error.message, Toast.LENGTH_SHORT).show()
        }
    }

    @Synchronized
    private fun addUnreadChatMessage(id: String) {
        unreadChatMessageIds!!.add(id)
        updateChatBadge()
    }

    @Synchronized
    private fun markMessageRead(id: String) {
        unreadMessageIds!!.remove(id)
        updateInboxBadge()
    }

    /**
     * An empty string stands for a count of zero.
     */
    private fun updateChatBadge() {
        if (chatBadge == null) {
            return
        }
        val amount = unreadChatMessageIds!!.size
        if (amount > 0) {
            chatBadge!!.text = amount.toString()
        } else {
            chatBadge!!.text = ""
        }
    }

    /**
     * Runs from onResume before initialization has finished. The inboxBadge check keeps this safe
     * from the null set, because inboxBadge is assigned only on the same path that later creates
     * unreadMessageIds.
     */
    private fun updateInboxBadge() {
        if (inboxAdapter != null) {
            inboxAdapter!!.notifyDataSetChanged()
        }
        if (inboxBadge == null) {
            return
        }
        val amount = unreadMessageIds!!.size
        if (amount > 0) {
            inboxBadge!!.text = amount.toString()
        } else {
            inboxBadge!!.text = ""
        }
    }

    /**
     * Uses the same rule as markAllSeen: a seenTimestamp of 0 or below means unread. The badge is
     * refreshed in after() once the set is filled.
     */
    private fun loadUnreadMessageIds() {
        object : MAsyncTask<Void, Void>() {
            override fun run(vararg voids: Void): Void? {
                for (m in messages!!) {
                    if (m.seenTimestamp <= 0) {
                        unreadMessageIds!!.add(m.messageId)
                    }
                }
                return null
            }

            override fun after(unused: Void?) {
                updateInboxBadge()
            }
        }.execute()
    }

    /**
     * The dialogs are shown whether or not permission was granted. Geofencing needs only fine
     * location, so it starts even if background location is refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        showPowerSaverDialogIfNeeded()
        showAutoStartDialogIfNeeded()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && requestCode == 1) {
            MobileGeo.getInstance(this).activateGeofencing()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                drawerLayout!!.openDrawer(Gravity.START)
                true
            }
            R.id.action_mark_all_seen -> {
                markAllSeen()
                true
            }
            R.id.action_erase_inbox -> {
                eraseInbox()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only nav_inbox returns true. Other items return false, so the drawer does not keep them
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_inbox -> {
                drawerLayout!!.closeDrawers()
                return true
            }
            R.id.nav_feedback -> shareFeedbackInfo()
            R.id.nav_chat -> openChat()
            R.id.nav_user -> startActivityDelayed(Intent(this, UserActivity::class.java))
            R.id.nav_settings -> startActivityDelayed(Intent(this, SettingsActivity::class.java))
            R.id.nav_trusted_devices -> startActivityDelayed(Intent(this, MyTrustedDevicesActivity::class.java))
            R.id.nav_about -> startActivityDelayed(Intent(this, AboutActivity::class.java))
            R.id.nav_invite -> applicationCodeUtil.shareApplicationCode(this)
            R.id.nav_signout -> AlertDialog.Builder(this)
                    .setTitle(R.string.signout_title)
                    .setMessage(R.string.signout_message)
                    .setNegativeButton(R.string.signout_cancel, null)
                    .setPositiveButton(R.string.signout_sign_out) { _, _ -> signOut() }
                    .create()
                    .show()
            else -> {}
        }
        drawerLayout!!.closeDrawers()
        return false
    }

    /**
     * On success local data is wiped and the user goes back to login. On failure local data is
     * kept and only a toast is shown. The disposable is kept so onDestroy can dispose it.
     */
    private fun signOut() {
        showProgressDialog(getString(R.string.signing_out))
        signOutDisposable = MobileMessaging.getInstance(this)
                .logoutAsync()
                .subscribeOn(Schedulers.io())
                .andThen(createLogoutCompletable())
                .observeOn(AndroidSchedulers.mainThread())
                .hide()
                .subscribe(Action {
                    clearLocalData()
                    hideProgressDialog()
                }, Consumer<Throwable> {
                    hideProgressDialog()
                    showToast(getString(R.string.error_expire))
                })
    }

    /**
     * Without a push registration ID, Completable.complete() is used in place of an expire call.
     */
    private fun createLogoutCompletable(): CompletableSource {
        val sdk = MobileMessaging.getInstance(this)
        val currentPushRegistrationId = sdk.installation.pushRegistrationId
        if (currentPushRegistrationId != null) {
            return mobileApiProvider.expireRegistration(currentPushRegistrationId)
        }
        return Completable.complete()
    }

    /**
     * Clears every key in the default shared preferences, not only this screen's, then restarts at
     * login.
     */
    private fun clearLocalData() {
        MobileMessaging.getInstance(this).messageStore.deleteAll(this)
        MobileMessaging.getInstance(this).cleanup()
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .clear()
                .apply()

        startActivity(Intent(this, LoginActivity::class.java))

        finish()
    }

    private fun startActivityDelayed(intent: Intent) {
        handler!!.postDelayed({ startActivity(intent) }, MENU_ITEM_CLICK_START_DELAY_MILLIS.toLong())
    }

    private fun openChat() {
        handler!!.postDelayed({
            InAppChat.getInstance(this).showInAppChatFragment(supportFragmentManager, R.id.fragmentContainer);
        }, MENU_ITEM_CLICK_START_DELAY_MILLIS.toLong())
    }

    private fun shareFeedbackInfo() {
        object : MAsyncTask<Void, File>() {
            override fun before() {
                showProgressDialog(getString(R.string.preparing_info))
            }

            override fun run(vararg params: Void?): File {
                return shareUtil!!.createZippedApplicationInfoFile()
            }

            override fun after(file: File?) {
                hideProgressDialog()
                shareUtil!!.shareFeedback(file)
            }
        }.execute()
    }

    override fun getOriginalSupportActionBar(): ActionBar? {
        return supportActionBar
    }

    override fun onInAppChatBackPressed() {
        InAppChat.getInstance(this).hideInAppChatFragment(supportFragmentManager)
    }

    /**
     * The context is stored on every receive because the lazy set below needs it. That set is
     * computed on the first receive and then reused.
     */
    private val actionTappedMessageReceiver = object : BroadcastReceiver() {
        private lateinit var context: Context

        private val predefinedActionIds: Set<String> by lazy {
            PredefinedActionsProvider(context).predefinedCategories.map { category ->
                category.notificationActions.map { action -> action.id }
            }.flatten().toSet()
        }

        override fun onReceive(context: Context, intent: Intent) {
            this.context = context
            val action = NotificationAction.createFrom(intent.extras) ?: return
            val actionId = action.id

            // Predefined actions change message state elsewhere, so the list is refreshed 300 ms
            // later rather than at once.
            if (predefinedActionIds.contains(actionId)) {
                handler?.postDelayed({
                    inboxAdapter?.notifyDataSetChanged()
                }, 300)
            } else if (actionId == ApplicationProperty.Notifications.NOTIFICATION_ACTION_INVITE) {
                applicationCodeUtil.shareApplicationCode(this@InboxActivity)
            } else if (PredefinedActionsProvider.isOpenAction(action.id)) {
                val message = Message.createFrom(intent.extras) ?: return
                openMessageDetails(message)
            }
        }
    }

    companion object {
        private const val REQUEST_ACTIVITY_MESSAGE = 100
        private const val MENU_ITEM_CLICK_START_DELAY_MILLIS = 300
        /**
         * Delay before cancelling notifications after a categorized message arrives or is tapped.
         */
        const val CLEAR_NOTIFICATIONS_DELAY_MILLIS = 500
        const val MO_ROUTE_NOT_ENABLED_ERROR_CODE = "14"
        /**
         * Read in onNewIntent. When true, the SDK is set up again with the current notification
         * settings.
         */
        const val EXTRA_REINIT_NOTIFICATION_SETTINGS = "org.brarotro.mobile.messaging.showcase.reinit_notification_settings"
    }
}
