/*
 * Gives screens shared toolbar setup, a reusable progress dialog and toast helpers. setUpToolbar
 * configures a toolbar that is already in the layout. setUpPreferenceToolbar inflates a toolbar
 * and inserts it at the top of the content's first LinearLayout, and falls back to the plain
 * action bar when the layout doesn't have that shape. Both clear the built-in title and write the
 * text into the tv_toolbar_title view. The progress dialog is created on first use and dismissed
 * whenever the activity pauses.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.app.ProgressDialog
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import org.brarotro.mobile.messaging.showcase.R

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Created on first use by showProgressDialog and reused afterwards.
     */
    private var progressDialog: ProgressDialog? = null

    protected fun setUpToolbar(toolbar: Toolbar?, title: String?, displayHomeAsUpEnabled: Boolean) {
        if (toolbar == null) {
            return
        }
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            // The built-in title is emptied so that only the custom title view shows text.
            setTitle("")
            title?.let {
                setToolbarTitle(title)
            }
            if (displayHomeAsUpEnabled) {
                setDisplayHomeAsUpEnabled(true)
                // With an up arrow, the existing navigation icon is tinted white. Otherwise the
                // white menu icon replaces it.
                toolbar.navigationIcon?.setColorFilter(ContextCompat.getColor(this@BaseActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_menu_white)
            }
        }
    }

    protected fun setUpPreferenceToolbar(title: String?, displayHomeAsUpEnabled: Boolean) {
        // Root frameLayout
        val frameLayout = (findViewById<View>(android.R.id.content) as? FrameLayout)
        // When android.R.id.content is not a FrameLayout, or its first child is not a
        // LinearLayout, the default action bar is used with the settings title.
        if (frameLayout == null) {
            showSettingsNavigation()
            return
        }

        // LinearLayout inside frameLayout
        val linearLayout = frameLayout.getChildAt(0) as? LinearLayout
        if (linearLayout == null) {
            showSettingsNavigation()
            return
        }

        // Passing false for attachToRoot applies the LinearLayout's layout params but leaves the
        // insertion to the addView call below.
        val toolbar = LayoutInflater.from(this).inflate(R.layout.toolbar, linearLayout, false) as? Toolbar
        toolbar?.let { tb ->
            setSupportActionBar(tb)

            val actionBar = supportActionBar
            // If supportActionBar is null, the toolbar is neither configured nor inserted into the
            // layout.
            actionBar?.apply {
                setTitle("")
                // The title is set through tb, because the toolbar is not attached yet and
                // setToolbarTitle's activity-wide lookup would not find it.
                title?.let {
                    (tb.findViewById<View>(R.id.tv_toolbar_title) as TextView).text = it
                }
                if (displayHomeAsUpEnabled) {
                    setDisplayHomeAsUpEnabled(true)
                    tb.navigationIcon?.setColorFilter(ContextCompat.getColor(this@BaseActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
                } else {
                    tb.setNavigationIcon(R.drawable.ic_menu_white)
                }

                // Insert customized toolbar to content
                linearLayout.addView(tb, 0)
            }
        }

    }

    // If the toolbar couldn't be added to the layout, fall back to the default action bar
    private fun showSettingsNavigation() {
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.settings)
        }
    }

    /**
     * Looks up the title view across the whole activity, so it only reaches a toolbar that is
     * already attached. It does nothing when there is no such TextView.
     */
    fun setToolbarTitle(title: String) {
        (findViewById<View>(R.id.tv_toolbar_title) as? TextView)?.text = title
    }

    override fun onPause() {
        super.onPause()

        // After a pause, showProgressDialog has to be called again for the dialog to appear.
        progressDialog?.dismiss()
    }

    protected fun showProgressDialog(message: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
        }

        // While the activity is finishing, the dialog is still created but is not shown.
        if (!isFinishing) {
            progressDialog?.setMessage(message)
            progressDialog?.show()
        }
    }

    protected fun hideProgressDialog() {
        if (!isFinishing) {
            progressDialog?.dismiss()
        }
    }

    protected fun showToast(@StringRes resId: Int) {
        val text = getString(resId)
        showToast(text)
    }

    /**
     * Both overloads show the toast for Toast.LENGTH_LONG.
     */
    protected fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
