/*
 * Stores messages in the SDK's message store and opens the inbox to check how message data drives
 * the rows, icons, bold unseen style, tapped actions and the drawer's unread badge. The small
 * helpers read the badge, populate the list views and test boldness, and received sets the
 * timestamp that orders the rows. The second test runs the mark-all-seen and erase menu actions,
 * then checks the store, the platform, the list and the badge after each.
 */
package org.brarotro.mobile.messaging.showcase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Collections;

import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.interactive.NotificationAction;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.MessageDetailActivity;
import org.brarotro.mobile.messaging.showcase.util.PreferenceUtil;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 and J6: the inbox lists the stored messages; mark all seen and erase. */
public class InboxTest extends PlatformTest {

    /**
     * The inbox drawer item's action view is the unread badge. Its text is the unseen count, or
     * empty when there is none.
     */
    private static TextView badge(InboxActivity inbox) {
        return (TextView) ((NavigationView) inbox.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_inbox).getActionView();
    }

    /**
     * Views are populated before returning so that getChildAt reaches the row views.
     */
    private static ListView list(InboxActivity inbox) {
        ListView list = inbox.findViewById(R.id.messagesListView);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * A null typeface counts as not bold; otherwise only the BOLD bit of the style is tested, so
     * bold italic also passes.
     */
    private static boolean bold(TextView text) {
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * The received timestamp sets the list order, newest first.
     */
    private static Message received(String body, long at) {
        Message message = message(body);
        message.setReceivedTimestamp(at);
        return message;
    }

    @Test
    public void listsTheStoredMessagesAndOpensOne() throws Exception {
        register();
        // Receive times 3000, 2000 and 1000 put geo, silent and tapped in rows 0, 1 and 2.
        Message geo = received("geo", 3000);
        // Internal data with a geo key marks this as a location message, which gets the location
        // icon.
        geo.setInternalData("{\"geo\":[]}");
        Message silent = received("silent", 2000);
        silent.setSilent(true);
        // The seen timestamp makes this row plain and keeps it out of the unread count. Only geo
        // and tapped count, so the badge reads 2.
        silent.setSeenTimestamp(2500);
        Message tapped = received("tapped", 1000);
        store(geo, silent, tapped);
        // A stored tapped action with the accept title makes the tapped row show Accept.
        PreferenceUtil.INSTANCE.appendMessageTappedActions(app, Collections.singletonMap(tapped.getMessageId(), new NotificationAction.Builder()
                .withId("mm_accept").withTitleResourceId(org.brarotro.mobile.messaging.resources.R.string.mm_button_accept).build()));

        InboxActivity inbox = openInbox();
        ListView list = list(inbox);
        assertEquals(3, list.getAdapter().getCount());
        TextView geoText = list.getChildAt(0).findViewById(R.id.tv_message_text);
        assertEquals("geo", geoText.getText().toString());
        assertTrue(bold(geoText));
        ImageView geoIcon = list.getChildAt(0).findViewById(R.id.iv_message_type);
        assertEquals(R.drawable.ic_location, shadowOf(geoIcon.getDrawable()).getCreatedFromResId());
        assertFalse(bold(list.getChildAt(1).findViewById(R.id.tv_message_text)));
        ImageView silentIcon = list.getChildAt(1).findViewById(R.id.iv_message_type);
        assertEquals(R.drawable.ic_volume_off, shadowOf(silentIcon.getDrawable()).getCreatedFromResId());
        TextView action = list.getChildAt(2).findViewById(R.id.tv_performed_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Accept", action.getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_performed_action).getVisibility());
        // The badge is awaited because its count is set asynchronously.
        await(() -> "2".contentEquals(badge(inbox).getText()));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        // Handing the detail screen's result back to the inbox drops the badge from 2 to 1 with no
        // wait, as the opened geo message now counts as seen.
        shadowOf(inbox).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("1", badge(inbox).getText().toString());
    }

    @Test
    public void markAllSeenThenErase() throws Exception {
        register();
        Message first = message("first");
        Message second = message("second");
        store(first, second);
        InboxActivity inbox = openInbox();
        // Both stored messages are unseen, so the badge starts at 2.
        await(() -> "2".contentEquals(badge(inbox).getText()));

        shadowOf(inbox).clickMenuItem(R.id.action_mark_all_seen);
        // An empty badge, not 0, shows that nothing is unseen.
        await(() -> badge(inbox).getText().length() == 0);
        for (Message message : MobileMessaging.getInstance(app).getMessageStore().findAll(app)) {
            assertTrue(message.getSeenTimestamp() > 0);
        }
        // Seen reports reach the platform asynchronously, so they are awaited separately from the
        // local timestamps.
        await(() -> platform.seenMessageIds.contains(first.getMessageId()) && platform.seenMessageIds.contains(second.getMessageId()));

        // Erasing clears the store, the list and the badge and shows the empty state; none of
        // these is awaited.
        shadowOf(inbox).clickMenuItem(R.id.action_erase_inbox);
        assertTrue(MobileMessaging.getInstance(app).getMessageStore().findAll(app).isEmpty());
        assertEquals(0, list(inbox).getAdapter().getCount());
        assertEquals("", badge(inbox).getText().toString());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.ll_empty_state).getVisibility());
    }
}
