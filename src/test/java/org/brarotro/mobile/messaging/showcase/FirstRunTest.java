/*
 * Creates an app on the platform, opens the inbox with its code as if just after login, and waits
 * for the intro. It then checks that the platform knows the SDK's registration id, that the app
 * reads back the same id, and that the code was stored.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;

import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.MobileMessagingProperty;
import org.brarotro.mobile.messaging.showcase.api.CreateAppResponse;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.IntroActivity;
import org.brarotro.mobile.messaging.showcase.util.ApplicationInfo;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J3: the first inbox with a new app code registers with the platform, then opens the intro. */
public class FirstRunTest extends PlatformTest {

    @Test
    public void registersAndOpensTheIntro() throws Exception {
        CreateAppResponse created = createApp();
        // The code and name come as plain extras, the same keys login hands to the inbox.
        Intent intent = new Intent(app, InboxActivity.class).putExtra("appCode", created.getAppCode()).putExtra("appName", created.getName());
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();

        // The intro start is awaited because it follows asynchronous registration.
        Intent intro = await(() -> shadowOf(inbox).getNextStartedActivity());
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        String registrationId = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        // The platform must now hold an installation under the SDK's push registration id.
        assertNotNull(platform.installation(registrationId));
        // The app reads the same registration id back from the SDK's stored properties.
        assertEquals(registrationId, ApplicationInfo.INSTANCE.getMobileMessagingPropertyToString$showcase(app, MobileMessagingProperty.BRAROTRO_REGISTRATION_ID));
        assertEquals(created.getAppCode(), ApplicationProperty.APP_CODE.getString(app));
    }
}
