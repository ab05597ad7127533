/*
 * Sign-out tests from the inbox drawer. signOut selects the drawer item and confirms the dialog it
 * opens. On success the platform no longer knows the registration, the message store, default
 * preferences and app code are cleared, and login opens. With the platform stopped, an error toast
 * appears and the app code and registration id stay.
 */
package org.brarotro.mobile.messaging.showcase;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.showcase.ui.InboxActivity;
import org.brarotro.mobile.messaging.showcase.ui.LoginActivity;
import org.brarotro.mobile.messaging.storage.SQLiteMessageStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: sign out detaches and expires the registration on the platform, wipes local data and goes to login. */
public class SignOutTest extends PlatformTest {

    /**
     * This relies on the drawer action showing its AlertDialog at once, since it reads the latest
     * dialog on the very next step.
     */
    private void signOut(InboxActivity inbox) {
        ((NavigationView) inbox.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signOutWipesLocalDataAndOpensLogin() throws Exception {
        InboxActivity inbox = registeredInbox();
        String registrationId = MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId();
        // A saved message makes the emptiness check below prove that sign-out wipes the store.
        MobileMessaging.getInstance(app).getMessageStore().save(app, new Message());

        signOut(inbox);

        // Sign-out talks to the platform first, so the login screen only starts after that work
        // posts back.
        assertEquals(LoginActivity.class.getName(), await(() -> shadowOf(inbox).getNextStartedActivity()).getComponent().getClassName());
        assertNull(platform.installation(registrationId));
        // A new SQLiteMessageStore reads the same database, so this checks the data on disk, not a
        // cached instance.
        assertTrue(new SQLiteMessageStore().findAll(app).isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertNull(ApplicationProperty.APP_CODE.getString(app));
    }

    @Test
    public void failureKeepsTheDataAndSaysSo() throws Exception {
        InboxActivity inbox = registeredInbox();
        String appCode = ApplicationProperty.APP_CODE.getString(app);
        // With the server down, the call that expires the registration fails, and sign-out must
        // stop before wiping anything.
        platform.stop();

        signOut(inbox);

        assertEquals(app.getString(R.string.error_expire), await(ShadowToast::getTextOfLatestToast));
        // The inbox does not finish, so the user stays where they were.
        assertFalse(inbox.isFinishing());
        assertEquals(appCode, ApplicationProperty.APP_CODE.getString(app));
        assertNotNull(MobileMessaging.getInstance(app).getInstallation().getPushRegistrationId());
    }
}
