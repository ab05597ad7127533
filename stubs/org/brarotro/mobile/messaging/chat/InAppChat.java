/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.chat;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.brarotro.mobile.messaging.MobileMessagingCore;
import org.brarotro.mobile.messaging.chat.core.InAppChatEvent;
import org.brarotro.mobile.messaging.chat.properties.MobileMessagingChatProperty;
import org.brarotro.mobile.messaging.chat.properties.PropertyHelper;
import org.brarotro.mobile.messaging.chat.view.InAppChatFragment;

/** The chat service is not rebuilt: activating configures a widget for the app code, and the fragment is a plain stand-in. */
public class InAppChat {
    private static final String TAG = "InAppChatFragment";
    private final Context context;

    private InAppChat(Context context) {
        this.context = context;
    }

    public static InAppChat getInstance(Context context) {
        return new InAppChat(context.getApplicationContext());
    }

    public void activate() {
        PropertyHelper.getDefaultMMSharedPreferences(context).edit()
                .putString(MobileMessagingChatProperty.IN_APP_CHAT_WIDGET_ID.getKey(), "widget-" + MobileMessagingCore.getApplicationCode(context))
                .apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(InAppChatEvent.CHAT_CONFIGURATION_SYNCED.getKey()));
    }

    public void showInAppChatFragment(FragmentManager fragmentManager, int containerId) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragmentManager.beginTransaction().add(containerId, new InAppChatFragment(), TAG).commit();
        } else {
            fragmentManager.beginTransaction().show(fragment).commit();
        }
    }

    public void hideInAppChatFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) {
            fragmentManager.beginTransaction().hide(fragment).commit();
        }
    }
}
