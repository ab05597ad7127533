/*
 * Robolectric tests of the user profile screen, opened from the inbox drawer, against the platform
 * object from PlatformTest. Helpers find a list row by key or row type and click it, then fill and
 * answer whichever alert dialog is latest, so each step depends on the click before it having
 * shown that dialog. The first test enters invalid and valid values and checks the toasts for the
 * invalid ones. It then syncs from the menu, reads the saved user and installation from the
 * platform, reopens the screen, clears the phone and syncs again. The second enters a phone
 * already held by another installation, accepts the switch to that user and then depersonalizes.
 */
package org.brarotro.mobile.messaging.showcase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;


import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.UserActivity;
import org.brarotro.mobile.messaging.showcase.ui.UserProfileAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the user profile shows the platform's user, edits are kept pending and sync saves them. */
public class UserProfileTest extends PlatformTest {

    private UserActivity openFromDrawer() throws Exception {
        InboxActivity inbox = openInbox();
        Intent intent = fromDrawer(inbox, R.id.nav_user);
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        UserActivity user = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        // Returns only once the list has more than ten rows, so callers can look rows up without
        // waiting again.
        await(() -> list(user).getAdapter().getCount() > 10);
        return user;
    }

    private static ListView list(UserActivity activity) {
        ListView list = activity.findViewById(R.id.list_view_user_data);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * A null key matches any key. A negative type matches any row whose isUserProfileField is
     * true, and any other type must equal the row's getType. For example, field(a, null,
     * TYPE_DEPERSONALIZE) clicks the first depersonalize row and field(a, "Gender", -1) the Gender
     * profile row. The first match is clicked, which is how the helpers open its dialog, and a
     * miss fails the test.
     */
    private static UserProfileAdapter.UserProfileField field(UserActivity activity, String key, int type) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UserProfileAdapter.UserProfileField field = (UserProfileAdapter.UserProfileField) list.getAdapter().getItem(i);
            if ((key == null || key.equals(field.getKey())) && (type < 0 ? field.isUserProfileField() : type == field.getType())) {
                shadowOf(list).performItemClick(i);
                return field;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * ShadowAlertDialog keeps the latest framework android.app.AlertDialog shown, so calls made
     * after a click see any dialog that click showed.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void edit(UserActivity activity, String key, String text) {
        field(activity, key, -1);
        ((EditText) dialog().findViewById(R.id.edit_text_field_value)).setText(text);
        ok(dialog());
    }

    private static void addCustom(UserActivity activity, int addRowType, int valueType, String key, String value) {
        field(activity, null, addRowType);
        // clickOnItem picks the value type by list position, and dialog() is read again afterwards
        // so the key and value fields come from whatever dialog is latest by then. Position 1 is
        // the type whose check rejects "x" as not a valid Number.
        shadowOf(dialog()).clickOnItem(valueType);
        ((EditText) dialog().findViewById(R.id.edit_text_field_custom_key)).setText(key);
        ((EditText) dialog().findViewById(R.id.edit_text_field_custom_value)).setText(value);
        ok(dialog());
    }

    private JsonObject platformUser() {
        return platform.userOf(MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId());
    }

    @Test
    public void editsAreCheckedKeptPendingAndSynced() throws Exception {
        register();
        UserActivity user = openFromDrawer();
        // The invalid number is answered with a toast, and the valid one follows in the next edit.
        edit(user, "Phone number", "12ab");
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        edit(user, "Phone number", "385911234567");
        edit(user, "First name", "Ana");
        // Comma-separated tags, of which the saved user later holds two.
        edit(user, "Tags", "a, b");
        field(user, "Gender", -1);
        // Position 1 of the gender list is what the platform later holds as Female.
        shadowOf(dialog()).clickOnItem(1);
        field(user, "Birth date", -1);
        ((DatePicker) dialog().findViewById(R.id.date_picker_field_custom_value)).updateDate(1990, 0, 15);
        ok(dialog());
        addCustom(user, UserProfileAdapter.TYPE_NEW_USER_ITEM, 1, "age", "x");
        assertEquals("'x' is not a valid Number", ShadowToast.getTextOfLatestToast());
        addCustom(user, UserProfileAdapter.TYPE_NEW_USER_ITEM, 1, "age", "42");
        // A device-level attribute, which ends up on the installation's customAttributes rather
        // than the user's.
        addCustom(user, UserProfileAdapter.TYPE_NEW_DEVICE_ITEM, 0, "color", "blue");

        // Edits so far are only pending; the sync item sends them, and the test waits for the
        // activity to finish before reading the platform.
        shadowOf(user).clickMenuItem(R.id.action_user_data_sync);
        await(user::isFinishing);
        JsonObject saved = platformUser();
        assertEquals("[\"385911234567\"]", saved.get("phones").toString());
        assertEquals("Ana", saved.get("firstName").getAsString());
        assertEquals("Female", saved.get("gender").getAsString());
        assertEquals("1990-01-15", saved.get("birthday").getAsString());
        assertEquals(2, saved.getAsJsonArray("tags").size());
        assertEquals(42, saved.getAsJsonObject("customAttributes").get("age").getAsInt());
        String id = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        // The installation's attributes are waited for on their own instead of being taken as
        // written when the activity finishes.
        await(() -> platform.installation(id).has("customAttributes"));
        assertEquals("blue", platform.installation(id).getAsJsonObject("customAttributes").get("color").getAsString());

        UserActivity again = openFromDrawer();
        assertEquals("Ana", field(again, "First name", -1).toString());
        field(again, "Phone number", -1);
        // AlertDialog delivers button clicks through a Handler message, so the main looper is
        // idled to run the neutral button's listener before the sync.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(again).clickMenuItem(R.id.action_user_data_sync);
        await(again::isFinishing);
        // With the phone cleared through the neutral button, the synced user has no phones field.
        assertFalse(platformUser().has("phones"));
    }

    @Test
    public void anotherUsersPhoneOffersToSwitchAndDepersonalizeDetaches() throws Exception {
        String appCode = register();
        String tablet = platform.addInstallation(appCode, "Tablet", "385900000001");
        String id = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        UserActivity user = openFromDrawer();
        edit(user, "Phone number", "385900000001");

        // Leaving with an edit pending shows the Unsaved changes dialog instead of closing the
        // screen.
        shadowOf(user).clickMenuItem(android.R.id.home);
        assertEquals("Unsaved changes", shadowOf(dialog()).getTitle().toString());
        shadowOf(user).clickMenuItem(R.id.action_user_data_sync);
        // String.valueOf keeps a null title from throwing while the switch dialog is not yet
        // shown.
        await(() -> "Switch user".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        ok(dialog());
        await(user::isFinishing);
        // Accepting the switch puts this installation under Tablet's user.
        assertEquals(platform.installation(tablet).get("userId"), platform.installation(id).get("userId"));

        UserActivity again = openFromDrawer();
        // A null key with the depersonalize type clicks the first depersonalize row.
        field(again, null, UserProfileAdapter.TYPE_DEPERSONALIZE);
        ok(dialog());
        await(again::isFinishing);
        assertNotEquals(platform.installation(tablet).get("userId"), platform.installation(id).get("userId"));
        // get gives null when the user record has no phones field.
        assertTrue(platform.userOf(id).get("phones") == null);
    }
}
