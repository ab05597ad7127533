/*
 * Creates, writes and zips files kept in an "ib" folder under the app's private files directory.
 * file resolves a name inside that folder and creates the folder when it is absent. fileWithText
 * writes or appends text, but first deletes a file that has reached 10 MB or gone 7 days without a
 * change. zipFiles packs the given files into one archive in the same folder.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileUtil(val context: Context) {

    object FileConstants {
        const val LOG_FOLDER_NAME = "ib"
        const val MAX_DAYS_SINCE_LAST_FILE_APPEND = 7
        const val MAX_FILE_SIZE_MB = 10
        const val BUFFER = 2048
    }

    fun file(fileName: String): File {
        val path = context.filesDir.toString()
        val folder = File(path, FileConstants.LOG_FOLDER_NAME)
        if (!folder.exists()) folder.mkdir()
        return File(folder, fileName)
    }

    /**
     * With shouldAppend the text goes to the end of the file; otherwise the file is overwritten.
     * Returns null after printing the stack trace when the write fails.
     */
    fun fileWithText(fileName: String, text: String, shouldAppend: Boolean = false): File? {
        val file = file(fileName)

        try {
            // The check runs before the write, so once the old file is too big or too old the new
            // text starts a fresh file.
            if (shouldReplaceFile(file)) file.delete()

            if (shouldAppend) {
                file.appendBytes(text.toByteArray())
            } else {
                file.writeBytes(text.toByteArray())
            }
            return file
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    private fun shouldReplaceFile(file: File): Boolean {
        if (!file.exists()) {
            return false
        }

        // Integer division floors the size. A 10,485,759-byte file gives 9 and is kept, while
        // 10,485,760 bytes gives 10 and is replaced.
        if (file.length() / 1024 / 1024 >= FileConstants.MAX_FILE_SIZE_MB) {
            return true
        }

        val lastModified = file.lastModified()
        // toDays truncates, so 6 days and 23 hours counts as 6 and the file is kept.
        val daysSinceLastModified = TimeUnit.MILLISECONDS.toDays(Date().time - lastModified)

        return daysSinceLastModified >= FileConstants.MAX_DAYS_SINCE_LAST_FILE_APPEND
    }

    /**
     * Null arguments are skipped, and each file becomes one entry named after its file name. Any
     * exception yields null after the stack trace is printed.
     */
    fun zipFiles(zipFileName: String, vararg files: File?): File? {
        try {
            val outputFile = file(zipFileName)

            var origin: BufferedInputStream?
            val dest = FileOutputStream(outputFile)
            val out = ZipOutputStream(BufferedOutputStream(dest))
            val data = ByteArray(FileConstants.BUFFER)

            for (i in files.indices) {
                if (files[i] == null) {
                    continue
                }
                val fi = FileInputStream(files[i]!!.path)
                origin = BufferedInputStream(fi, FileConstants.BUFFER)

                val entry = ZipEntry(files[i]!!.name)
                out.putNextEntry(entry)
                // Copies in chunks of up to 2048 bytes until read returns -1 at end of stream.
                var count = origin.read(data, 0, FileConstants.BUFFER)

                while (count != -1) {
                    out.write(data, 0, count)
                    count = origin.read(data, 0, FileConstants.BUFFER)
                }

                out.closeEntry()
                origin.close()
            }

            // Closing the ZipOutputStream writes the archive's central directory and closes the
            // buffered and file streams beneath it.
            out.close()
            return outputFile
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
