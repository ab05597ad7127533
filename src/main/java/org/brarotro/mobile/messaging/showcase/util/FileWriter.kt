/*
 * Sends each message to logcat through the parent writer and also appends a tab-separated line to
 * logcat.log through FileUtil, so that file's size and age limits apply.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import org.brarotro.mobile.messaging.logging.Level
import org.brarotro.mobile.messaging.logging.LogcatWriter
import org.brarotro.mobile.messaging.util.DateTimeUtil
import java.util.Date

class FileWriter(val context: Context) : LogcatWriter() {

    override fun write(level: Level, tag: String, message: String?, throwable: Throwable?) {
        super.write(level, tag, message, throwable)

        // Newlines in the message become spaces so each entry stays on one line. The level is
        // printed as its first letter, for example "E" for ERROR.
        val text = message?.replace("\n", " ", false) ?: ""
        val logText = String.format(
                "%s\t%s/%s\t\t%s %s\n", DateTimeUtil.ISO8601DateToString(Date()),
                level.name.first(),
                tag,
                text,
                if (throwable == null) "" else throwable
        )

        FileUtil(context).run {
            // Only the five listed levels are appended to the file.
            when (level) {
                Level.ERROR,
                Level.DEBUG,
                Level.INFO,
                Level.VERBOSE,
                Level.WARN -> fileWithText("logcat.log", logText, true)
            }
        }
    }
}
