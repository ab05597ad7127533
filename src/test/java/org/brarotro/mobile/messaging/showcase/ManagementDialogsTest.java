/*
 * Installs a power-saver activity, denies location, and answers the location request in a
 * registered inbox to make the power-saver dialog appear. Accepting the dialog opens that activity
 * and stores a shown flag. A second inbox given the same answer then shows no dialog.
 */
package org.brarotro.mobile.messaging.showcase;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: after the location-permission answer, a listed power-saver app gets its dialog once. */
public class ManagementDialogsTest extends PlatformTest {

    @Test
    public void powerSaverDialogIsShownOnceAndOpensTheApp() throws Exception {
        register();
        // Adding this activity to the package manager makes the listed power-saver app look
        // installed.
        ComponentName saver = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(saver);
        // Denying fine location makes the answer below a refusal.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        InboxActivity inbox = openInbox();
        // Drains the start already queued by opening the inbox, so the later check sees only the
        // dialog's start.
        shadowOf(inbox).getNextStartedActivity();
        // The dialog follows the permission answer; here that is request code 1 with a denied
        // fine-location result.
        inbox.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the listed power-saver component itself.
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(saver, opened.getComponent());
        // The shown flag is stored, and it keeps the dialog from appearing a second time.
        assertTrue(ApplicationProperty.POWER_SAVER_DIALOG_SHOWN.getBoolean(app, false));

        InboxActivity again = openInbox();
        again.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A second inbox given the same answer shows no new dialog: the latest dialog is still the
        // first one, now closed.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }
}
