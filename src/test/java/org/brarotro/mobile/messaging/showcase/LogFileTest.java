/*
 * Writes through the SDK logger and reads files/ib/logcat.log back to check the line format and
 * the reset of an old file. Both checks share one file, so the reset is tested after the first two
 * lines are in place.
 */
package org.brarotro.mobile.messaging.showcase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.brarotro.mobile.messaging.logging.MobileMessagingLogger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J22: SDK log lines are appended to files/ib/logcat.log; a file untouched for 7 days starts afresh. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    @Test
    public void sdkLinesAreAppendedOneALineAndAnOldFileStartsAfresh() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ib/logcat.log");
        // A newline inside the message is written as a space, so each call stays on one line.
        MobileMessagingLogger.w("first\nline");
        MobileMessagingLogger.e("second", new IllegalStateException("boom"));
        String[] lines = new String(Files.readAllBytes(file.toPath())).split("\n");
        assertEquals(2, lines.length);
        // A line is a date-time, a tab, the level letter and tag, two tabs, the message and a
        // trailing space.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\dT[^\t]+\tW/MobileMessaging\t\tfirst line "));
        // A throwable is appended after that space as its class name and message.
        assertTrue(lines[1], lines[1].endsWith("\tE/MobileMessaging\t\tsecond java.lang.IllegalStateException: boom"));

        // Moving the file's modified time back seven days makes the next write replace the file,
        // so only the new line remains.
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)));
        MobileMessagingLogger.w("fresh");
        lines = new String(Files.readAllBytes(file.toPath())).split("\n");
        assertEquals(1, lines.length);
        assertTrue(lines[0].endsWith("fresh "));
    }
}
