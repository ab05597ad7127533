package org.brarotro.mobile.messaging.showcase

import io.branch.referral.BranchShortLinkBuilder
import io.branch.referral.Defines

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import org.json.JSONException
import org.json.JSONObject

class LinkDataInspector {

    companion object {
        const val PARAMETER_INTRO_WAS_SHOWN = "introActivityWasShown"
        const val PARAMETER_APP_CODE = "appCode"
        const val PARAMETER_APP_NAME = "appName"
        const val EXTRA_BRANCH_DATA = "branch_data"
    }

    /**
     * Creates an application link with application code and application name parameters.
     * @param[context] Context
     * @param[appCode] Application code to be added to the link.
     * @param[appName] Application name to be added to the link.
     * @return Application link with application code and application name parameters, or null
     * when the link service gives none.
     */
    fun createApplicationLink(context: Context, appCode: String, appName: String): String? {
        // The parameter names match the ones read back by getApplicationCode and
        // getApplicationName.
        val linkBuilder = BranchShortLinkBuilder(context).setChannel("android-app")
                .addParameters(PARAMETER_APP_CODE, appCode)
                .addParameters(PARAMETER_APP_NAME, appName)
        return linkBuilder.shortUrl
    }

    /**
     * A missing key, or a value that can't be read as a string, gives null instead of a
     * JSONException.
     */
    private fun getReferringParam(params: JSONObject, paramName: String): String? {
        try {
            return params.getString(paramName)
        } catch (e: JSONException) {
            Log.v(LinkDataInspector::class.java.simpleName, "Cannot retrieve $paramName: ${e.message}")
            return null
        }
    }

    /**
     * Gets application code from Branch referring params.
     * @param[referringParams] JSONObject with Branch referring params.
     * @return Application code from Branch referring params or null if not found.
     */
    fun getApplicationCode(referringParams: JSONObject): String? {
        return getReferringParam(referringParams, PARAMETER_APP_CODE)
    }

    /**
     * Gets application name from Branch referring params.
     * @param[referringParams] JSONObject with Branch referring params.
     * @return Application name from Branch referring params or null if not found.
     */
    fun getApplicationName(referringParams: JSONObject): String? {
        return getReferringParam(referringParams, PARAMETER_APP_NAME)
    }

    /**
     * Gets Branch link from intent.
     * @param[intent] Intent to inspect
     * @return Branch link from intent.
     */
    fun getBranchLink(intent: Intent): String? {
        val data: Uri? = intent.data
        if (null != data) {
            data.toString().run {
                // This is a substring match anywhere in the URI. Links that mention neither demo
                // host give null.
                if (!contains("demo.link.example") && !contains("demo-alternate.link.example"))
                    return null

                return this
            }
        }
        return null
    }

    fun isBranchLinkClicked(referringParams: JSONObject): Boolean {
        return try {
            // JSONObject.getBoolean throws when the flag is missing or not a boolean. Both cases
            // count as not clicked.
            referringParams.getBoolean(Defines.Jsonkey.Clicked_Branch_Link.key)
        } catch (e: JSONException) {
            Log.v(LinkDataInspector::class.java.simpleName, "Cannot retrieve " +
                    "${Defines.Jsonkey.Clicked_Branch_Link.key}: ${e.message}")
            false
        }
    }

    /**
     * Checks if the introActivityWasShown flag is set.
     * @param[intent] Intent to inspect
     * @return 'true' only when Intent has introActivityWasShown flag and it is set.
     */
    fun getIntroWasShown(intent: Intent): Boolean {
        return intent.getBooleanExtra(PARAMETER_INTRO_WAS_SHOWN, false)
    }

    /**
     * Gets application code from Intent's extras.
     * @param[intent] Intent to inspect
     * @return Application code from Intent extras.
     */
    fun getApplicationCode(intent: Intent): String? {
        // A direct extra wins. Otherwise the code falls back to JSON stored under the branch data
        // extra. optString returns "" for a missing key, so this path can give an empty string,
        // while malformed JSON gives null.
        val stringExtra = intent.getStringExtra(PARAMETER_APP_CODE)
        if (null == stringExtra) {
            intent.extras?.getString(Defines.IntentKeys.BranchData.key)?.let {
                try {
                    return JSONObject(it).optString(PARAMETER_APP_CODE)
                } catch (e: JSONException) {
                }
            }
            return null
        } else {
            return stringExtra
        }
    }

    /**
     * Gets application name from Intent's extras.
     * @param[intent] Intent to inspect
     * @return Application name from Intent extras.
     */
    fun getApplicationName(intent: Intent): String? {
        // Same lookup order as getApplicationCode, including "" for a missing key in the JSON
        // fallback.
        val stringExtra = intent.getStringExtra(PARAMETER_APP_NAME)
        if (null == stringExtra) {
            intent.extras?.getString(Defines.IntentKeys.BranchData.key)?.let {
                try {
                    return JSONObject(it).optString(PARAMETER_APP_NAME)
                } catch (e: JSONException) {
                }
            }
            return null
        } else {
            return stringExtra
        }
    }

    /**
     * Checks if application has application code.
     * @param[intent] Intent to inspect
     * @return 'true' only when intent has application code.
     */
    fun hasApplicationCode(intent: Intent): Boolean {
        // Blank counts as absent, which also covers the empty string from the JSON fallback.
        return !getApplicationCode(intent).isNullOrBlank()
    }
}
