/*
 * Offers dialogs that send the user to a vendor's power-saving or auto-start settings screen, but
 * only when such a screen exists on the device. Both dialogs are built once in init. Each resource
 * array of "package|activity" entries becomes a map, the installed apps are searched for a listed
 * package, and the matching component must resolve before a builder is kept. The show methods
 * return null when no builder was made, so callers must handle getting no dialog.
 */
package org.brarotro.mobile.messaging.showcase.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.brarotro.mobile.messaging.showcase.R

class ProprietaryAppManagementDetector(val context: Context) {
    private var powerSaverDialog: AlertDialog.Builder? = null
    private var autoStartDialog: AlertDialog.Builder? = null

    /**
     * The installed-package scan runs here, once per instance, so apps installed later are not
     * seen by this object.
     */
    init {
        powerSaverDialog = buildDialog(R.array.power_management_packages, R.string.pm_title, R.string.pm_message)
        autoStartDialog = buildDialog(R.array.autostart_management_packages, R.string.asm_title, R.string.asm_message)
    }

    fun showDialogForPowerSaverIfNeeded(): AlertDialog? {
        return powerSaverDialog?.show()
    }

    fun showDialogForAutoStartIfNeeded(): AlertDialog? {
        return autoStartDialog?.show()
    }

    private fun buildDialog(managementPackages: Int, titleId: Int, messageId: Int): AlertDialog.Builder? {
        val managementIntent = findManagementIntent(managementPackages) ?: return null
        return AlertDialog.Builder(context)
                .setTitle(context.getString(titleId))
                .setMessage(String.format(context.getString(messageId), context.getString(R.string.app_name)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    context.startActivity(managementIntent)
                }
    }

    private fun findManagementIntent(managementPackagesIds: Int): Intent? {
        val intent = Intent()
        val packageMap = loadPackageMap(managementPackagesIds)
        val applicationInfos = context.packageManager.getInstalledApplications(0)

        // The first installed app whose name is a map key wins, in the order the package manager
        // returns the apps; any other matches are ignored.
        val installedPackage = applicationInfos.find { packageMap.containsKey(it.packageName) }
        if (installedPackage != null
                && intent.setComponent(ComponentName(installedPackage.packageName, packageMap.getValue(installedPackage.packageName)))
                        .resolveActivityInfo(context.packageManager, 0) != null) {
            return intent
        }
        return null
    }

    // Array entries have the form "package|activity"; the activity part may be missing.
    private fun loadPackageMap(packageArrayId: Int): Map<String, String> {
        return context.resources.getStringArray(packageArrayId)
                .map { it.split("|") }
                .associateBy({ it[0] }, { if (it.size > 1) it[1] else "" })
    }

}
