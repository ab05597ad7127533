/*
 * Gives implementers default helpers that show long toasts, from either a string resource or plain
 * text.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.Context
import android.widget.Toast

interface ToastAware {

    fun showToast(context: Context, resId: Int) {
        showToast(context, context.getString(resId))
    }

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
