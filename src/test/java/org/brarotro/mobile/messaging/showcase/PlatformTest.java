package org.brarotro.mobile.messaging.showcase;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.showcase.api.CreateAppResponse;
import org.brarotro.mobile.messaging.showcase.api.MobileApiProvider;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import platform.PlatformServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs the platform stand-in in-process on the port of the app's brarotro_api_uri. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class PlatformTest {
    protected static final String USER = "demo";
    protected static final String PASSWORD = "secret";

    protected Application app;
    protected PlatformServer platform;

    @Before
    public void startPlatform() throws Exception {
        // LocalBroadcastManager keeps one instance for the process: drop the previous test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        platform = new PlatformServer(Uri.parse(app.getString(R.string.brarotro_api_uri)).getPort(), USER + ":" + PASSWORD);
        platform.start();
    }



    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    protected static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Clicks the view that shows this text, as the user does. */
    protected static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        found.get(0).performClick();
    }

    /** Presses the positive button of a dialog (framework or AppCompat) and runs what it posts. */
    protected static void ok(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A demo app created on the platform through the app's own MobileApi. */
    protected CreateAppResponse createApp() {
        return new MobileApiProvider(app).createOrGetDemoApplication(USER, PASSWORD).blockingGet();
    }

    /** The first run done: the app's code stored, the SDK registered, the intro passed. Returns the app code. */
    protected String register() throws Exception {
        CreateAppResponse created = createApp();
        Intent intent = new Intent(app, InboxActivity.class).putExtra("appCode", created.getAppCode()).putExtra("appName", created.getName());
        Robolectric.buildActivity(InboxActivity.class, intent).setup();
        await(() -> MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        PreferenceUtil.INSTANCE.setFirstRun(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return created.getAppCode();
    }

    protected InboxActivity openInbox() throws Exception {
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, new Intent(app, InboxActivity.class)).setup().get();
        assertNotNull(inbox.findViewById(R.id.messagesListView));
        return inbox;
    }

    protected InboxActivity registeredInbox() throws Exception {
        register();
        return openInbox();
    }

    /** Taps a drawer item (activities start 300 ms later) and returns the intent it started, if any. */
    protected static Intent fromDrawer(InboxActivity inbox, int item) {
        ((NavigationView) inbox.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(inbox).getNextStartedActivity();
    }

    protected static Message message(String body) {
        Message message = new Message();
        message.setBody(body);
        return message;
    }

    protected void store(Message... messages) {
        MobileMessaging.getInstance(app).getMessageStore().save(app, messages);
    }
}
