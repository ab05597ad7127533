/*
 * Starts the inbox with an app code and name carried either as Branch intent data or as plain
 * extras. It checks that both are stored and that the SDK switches to the code, with no login
 * screen involved. The first start also waits for the intro, while the second only checks the
 * stored values. The last lines check the helper that picks a demo link out of a view intent.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;
import android.net.Uri;

import org.brarotro.mobile.messaging.MobileMessagingCore;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.IntroActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.branch.referral.Defines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J20: an app code and name from the intent (extras, Branch data or a demo link) start the app without login. */
public class DeepLinkTest extends PlatformTest {

    @Test
    public void codeFromExtrasOrBranchDataIsSavedAndUsedWithoutLogin() throws Exception {
        // The code is created on the platform so that registration can succeed, after which the
        // intro is the next screen.
        String appCode = createApp().getAppCode();
        // The code and name arrive only as Branch JSON under the library's own intent key, with no
        // plain extras.
        Intent branch = new Intent(app, InboxActivity.class)
                .putExtra(Defines.IntentKeys.BranchData.getKey(), "{\"appCode\":\"" + appCode + "\",\"appName\":\"Linked\"}");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, branch).setup().get();
        // The wait is needed because the intro starts only after asynchronous work.
        Intent next = await(() -> shadowOf(inbox).getNextStartedActivity());
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(appCode, ApplicationProperty.APP_CODE.getString(app));
        assertEquals("Linked", ApplicationProperty.APP_NAME.getString(app));
        // The SDK's own application code changes too, not just the app's stored copy.
        assertEquals(appCode, MobileMessagingCore.getApplicationCode(app));

        // Plain appCode and appName extras overwrite the stored values. This code was not created
        // on the platform, so only the stored values are checked.
        Intent extras = new Intent(app, InboxActivity.class).putExtra("appCode", "other").putExtra("appName", "Other");
        Robolectric.buildActivity(InboxActivity.class, extras).setup();
        assertEquals("other", ApplicationProperty.APP_CODE.getString(app));
        assertEquals("Other", ApplicationProperty.APP_NAME.getString(app));

        // getBranchLink returns the intent's data as a string for the demo-link host, and null for
        // the other host tried here.
        LinkDataInspector links = new LinkDataInspector();
        assertEquals("https://demo.link.example/x", links.getBranchLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.link.example/x"))));
        assertNull(links.getBranchLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x"))));
    }
}
