/*
 * Starts PlatformServer on the port from brarotro_api_uri and boots the app from its launcher
 * intent. It builds each activity in turn, following the next started intent as long as the
 * current activity finishes itself. It then prints the visible texts of the screen it lands on and
 * renders that screen's decor view into a PNG. Native graphics mode and the fixed
 * w360dp-h640dp-mdpi qualifiers make the drawing produce real pixels at a known screen size. main
 * runs the test through JUnitCore and turns its result into the exit code.
 */
package org.brarotro.mobile.messaging.showcase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import platform.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: starts the platform stand-in, boots the app through its manifest (Application class, launcher activity),
 * follows the screens it starts, prints the texts of the visible views of the screen it lands on
 * and writes a screenshot to target/start.png. Surefire leaves it out; main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.brarotro_api_uri)).getPort();
        new PlatformServer(port, "demo:secret").start();
        System.out.println("Platform stand-in: http://localhost:" + port + "/ (account demo:secret)");
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // An activity that finishes during setup hands over to the activity it started. The first
        // one that stays open ends the loop and is the screen that gets printed.
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started: " + type.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which the configured screen qualifiers
        // determine.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, so hidden screens print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, so empty inputs still show what
            // they ask for.
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  " + text.getClass().getSimpleName() + ": [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Exits with 0 when every test passes and 1 otherwise, after printing each failure's trace.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
