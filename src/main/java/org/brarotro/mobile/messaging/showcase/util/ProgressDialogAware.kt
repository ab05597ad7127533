/*
 * Shows and hides one reusable progress dialog, created on the first show with that call's
 * context; later calls only change its message.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.app.ProgressDialog
import android.content.Context

class ProgressDialogAware {

    private var progressDialog: ProgressDialog? = null

    fun showProgressDialog(context: Context, message: String) {
        if (progressDialog == null)
            progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(message)
        progressDialog?.show()
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
    }
}
