/*
 * Fills the intro form, clicks Save, then checks the saved user on the platform and where the
 * screen goes next. intro builds and fills the screen, and platformUser reads the platform's
 * record for this installation. Each test registers first so that the record exists. The second
 * test also stops the platform to check that a failed save keeps the user on the intro.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.IntroActivity;
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the intro saves the user's names (and phone) on the platform, then opens the inbox. */
public class IntroTest extends PlatformTest {

    /**
     * Opens the intro with app code and name extras and fills the first name, last name and phone
     * fields; the caller then clicks Save.
     */
    private IntroActivity intro(String appCode, String first, String last, String phone) {
        Intent intent = new Intent(app, IntroActivity.class).putExtra("appCode", appCode).putExtra("appName", "demo");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        ((EditText) intro.findViewById(R.id.et_first_name)).setText(first);
        ((EditText) intro.findViewById(R.id.et_last_name)).setText(last);
        ((EditText) intro.findViewById(R.id.et_phone_number)).setText(phone);
        return intro;
    }

    /**
     * Looks up the platform's user record by this installation's push registration id, so it only
     * works after registration.
     */
    private JsonObject platformUser() {
        String id = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        return platform.userOf(id);
    }

    @Test
    public void saveWithPhonePersonalizesAndOpensTheInbox() throws Exception {
        // register returns the app code it registered with.
        String appCode = register();
        IntroActivity intro = intro(appCode, "Ana", "Horvat", "385911234567");
        click(intro.getWindow().getDecorView(), "Save");
        Intent inbox = await(() -> shadowOf(intro).getNextStartedActivity());
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(appCode, inbox.getStringExtra("appCode"));
        // The inbox is told the intro was shown, and the first-run flag is cleared.
        assertTrue(inbox.getBooleanExtra("introActivityWasShown", false));
        assertFalse(PreferenceUtil.INSTANCE.isFirstRun(app));
        // The phone is sent as a one-element array.
        assertEquals("[\"385911234567\"]", platformUser().get("phones").toString());
        assertEquals("Ana", platformUser().get("firstName").getAsString());
    }

    @Test
    public void saveWithoutPhoneSavesTheUserAndAnErrorKeepsTheScreen() throws Exception {
        String appCode = register();
        IntroActivity intro = intro(appCode, "Ana", "", "");
        click(intro.getWindow().getDecorView(), "Save");
        // Waiting for the inbox start ensures the save has finished before the platform record is
        // read.
        await(() -> shadowOf(intro).getNextStartedActivity());
        assertEquals("Ana", platformUser().get("firstName").getAsString());
        // Empty fields are not sent, so the record has neither phones nor lastName.
        assertNull(platformUser().get("phones"));
        assertNull(platformUser().get("lastName"));

        // With the platform stopped the save fails. A toast starting with Cannot reach appears,
        // and the screen neither finishes nor starts another.
        platform.stop();
        IntroActivity failing = intro(appCode, "Ivo", "", "");
        click(failing.getWindow().getDecorView(), "Save");
        assertTrue(await(ShadowToast::getTextOfLatestToast).startsWith("Cannot reach"));
        assertFalse(failing.isFinishing());
        assertNull(shadowOf(failing).getNextStartedActivity());
    }
}
