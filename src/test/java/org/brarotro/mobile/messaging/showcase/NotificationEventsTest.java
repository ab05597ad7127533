/*
 * Tests how the app reacts to SDK notification events that arrive by three routes: app-wide
 * broadcasts limited to the app's package, LocalBroadcastManager broadcasts that reach the inbox's
 * receivers, and NOTIFICATION_TAPPED intents delivered to a running InboxActivity. actionTapped
 * builds the intent the SDK emits when a notification action is tapped, and stored finds a message
 * in the SDK's store by id. The effects are read from toasts, saved tapped actions, seen
 * timestamps, MO messages recorded by the platform server, and activities started from the inbox.
 * Background results land on the main looper, so the assertions poll it with await.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.brarotro.mobile.messaging.Event;
import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.dal.bundle.MessageBundleMapper;
import org.brarotro.mobile.messaging.geo.GeoEvent;
import org.brarotro.mobile.messaging.interactive.InteractiveEvent;
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.MessageDetailActivity;
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the SDK's notification events, through the manifest receiver and the inbox's receivers. */
public class NotificationEventsTest extends PlatformTest {

    /**
     * The action bundle carries "id" and "inputText", and the category bundle carries
     * "categoryId". A null message gives an empty bundle, so the intent then holds only category
     * and action; the tests use this to check that replies and mm_open cope with a missing
     * message.
     */
    private static Intent actionTapped(Message message, String category, String actionId, String input) {
        Bundle action = new Bundle();
        action.putString("id", actionId);
        action.putString("inputText", input);
        Bundle categoryBundle = new Bundle();
        categoryBundle.putString("categoryId", category);
        return new Intent(InteractiveEvent.NOTIFICATION_ACTION_TAPPED.getKey())
                .putExtras(message == null ? new Bundle() : MessageBundleMapper.messageToBundle(message))
                .putExtra(InteractiveEvent.EXTRA_CATEGORY, categoryBundle)
                .putExtra(InteractiveEvent.EXTRA_ACTION, action);
    }

