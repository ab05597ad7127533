/*
 * Robolectric tests of the message detail screen, run against the in-process PlatformServer that
 * PlatformTest starts before each test. Each test registers the app, builds a Message, hands it to
 * MessageDetailActivity as a bundle through open(), and then reads views, result codes and started
 * intents from the activity's shadow. The first test also checks what opening the detail does
 * elsewhere: the stored copy gains a seen timestamp and the platform records the id as seen. The
 * second test serves a PNG from a local HttpServer, and the third follows a tapped geo area into
 * MapActivity.
 */
package org.brarotro.mobile.messaging.showcase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.MobileMessagingProperty;
import org.brarotro.mobile.messaging.dal.bundle.MessageBundleMapper;
import org.brarotro.mobile.messaging.showcase.ui.MapActivity;
import org.brarotro.mobile.messaging.showcase.ui.MessageDetailActivity;
import org.brarotro.mobile.messaging.util.PreferenceHelper;
import org.brarotro.mobile.messaging.view.WebViewActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 and J8: the message detail, and a geo message's areas on the map. */
public class MessageDetailTest extends PlatformTest {

    /**
     * Starts the detail the way the app does, with the message mapped to a bundle under
     * MESSAGE_BUNDLE_EXTRA_KEY. setup() runs create, start and resume, so the views are filled
     * before callers read them.
     */
    private MessageDetailActivity open(Message message) {
        Intent intent = new Intent(app, MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.MESSAGE_BUNDLE_EXTRA_KEY, MessageBundleMapper.messageToBundle(message));
        return Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
    }

    /**
     * Throws if the id is absent, because findViewById then returns null, or if the view is not a
     * TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMessageMarksItSeenOnceAndShares() throws Exception {
        register();
        Message message = message("Hello");
        message.setWebViewUrl("http://localhost:1/page");
        // The silent flag is what makes the type row read Silent, and the key/value payload
        // becomes the list row "key : value".
        message.setSilent(true);
        message.setCustomPayload(new JSONObject().put("key", "value"));
        // Nothing is expected to answer on port 1 of this machine, so the test later waits for the
        // content error view rather than the image.
        message.setContentUrl("http://localhost:1/image.png");
        store(message);
        // Puts the id in the SDK's unreported message ids, which is why the delivery report status
        // below reads Not sent.
        PreferenceHelper.appendToStringArray(app, MobileMessagingProperty.BRAROTRO_UNREPORTED_MESSAGE_IDS.getKey(), message.getMessageId());

        MessageDetailActivity detail = open(message);
        assertEquals(message.getMessageId(), text(detail, R.id.tv_message_id_content));
        assertEquals("Not sent", text(detail, R.id.tv_delivery_report_status_content));
        assertEquals("Hello", text(detail, R.id.tv_text_content));
        assertEquals("Silent", text(detail, R.id.tv_type_content));
        ListView payload = detail.findViewById(R.id.lv_custom_payload);
        assertEquals("key : value", payload.getAdapter().getItem(0));
        // The first opening of an unseen message sets RESULT_OK with the message id as the result
        // data. The reopening at the end of the test shows that an already seen copy gives
        // RESULT_CANCELED instead.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(message.getMessageId(), shadowOf(detail).getResultIntent().getDataString());
        assertTrue(MobileMessaging.getInstance(app).getMessageStore().findAll(app).get(0).getSeenTimestamp() > 0);
        // The seen report reaches the platform from background work, so this polls the main looper
        // rather than asserting at once.
        await(() -> platform.seenMessageIds.contains(message.getMessageId()));
        await(() -> detail.findViewById(R.id.tv_content_error).getVisibility() == View.VISIBLE);

        detail.findViewById(R.id.tv_web_view_url_content).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:1/page", web.getStringExtra("ib_webview_url"));

        // Sharing wraps the real intent in an ACTION_CHOOSER intent, so the text is read from the
        // EXTRA_INTENT it carries.
        shadowOf(detail).clickMenuItem(R.id.action_message_share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("IB PUSH MESSAGE:\n{\n  ") && shared.contains("body=Hello"));

        // This is the stored copy, which now has the seen timestamp set by the first opening.
        MessageDetailActivity again = open(MobileMessaging.getInstance(app).getMessageStore().findAll(app).get(0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void contentImageIsLoadedFromAUrlOnThisMachine() throws Exception {
        register();
        // Port 0 lets the system choose a free port, which is read back when the content URL is
        // built. A backlog of 0 means the system default.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/image.png", exchange -> {
            // The path is relative to the working directory, so the test needs a parent directory
            // that holds src/main/res.
            byte[] png = Files.readAllBytes(Paths.get("../src/main/res/drawable-mdpi/ic_location.png"));
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        Message message = message("With image");
        message.setContentUrl("http://localhost:" + images.getAddress().getPort() + "/image.png");
        MessageDetailActivity detail = open(message);
        // The image view only shows once the download finishes. The progress bar must be gone by
        // then.
        await(() -> detail.findViewById(R.id.iv_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.pb_content).getVisibility());
        images.stop(0);
    }

    @Test
    public void geoMessageListsItsAreasAndOpensTheMap() throws Exception {
        register();
        Message message = message("Entered");
        // Each geo entry is listed as its title and radius in metres: title Office with radius 100
        // gives "Office (100m)".
        message.setInternalData("{\"geo\":[{\"title\":\"Office\",\"latitude\":45.8,\"longitude\":15.97,\"radius\":100}]}");
        MessageDetailActivity detail = open(message);
        ListView areas = detail.findViewById(R.id.lv_geofences);
        assertEquals(View.VISIBLE, areas.getVisibility());
        assertEquals("Office (100m)", areas.getAdapter().getItem(0));

        // The shadow ListView has no child views until populateItems(), and performItemClick needs
        // them.
        shadowOf(areas).populateItems();
        shadowOf(areas).performItemClick(0);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The map shows the area's title, and as subtitle latitude and longitude joined by a
        // colon: 45.8 and 15.97 give "45.8:15.97".
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("Office", map.getSupportActionBar().getTitle().toString());
        assertEquals("45.8:15.97", map.getSupportActionBar().getSubtitle().toString());
    }
}
