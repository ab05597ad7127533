package org.brarotro.mobile.messaging.showcase;

import org.brarotro.mobile.messaging.showcase.api.MobileApiProvider;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J23: the MO check answers the platform's flag for the app code, and false on any failure. */
public class MoEnabledTest extends PlatformTest {

    @Test
    public void answersThePlatformsFlagAndFalseOnFailure() {
        String appCode = createApp().getAppCode();
        MobileApiProvider provider = new MobileApiProvider(app);
        assertFalse(provider.getIsMoEnabled(appCode).blockingGet());
        platform.app(appCode).addProperty("moEnabled", true);
        assertTrue(provider.getIsMoEnabled(appCode).blockingGet());
        assertFalse(provider.getIsMoEnabled("unknown").blockingGet());
        platform.stop();
        assertFalse(provider.getIsMoEnabled(appCode).blockingGet());
    }
}
