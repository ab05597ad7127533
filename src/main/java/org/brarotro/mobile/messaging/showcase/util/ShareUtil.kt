/*
 * Builds and launches share intents for diagnostic data and feedback, attaching files through a
 * FileProvider whose authority is the app's package name plus ".provider".
 * createZippedApplicationInfo gathers the preferences text, a logcat file and a list of installed
 * apps into one zip. It returns the text together with that zip, and shareAppInfo takes this pair
 * as its input.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.brarotro.mobile.messaging.showcase.R
import java.io.File
import java.util.Date

class ShareUtil(val context: Context) {


    fun shareAppInfo(appInfo: Pair<String, File?>) {
        val info = appInfo.first
        val file = appInfo.second

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, info)

        // With an attachment the type switches from plain text to zip, and the read grant lets the
        // chosen app open the content URI; assigning flags replaces any flags set before.
        if (file != null) {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            sendIntent.type = "application/zip"
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // The subject ends with the Date string of the current time, so it records when the share
        // was made.
        val date = Date(System.currentTimeMillis())
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.app_name) + " " + context.getString(R.string.application_info) + " " + date)

        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_using)))
    }

    fun shareFeedback(file: File?) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "multipart/mixed"
        if (file != null) {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.app_name) + " " + context.getString(R.string.application_feedabck))
        sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.app_feedback_email)))
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_feedback_email)))
    }

    fun createZippedApplicationInfo(): Pair<String, File> {
        val fileUtil = FileUtil(context)

        val applicationInfoText = "APPLICATION INFO:\n\n" + ApplicationInfo.getApplicationPreferences(context)
        // The !! makes this throw a NullPointerException whenever zipFiles returns null, instead
        // of returning a pair without a file.
        return applicationInfoText to fileUtil.zipFiles("ib_logs.zip",
                fileUtil.fileWithText("application_info.txt", applicationInfoText),
                fileUtil.file("logcat.log"),
                fileUtil.fileWithText("installed_applications.txt", describeInstalledApplications()))!!
    }

    fun createZippedApplicationInfoFile(): File {
        return createZippedApplicationInfo().second
    }

    /**
     * Lists each app as its label, version name and package, then one "package|activity" line per
     * activity, the same form the detector's resource arrays use.
     */
    private fun describeInstalledApplications(): String {
        val packageManager = context.packageManager
        val sb = StringBuilder()
        sb.append("INSTALLED APPLICATIONS:\n\n")
        val applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        applications.forEach {
            sb.append(packageManager.getApplicationLabel(it)).append(" ")
            sb.append(packageManager.getPackageInfo(it.packageName, 0).versionName).append(" : ")
            sb.append(it.packageName).append("\n")
            // Only the activity lookup is caught, so a failure here writes the error into the text
            // and the loop moves on; the version lookup above is outside the try.
            try {
                packageManager.getPackageInfo(it.packageName, PackageManager.GET_ACTIVITIES)?.activities?.forEach {
                    sb.append(it.packageName).append("|").append(it.name).append("\n")
                }
            } catch (e: Exception) {
                sb.append("Cannot get applications due to " + e)
            }
            sb.append("\n")
        }
        return sb.toString()
    }
}
