/*
 * Signs in by asking MobileApiProvider to create or get a demo application for the typed username
 * and password, then opens InboxActivity with the returned app code and name. The request runs on
 * the io scheduler and delivers on the main thread, and it is retried after errors. The disposable
 * is kept so that onDestroy can cut off callbacks. Sign-up opens an external browser at a
 * configured address.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.brarotro.mobile.messaging.showcase.LinkDataInspector
import org.brarotro.mobile.messaging.showcase.R
import org.brarotro.mobile.messaging.showcase.api.MobileApiProvider

class LoginActivity : BaseActivity() {

    private lateinit var editTextUser: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var progressDialog: ProgressDialog

    private lateinit var mobileApiProvider: MobileApiProvider

    /**
     * Holds the subscription from the latest login tap. onDestroy disposes it so its callbacks
     * stop once the activity is gone.
     */
    private var createOrGetDemoAppDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        editTextUser = findViewById<EditText>(R.id.editTextUsername)
        editTextPassword = findViewById<EditText>(R.id.editTextPassword)
        progressDialog = ProgressDialog(this)
        progressDialog.setTitle(R.string.progress_loading)
        mobileApiProvider = MobileApiProvider(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        createOrGetDemoAppDisposable?.dispose()
    }

    fun onLoginButtonClick(view: View) {
        val progressDialogMessage = getString(R.string.dialog_login)
        showProgressDialog(progressDialogMessage)
        // retry(3) resubscribes up to three more times after an error. A login that keeps failing
        // therefore makes four attempts before the error callback runs.
        createOrGetDemoAppDisposable = mobileApiProvider.createOrGetDemoApplication(editTextUser.text.toString(), editTextPassword.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe(
                { response ->
                    hideProgressDialog()
                    // Only a non-null response leads on to the inbox. Otherwise the dialog is
                    // simply hidden.
                    if (response != null) {
                        runOnUiThread {
                            Toast.makeText(this, getString(R.string.toast_app_code) + " " + response.appCode, Toast.LENGTH_SHORT).show()
                        }
                        // Tags crash reports with the typed username.
                        Crashlytics.setUserIdentifier(editTextUser.text.toString())

                        val intent = Intent(this, InboxActivity::class.java)
                        // The intent carries the app code and name but no intro-shown flag, unlike
                        // the one built in IntroActivity.
                        intent.putExtra(LinkDataInspector.PARAMETER_APP_CODE, response.appCode)
                        intent.putExtra(LinkDataInspector.PARAMETER_APP_NAME, response.name)
                        startActivity(intent)
                        finish()
                    }
                },
                { throwable->
                    hideProgressDialog()
                    // The toast includes the throwable's message. The invalid-credentials toast is
                    // only the fallback for a null throwable.
                    runOnUiThread {
                        throwable?.let {
                            Toast.makeText(this, getString(R.string.toast_cannot_create_app) + ": " + throwable.message, Toast.LENGTH_LONG).show()
                        } ?: Toast.makeText(this, R.string.toast_invalid_credentials, Toast.LENGTH_SHORT).show()
                    }
                }
        )
    }

    fun onSignUpClick(view: View) {
        // ActivityNotFoundException is thrown when no app handles the VIEW intent. It is caught so
        // the user gets a toast instead of a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.signup_address))))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this@LoginActivity, R.string.toast_no_browser, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
}
