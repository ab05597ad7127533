/*
 * Drives the login screen against the test platform. A valid account creates an app whose code and
 * name reach the inbox, and a wrong password shows the platform's message and stays. Sign up opens
 * a browser, or shows a toast when none can be started. login builds the screen, fills both fields
 * and clicks Login.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.LoginActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: login creates a demo app on the platform and opens the inbox with it. */
public class LoginTest extends PlatformTest {

    /**
     * Builds a fresh login screen, types the credentials, clicks the button labelled Login and
     * returns the screen for checks.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        click(login.getWindow().getDecorView(), "Login");
        return login;
    }

    @Test
    public void validAccountCreatesAnAppAndOpensTheInbox() throws Exception {
        LoginActivity login = login(USER, PASSWORD);
        Intent inbox = await(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        String appCode = inbox.getStringExtra("appCode");
        // The created code is also shown in a toast.
        assertEquals("Application code: " + appCode, ShadowToast.getTextOfLatestToast());
        // The app name starts with demo- and equals the name the platform stored for the created
        // code.
        assertTrue(inbox.getStringExtra("appName").startsWith("demo-"));
        assertEquals(inbox.getStringExtra("appName"), platform.app(appCode).get("name").getAsString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsThePlatformsMessageAndStays() throws Exception {
        LoginActivity login = login(USER, "wrong");
        String toast = await(ShadowToast::getTextOfLatestToast);
        // The platform's rejection text follows a fixed Cannot create app prefix.
        assertEquals("Cannot create app: Invalid username or password", toast);
        assertFalse(login.isFinishing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpOpensTheBrowserOrSaysThereIsNone() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.getWindow().getDecorView(), "Sign up");
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(login.getString(R.string.signup_address)), browser.getData());

        // checkActivities makes later starts fail when no activity can handle them. The second
        // Sign up click therefore finds no browser, and the screen answers with a toast.
        shadowOf(app).checkActivities(true);
        click(login.getWindow().getDecorView(), "Sign up");
        assertEquals(login.getString(R.string.toast_no_browser), ShadowToast.getTextOfLatestToast());
    }
}
