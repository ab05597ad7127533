/*
 * Opens a registered inbox and triggers drawer items through fromDrawer, which returns the intent
 * each item started. Invite is checked first with and then without a stored app code. Chat is
 * checked for showing its fragment in the inbox container and for hiding it again on back.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 and J17: invite shares a link text; chat shows the chat fragment and back hides it. */
public class DrawerActionsTest extends PlatformTest {

    @Test
    public void inviteSharesTheLinkTextOrSaysThereIsNoCode() throws Exception {
        InboxActivity inbox = registeredInbox();
        // fromDrawer gives back the intent the item started, or null when it started none; the
        // second half of this test relies on that null.
        Intent chooser = fromDrawer(inbox, R.id.nav_invite);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Try the push demo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull("no Branch service here, so no link", send.getStringExtra(Intent.EXTRA_TEXT));

        // With the stored app code removed, the invite item starts nothing and shows the reason in
        // a toast.
        ApplicationProperty.APP_CODE.putString(app, null);
        assertNull(fromDrawer(inbox, R.id.nav_invite));
        assertEquals("No application code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatShowsItsFragmentAndBackHidesIt() throws Exception {
        InboxActivity inbox = registeredInbox();
        // The chat item is visible once the inbox is registered.
        assertTrue(((NavigationView) inbox.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_chat).isVisible());
        fromDrawer(inbox, R.id.nav_chat);
        Fragment chat = inbox.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(chat.isVisible());
        assertEquals(View.VISIBLE, chat.getView().getVisibility());

        // Back hides the chat fragment rather than closing the inbox.
        inbox.onBackPressed();
        // Advancing the main looper by 10 ms runs the posted hide before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(chat.isHidden());
    }
}
