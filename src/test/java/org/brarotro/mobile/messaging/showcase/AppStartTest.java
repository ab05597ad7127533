/*
 * Boots the app under Robolectric with nothing stored and checks start-up in order. It checks the
 * Application subclass, the stored version, the uncaught-exception handler, the launcher entry,
 * the redirect from inbox to login, and finally that the SDK logger writes to the app's log file.
 * Unlike the tests that extend PlatformTest, it needs no platform.
 */
package org.brarotro.mobile.messaging.showcase;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.brarotro.mobile.messaging.logging.MobileMessagingLogger;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the app starts through its manifest and, with no app code stored, lands on Login. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsThroughTheManifestAndLandsOnLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This proves the manifest names the app's own Application subclass, so that class's
        // start-up code has already run here.
        assertTrue(app instanceof MobileMessagingApplication);
        assertEquals("2.4.2", ApplicationProperty.APP_VERSION.getString(app));
        // Start-up replaces the default uncaught-exception handler with one whose class is named
        // CrashLogger.
        assertEquals("CrashLogger", Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());

        // The manifest's launcher entry is the inbox, not the login screen; login is reached only
        // through the redirect checked next.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(InboxActivity.class.getName(), launch.getComponent().getClassName());
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, launch).setup().get();
        // With no app code stored, the inbox finishes itself during setup, and the next activity
        // it starts is login.
        assertTrue(inbox.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());

        // A logger call with a null throwable must still reach files/ib/logcat.log, with the level
        // letter, the tag and two tabs before the message.
        MobileMessagingLogger.e("start check", null);
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "ib/logcat.log").toPath()));
        assertTrue(log, log.contains("E/MobileMessaging\t\tstart check"));
    }
}
