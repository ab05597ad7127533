/*
 * Collects an optional first name, last name and phone number on the intro screen, sends them to
 * MobileMessaging, and then opens InboxActivity. Tapping save shows a progress dialog and calls
 * saveUserData, which builds the attributes and identity and picks either personalize or saveUser.
 * The shared listener hides the dialog and then either moves on or shows the error. Tapping skip
 * goes straight to the inbox. Everything depends on onCreate having set the fields and the launch
 * intent first.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.User
import org.brarotro.mobile.messaging.UserAttributes
import org.brarotro.mobile.messaging.UserIdentity
import org.brarotro.mobile.messaging.api.support.util.CollectionUtils
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError
import org.brarotro.mobile.messaging.mobileapi.Result
import org.brarotro.mobile.messaging.showcase.LinkDataInspector
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil
import org.brarotro.mobile.messaging.util.StringUtils

class IntroActivity : BaseActivity() {
    /**
     * Captured in onCreate so that proceedToInbox can read the app code and name from it, which
     * its !! relies on.
     */
    private var launchIntent: Intent? = null
    private var firstNameField: EditText? = null
    private var lastNameField: EditText? = null
    private var phoneNumberField: EditText? = null
    private var linkDataInspector: LinkDataInspector? = null

    /**
     * A fresh listener is built for each save. It always hides the dialog opened by
     * onSaveButtonClick before looking at the outcome, so the progress never outlives the reply.
     */
    private fun saveUserResultListener(): MobileMessaging.ResultListener<User> {
        return object : MobileMessaging.ResultListener<User>() {
            override fun onResult(result: Result<User, MobileMessagingError>) {
                hideProgressDialog()
                if (result.isSuccess) {
                    proceedToInbox()
                } else {
                    // On failure the activity stays open, so the user can edit the fields and save
                    // again.
                    Toast.makeText(this@IntroActivity, result.error!!.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        launchIntent = intent

        firstNameField = findViewById(R.id.et_first_name)
        lastNameField = findViewById(R.id.et_last_name)
        phoneNumberField = findViewById(R.id.et_phone_number)
        linkDataInspector = LinkDataInspector()
    }

    fun onSkipButtonClick(view: View){
        proceedToInbox()
    }

    fun onSaveButtonClick(view: View){
        val progressDialogMessage = getString(R.string.dialog_save_user_data)
        showProgressDialog(progressDialogMessage)
        saveUserData()
    }

    /**
     * Blank fields are left unset rather than sent as empty text. For example, a first name of "
     * " with phone "123" yields only a phone identity.
     */
    private fun saveUserData(){
        val attributes = UserAttributes()
        val identity = UserIdentity()

        if (StringUtils.isNotBlank(firstNameField!!.text.toString())) {
            attributes.firstName = firstNameField!!.text.toString()
        }
        if (StringUtils.isNotBlank(lastNameField!!.text.toString())) {
            attributes.lastName = lastNameField!!.text.toString()
        }
        if (StringUtils.isNotBlank(phoneNumberField!!.text.toString())) {
            identity.phones = CollectionUtils.setOf(phoneNumberField!!.text.toString())
        }
        // When the identity has a phone, the save goes through personalize. Name-only input is
        // saved with saveUser instead.
        if (identity.hasDataToReport()) {
            MobileMessaging.getInstance(this).personalize(identity, attributes, false, saveUserResultListener())
        } else {
            MobileMessaging.getInstance(this).saveUser(User(identity, attributes), saveUserResultListener())
        }
    }

    private fun proceedToInbox() {
        // The first-run flag is set to false whichever button led here.
        PreferenceUtil.setFirstRun(this, false)
        val intent = Intent(this@IntroActivity, InboxActivity::class.java)
        intent.putExtra(LinkDataInspector.PARAMETER_APP_CODE, linkDataInspector!!.getApplicationCode(launchIntent!!))
        intent.putExtra(LinkDataInspector.PARAMETER_APP_NAME, linkDataInspector!!.getApplicationName(launchIntent!!))
        intent.putExtra(LinkDataInspector.PARAMETER_INTRO_WAS_SHOWN, true)
        // finish() takes this screen off the back stack, so Back from the inbox does not return to
        // the intro.
        startActivity(intent)
        finish()
    }
}