    /**
     * Scans everything in the SDK's message store and returns null when no stored message has the
     * id.
     */
    private Message stored(String messageId) {
        for (Message message : MobileMessaging.getInstance(app).getMessageStore().findAll(app)) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void actionTappedReceiverRepliesAndMarksSeen() throws Exception {
        // The app code is kept so that MO can be switched on for this app on the platform later.
        String appCode = register();
        Message chat = message("How are you?");
        Message other = message("Other");
        store(chat, other);
        // Limiting the broadcast to the app's package is what lets the app's manifest receiver get
        // it.
        Intent reply = actionTapped(chat, "chat_message", "reply", "Fine").setPackage(app.getPackageName());

        app.sendBroadcast(reply);
        // With MO off, the reply fails with this toast. The tapped action is still saved and the
        // message is still marked seen, so those two steps do not depend on the send.
        assertEquals("Cannot send message: MO route is not enabled for this application", await(ShadowToast::getTextOfLatestToast));
        assertEquals("reply", PreferenceUtil.INSTANCE.getMessageTappedActions(app).get(chat.getMessageId()).getId());
        assertTrue(stored(chat.getMessageId()).getSeenTimestamp() > 0);

        // Turning on moEnabled for the app makes the same broadcast succeed. The toasts are reset
        // so that await cannot return the earlier error text.
        platform.app(appCode).addProperty("moEnabled", true);
        ShadowToast.reset();
        app.sendBroadcast(reply);
        assertEquals("Message sent", await(ShadowToast::getTextOfLatestToast));
        // The MO body is the action's input text, and customPayload.sender is this installation's
        // push registration id.
        assertEquals("Fine", platform.moMessages.get(0).get("body").getAsString());
        assertEquals(MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId(),
                platform.moMessages.get(0).getAsJsonObject("customPayload").get("sender").getAsString());

        ShadowToast.reset();
        // A reply with no message in the intent is still sent, and it becomes the second MO
        // message.
        app.sendBroadcast(actionTapped(null, "chat_message", "reply", "Again").setPackage(app.getPackageName()));
        assertEquals("Message sent", await(ShadowToast::getTextOfLatestToast));
        assertEquals("Again", platform.moMessages.get(1).get("body").getAsString());

        // mark_seen with an empty category marks the other message seen, but saves no tapped
        // action for it.
        app.sendBroadcast(actionTapped(other, "", "mark_seen", null).setPackage(app.getPackageName()));
        await(() -> stored(other.getMessageId()).getSeenTimestamp() > 0);
        assertNull(PreferenceUtil.INSTANCE.getMessageTappedActions(app).get(other.getMessageId()));
    }

    @Test
    public void tappedNotificationOpensTheDetailOnlyWithoutCategory() throws Exception {
        register();
        // The controller is kept so that newIntent reaches the same running inbox, as a tapped
        // notification would.
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class, new Intent(app, InboxActivity.class)).setup();
        Message categorized = message("categorized");
        categorized.setCategory("chat_message");
        controller.newIntent(new Intent(Event.NOTIFICATION_TAPPED.getKey())
                .putExtra(MessageBundleMapper.EXTRA_MESSAGE, MessageBundleMapper.messageToBundle(categorized)));
        // A message with a category opens nothing. Only a message without one leads to the detail.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.newIntent(new Intent(Event.NOTIFICATION_TAPPED.getKey())
                .putExtra(MessageBundleMapper.EXTRA_MESSAGE, MessageBundleMapper.messageToBundle(message("plain"))));
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives the whole message: its bundle maps back to a Message with the same
        // body.
        assertEquals("plain", Message.createFrom(detail.getBundleExtra(MessageDetailActivity.MESSAGE_BUNDLE_EXTRA_KEY)).getBody());
    }

    @Test
    public void inboxReceiversShowChatBadgeToastsAndActions() throws Exception {
        InboxActivity inbox = registeredInbox();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        Message chat = message("chat");
        chat.setCustomPayload(new JSONObject().put("isChat", true));
        // A received message whose payload has isChat true raises the chat counter in the drawer
        // to 1. The update is asynchronous, hence await.
        broadcasts.sendBroadcast(new Intent(Event.MESSAGE_RECEIVED.getKey()).putExtras(MessageBundleMapper.messageToBundle(chat)));
        await(() -> "1".contentEquals(((TextView) ((NavigationView) inbox.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_chat).getActionView()).getText()));

        broadcasts.sendBroadcast(new Intent(GeoEvent.GEOFENCE_AREA_ENTERED.getKey()).putExtras(MessageBundleMapper.messageToBundle(message("Welcome")))
                .putExtra(GeoEvent.EXTRA_GEO, "{\"triggeringLatitude\":45.8,\"triggeringLongitude\":15.97}"));
        assertEquals("Welcome (at 45.8:15.97)", await(ShadowToast::getTextOfLatestToast));

        // Error code 12 must show no toast while code 5 shows its message. Local broadcasts are
        // delivered in order, so once the second toast appears the first has been handled and the
        // count has risen by exactly one.
        int toasts = ShadowToast.shownToastCount();
        broadcasts.sendBroadcast(new Intent(Event.API_COMMUNICATION_ERROR.getKey()).putExtra(MobileMessaging.EXTRA_EXCEPTION,
                new MobileMessagingError("12", "filtered", MobileMessagingError.Type.SERVER_ERROR, null)));
        broadcasts.sendBroadcast(new Intent(Event.API_COMMUNICATION_ERROR.getKey()).putExtra(MobileMessaging.EXTRA_EXCEPTION,
                new MobileMessagingError("5", "Shown to the user", MobileMessagingError.Type.SERVER_ERROR, null)));
        await(() -> "Shown to the user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        broadcasts.sendBroadcast(actionTapped(message("invite"), "chat_invite", "invite", null));
        // peek leaves the intent in place for the next line, and await keeps polling until the
        // invite's chooser has started.
        await(() -> shadowOf(inbox).peekNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(inbox).getNextStartedActivity().getAction());

        broadcasts.sendBroadcast(actionTapped(null, "mm_open", "mm_open", null));
        // Idling the looper delivers the broadcast first, so the null below means mm_open without
        // a message started nothing, not that it had not run yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(inbox).getNextStartedActivity());
        broadcasts.sendBroadcast(actionTapped(message("open me"), "mm_open", "mm_open", null));
        Intent detail = await(() -> shadowOf(inbox).getNextStartedActivity());
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
