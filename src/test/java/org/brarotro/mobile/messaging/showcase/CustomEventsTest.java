/*
 * Walks from the user-profile screen to the custom-events screen and composes an event there
 * through its list rows and edit dialogs. clickRow finds rows by key and type, and each dialog is
 * confirmed. The result is read both from the list views and from the event the platform recorded.
 * The test checks that sending needs a definition id, that properties without values are dropped,
 * and that a number keeps its numeric type.
 */
package org.brarotro.mobile.messaging.showcase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.brarotro.mobile.messaging.showcase.ui.CustomEventsActivity;
import org.brarotro.mobile.messaging.showcase.ui.CustomEventsAdapter;
import org.brarotro.mobile.messaging.showcase.ui.UserActivity;
import org.brarotro.mobile.messaging.showcase.ui.UserProfileAdapter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J10: a custom event is composed and sent to the platform. */
public class CustomEventsTest extends PlatformTest {

    /**
     * Populates the list's views first so that rows can be clicked. It then clicks the first
     * custom-event row of the given type whose key matches, and a null key accepts any key. Items
     * that are not CustomEventField are skipped. When no row matches, the test fails with the key
     * in the message, which reads null for a keyless search.
     */
    private static void clickRow(ListView list, String key, int type) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            CustomEventsAdapter.CustomEventField field = item instanceof CustomEventsAdapter.CustomEventField ? (CustomEventsAdapter.CustomEventField) item : null;
            if (field != null && (key == null || key.equals(field.getKey())) && field.getType() == type) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void composedEventIsSentAndAnEmptyDefinitionIdIsRefused() throws Exception {
        register();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView profile = user.findViewById(R.id.list_view_user_data);
        // Profile rows load asynchronously; more than ten rows is taken to mean the profile has
        // loaded.
        await(() -> profile.getAdapter().getCount() > 10);
        shadowOf(profile).populateItems();
        // Every row of the fragment-opening type is clicked, and the custom-events screen is then
        // taken from the next started activity.
        for (int i = 0; i < profile.getAdapter().getCount(); i++) {
            if (((UserProfileAdapter.UserProfileField) profile.getAdapter().getItem(i)).getType() == UserProfileAdapter.TYPE_NEW_FRAGMENT) {
                shadowOf(profile).performItemClick(i);
            }
        }
        Intent intent = shadowOf(user).getNextStartedActivity();
        CustomEventsActivity events = Robolectric.buildActivity(CustomEventsActivity.class, intent).setup().get();
        ListView list = events.findViewById(R.id.list_view_custom_events);

        // Sending before a definition id is set is refused with a toast. The later events.get(0)
        // relies on nothing having been sent here.
        shadowOf(events).clickMenuItem(R.id.action_custom_events_send);
        assertEquals("Custom event definition id is required", await(ShadowToast::getTextOfLatestToast));

        // Sets the definition id through the edit dialog of the string row keyed Event ID.
        clickRow(list, "Event ID", CustomEventsAdapter.TYPE_STRING);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_field_value)).setText("purchase");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        clickRow(list, null, CustomEventsAdapter.TYPE_NEW_EVENT_ITEM);
        // Item 1 of the new-item chooser adds a number property; its value 12.5 arrives below as a
        // JSON number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog property = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) property.findViewById(R.id.edit_text_field_custom_key)).setText("amount");
        ((EditText) property.findViewById(R.id.edit_text_field_custom_value)).setText("12.5");
        ok(property);
        clickRow(list, null, CustomEventsAdapter.TYPE_NEW_EVENT_ITEM);
        // Item 0 adds a property that is given a key but no value, and it must be left out of the
        // sent properties.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_field_custom_key)).setText("note");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        clickRow(list, null, CustomEventsAdapter.TYPE_NEW_EVENT_ITEM);
        // Item 3 adds a boolean property, which is why the next search looks for a boolean row
        // keyed vip.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text_field_custom_key)).setText("vip");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        clickRow(list, "vip", CustomEventsAdapter.TYPE_BOOLEAN);
        // The neutral button leaves the boolean without a value, which the row shows as an empty
        // summary.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the dialog close and the list refresh before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        String vip = null;
        // Child views are read rather than adapter items because the summary text exists only in
        // the bound views.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.field_title);
            if (title != null && "vip".contentEquals(title.getText())) {
                vip = ((TextView) list.getChildAt(i).findViewById(R.id.field_summary)).getText().toString();
            }
        }
        assertEquals("", vip);

        // Resetting the toasts keeps the earlier refusal toast from satisfying the next wait.
        ShadowToast.reset();
        shadowOf(events).clickMenuItem(R.id.action_custom_events_send);
        assertEquals("Custom event sent", await(ShadowToast::getTextOfLatestToast));
        // The first recorded event is this one, since the earlier send was refused.
        JsonObject sent = platform.events.get(0);
        assertEquals("purchase", sent.get("definitionId").getAsString());
        assertEquals(12.5, sent.getAsJsonObject("properties").get("amount").getAsDouble(), 0);
        // Both valueless properties, the keyed-only note and the unset boolean, are dropped from
        // the payload.
        assertFalse(sent.getAsJsonObject("properties").has("note"));
        assertFalse(sent.getAsJsonObject("properties").has("vip"));

        // The up arrow on this screen opens a confirmation dialog titled for an unsent event
        // instead of leaving at once.
        shadowOf(events).clickMenuItem(android.R.id.home);
        assertEquals("Unsent custom event", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
