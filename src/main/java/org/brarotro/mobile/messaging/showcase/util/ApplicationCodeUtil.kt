/*
 * Shares the stored application code as a link through the system share sheet, or shows a toast
 * when no code has been saved.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.brarotro.mobile.messaging.showcase.ApplicationProperty
import org.brarotro.mobile.messaging.showcase.LinkDataInspector
import org.brarotro.mobile.messaging.showcase.R

class ApplicationCodeUtil {

    fun shareApplicationCode(context: Context) {
        val appCode = ApplicationProperty.APP_CODE.getString(context)
        // Without a code there is nothing to link, so the method stops after the toast.
        if (appCode == null) {
            Toast.makeText(context,
                    context.getString(R.string.toast_no_appcode),
                    Toast.LENGTH_LONG).show()
            return
        }
        val appName = ApplicationProperty.APP_NAME.getString(context)

        // A missing app name is passed as an empty string, and the link is built with the
        // application context.
        val applicationLink = LinkDataInspector().createApplicationLink(context.applicationContext, appCode, appName ?: "")

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, applicationLink)
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_code_subject))
        sendIntent.type = "text/plain"
        // createChooser makes the system show an app picker each time instead of a default handler
        // for text/plain.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_using)))
    }
}
