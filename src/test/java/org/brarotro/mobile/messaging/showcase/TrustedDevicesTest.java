/*
 * Two Robolectric tests drive the trusted-devices screen against the platform object inherited
 * from PlatformTest. The first personalizes this installation with a phone number. It then adds a
 * second installation named Tablet with the same number, marks this one primary on the platform
 * and opens the screen through the inbox drawer. Next it presses the primary buttons of this
 * device and of Tablet, then removes Tablet, reading the platform's installation records after
 * each step. The second stops the platform so the screen's first load fails into an alert dialog,
 * restarts it before answering the dialog and waits for this device's name. SDK calls finish on a
 * background thread and report back on the main looper, so every check polls with await instead of
 * asserting at once.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;



import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.UserIdentity;
import org.brarotro.mobile.messaging.api.support.util.CollectionUtils;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.MyTrustedDevicesActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: this device and the user's other installations; set as primary, remove, retry after an error. */
public class TrustedDevicesTest extends PlatformTest {

    /**
     * Robolectric does not lay out list rows by itself, so populateItems builds the child views
     * from the adapter; without it getChildCount is 0 and getChildAt gives null. It runs on every
     * call so the rows follow the adapter's latest data.
     */
    private static ListView others(MyTrustedDevicesActivity activity) {
        ListView list = activity.findViewById(R.id.lv_other_devices);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void listsTheDevicesSetsPrimaryAndRemoves() throws Exception {
        String appCode = register();
        UserIdentity identity = new UserIdentity();
        identity.setPhones(CollectionUtils.setOf("385911234567"));
        MobileMessaging.getInstance(app).personalize(identity, null, false, null);
        String id = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        // personalize returns before the platform has the phone, so this waits for it before
        // Tablet is added with the same number.
        await(() -> platform.userOf(id).has("phones"));
        String tablet = platform.addInstallation(appCode, "Tablet", "385911234567");
        platform.installation(id).addProperty("primaryDevice", true);

        InboxActivity inbox = openInbox();
        Intent intent = fromDrawer(inbox, R.id.nav_trusted_devices);
        MyTrustedDevicesActivity devices = Robolectric.buildActivity(MyTrustedDevicesActivity.class, intent).setup().get();
        await(() -> others(devices).getChildCount() == 2);
        assertEquals("Tablet", ((TextView) others(devices).getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        // This button is looked up from the activity root, apart from the rows of the
        // other-devices list, so it belongs to this device.
        devices.findViewById(R.id.btn_primary).performClick();
        ok(ShadowDialog.getLatestDialog());
        await(() -> devices.findViewById(R.id.iv_is_primary).getVisibility() == View.VISIBLE);
        assertTrue(platform.installation(id).get("primaryDevice").getAsBoolean());

        // Row 0 is Tablet, as checked above, so this presses Tablet's own primary button.
        others(devices).getChildAt(0).findViewById(R.id.btn_primary).performClick();
        ok(ShadowDialog.getLatestDialog());
        await(() -> others(devices).getChildAt(0).findViewById(R.id.iv_is_primary).getVisibility() == View.VISIBLE);
        assertTrue(platform.installation(tablet).get("primaryDevice").getAsBoolean());

        others(devices).getChildAt(0).findViewById(R.id.btn_remove).performClick();
        ok(ShadowDialog.getLatestDialog());
        // The adapter count is checked here, so the wait ends once the removed device is gone from
        // the data behind the list.
        await(() -> others(devices).getAdapter().getCount() == 1);
        assertNotEquals(platform.installation(tablet).get("userId"), platform.installation(id).get("userId"));
    }

    @Test
    public void fetchErrorOffersRetry() throws Exception {
        register();
        platform.stop();
        MyTrustedDevicesActivity devices = Robolectric.buildActivity(MyTrustedDevicesActivity.class).setup().get();
        // The type checked is the androidx AlertDialog imported here, so a framework
        // android.app.AlertDialog would not end the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The platform is started before the dialog is answered, so whatever the answer triggers
        // finds it running.
        platform.start();
        ok(ShadowDialog.getLatestDialog());
        TextView thisDevice = devices.findViewById(R.id.tv_device_name);
        await(() -> thisDevice.getText().length() > 0);
    }
}
