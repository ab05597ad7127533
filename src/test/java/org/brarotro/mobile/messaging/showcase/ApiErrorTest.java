/*
 * Drives two API errors into the app and checks their effect only through the log file the app
 * writes under its files directory. A user fetch fails with UNAUTHORIZED, and that error is logged
 * but not reported as non-fatal. A broadcast carrying an error with code 7 is both logged and
 * reported as non-fatal. Every check polls the file because the errors are handled asynchronously.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: an API error reaches ApiExceptionReceiver through the manifest and is logged for crash reports. */
public class ApiErrorTest extends PlatformTest {

    /**
     * A missing file reads as empty, so polling can start before the first line is written.
     */
    private String log() throws Exception {
        File file = new File(app.getFilesDir(), "ib/logcat.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void errorsAreLoggedAndCode7AlsoAsNonFatal() throws Exception {
        // No register call comes before this fetch, and the awaited line shows it fails with
        // UNAUTHORIZED.
        MobileMessaging.getInstance(app).fetchUser(null);
        await(() -> log().contains("Crashlytics log: MobileMessagingError{code='UNAUTHORIZED'"));
        // This error is logged but must not also be reported as non-fatal.
        assertFalse(log().contains("Crashlytics non-fatal"));

        // The broadcast is limited to this package and uses the action and extra key that the
        // receiver is declared for.
        app.sendBroadcast(new Intent("org.brarotro.mobile.messaging.API_COMMUNICATION_ERROR").setPackage(app.getPackageName())
                .putExtra("org.brarotro.mobile.messaging.exception", new MobileMessagingError("7", "quota", MobileMessagingError.Type.SERVER_ERROR, null)));
        await(() -> log().contains("Crashlytics non-fatal"));
        assertTrue(log().contains("code='7'"));
    }
}
