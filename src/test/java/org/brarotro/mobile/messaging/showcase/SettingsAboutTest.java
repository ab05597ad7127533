/*
 * Drives the settings, about and feedback screens reached from the inbox drawer, building each
 * activity from the intent that fromDrawer returns. The notification switch test checks a two-step
 * handoff: SettingsActivity saves its own flag and starts the inbox with
 * EXTRA_REINIT_NOTIFICATION_SETTINGS, and the SDK's display preference changes only when the inbox
 * receives that intent. The about test finds preferences under keys encrypted with the app's
 * cryptor. It then checks copying, re-reporting the cloud token, and sharing a zipped log bundle
 * that the feedback email also attaches.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.MobileMessagingProperty;
import org.brarotro.mobile.messaging.showcase.ui.AboutActivity;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.SettingsActivity;
import org.brarotro.mobile.messaging.util.PreferenceHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12, J13 and J14: settings, about and feedback from the drawer. */
public class SettingsAboutTest extends PlatformTest {

    @Test
    public void notificationsSwitchIsStoredAndRebuildsTheSdk() throws Exception {
        register();
        // The controller is kept so the intent the settings screen starts can be fed back into
        // this same inbox.
        ActivityController<InboxActivity> inbox = Robolectric.buildActivity(InboxActivity.class, new Intent(app, InboxActivity.class)).setup();
        Intent intent = fromDrawer(inbox.get(), R.id.nav_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Switch notifications = settings.findViewById(R.id.switch_notifications);
        // Right after registration notifications are on, so the switch starts checked.
        assertTrue(notifications.isChecked());

        // The click stores NOTIFICATIONS_DISABLED at once. The SDK preference only turns false
        // after the inbox handles the started intent.
        notifications.performClick();
        assertTrue(ApplicationProperty.NOTIFICATIONS_DISABLED.getBoolean(app, false));
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(InboxActivity.EXTRA_REINIT_NOTIFICATION_SETTINGS, false));
        inbox.newIntent(back);
        assertFalse(PreferenceHelper.findBoolean(app, MobileMessagingProperty.DISPLAY_NOTIFICATION_ENABLED));

        // The second click reverses the first, and the next intent from settings turns the SDK
        // preference back on.
        notifications.performClick();
        inbox.newIntent(shadowOf(settings).getNextStartedActivity());
        assertTrue(PreferenceHelper.findBoolean(app, MobileMessagingProperty.DISPLAY_NOTIFICATION_ENABLED));
    }

    /**
     * Collects entry names in the order the archive lists them. try-with-resources closes the
     * ZipFile even when reading fails.
     */
    private static List<String> zipEntries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            Collections.list(file.entries()).forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    @Test
    public void aboutShowsDecryptedValuesCopiesSyncsAndShares() throws Exception {
        String appCode = register();
        InboxActivity inbox = openInbox();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromDrawer(inbox, R.id.nav_about)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) about.getSupportFragmentManager().findFragmentById(R.id.content);
        String registrationId = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        // About preferences are keyed by the encrypted property key, so the same cryptor is used
        // to find them. Their summaries show the plain value.
        Preference code = fragment.findPreference(ApplicationProperty.Companion.getCryptor(app).encrypt(ApplicationProperty.APP_CODE.getKey()));
        assertEquals(appCode, code.getSummary().toString());
        assertEquals(registrationId, fragment.findPreference(ApplicationProperty.Companion.getCryptor(app)
                .encrypt(MobileMessagingProperty.BRAROTRO_REGISTRATION_ID.getKey())).getSummary().toString());
        assertEquals("2.4.2", fragment.findPreference(ApplicationProperty.Companion.getCryptor(app)
                .encrypt(ApplicationProperty.APP_VERSION.getKey())).getSummary().toString());

        // Tapping a value copies its summary to the clipboard and confirms it with a toast.
        fragment.onPreferenceTreeClick(code);
        assertEquals(appCode, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Clearing CLOUD_TOKEN_REPORTED and tapping its preference makes the SDK report the token
        // again. await polls until the flag is back to true.
        PreferenceHelper.saveBoolean(app, MobileMessagingProperty.CLOUD_TOKEN_REPORTED, false);
        fragment.onPreferenceTreeClick(fragment.findPreference(MobileMessagingProperty.CLOUD_TOKEN_REPORTED.getKey()));
        await(() -> PreferenceHelper.findBoolean(app, MobileMessagingProperty.CLOUD_TOKEN_REPORTED));

        shadowOf(about).clickMenuItem(R.id.action_share_information);
        // The chooser is started by background work. Its inner intent carries the info text and
        // the zip as EXTRA_STREAM.
        Intent share = await(() -> shadowOf(about).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("APPLICATION INFO:\n\nBuild:play\n"));
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.brarotro.mobile.messaging.showcase.provider/ib/ib_logs.zip", zip.toString());
        // The content URI maps to files/ib/ib_logs.zip, which holds three entries in this order.
        assertEquals(List.of("application_info.txt", "logcat.log", "installed_applications.txt"), zipEntries(new File(app.getFilesDir(), "ib/ib_logs.zip")));

        // await repeats the whole drawer tap on each poll until an activity is started. The
        // feedback email attaches the same URI as the share.
        Intent feedback = await(() -> fromDrawer(inbox, R.id.nav_feedback)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@brarotro.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(zip, feedback.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
