/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.chat.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

/** Plain stand-in for the chat screen: a page that hands back to its host on back. */
public class InAppChatFragment extends Fragment {

    public interface InAppChatActionBarProvider {
        ActionBar getOriginalSupportActionBar();

        void onInAppChatBackPressed();
    }

    private final OnBackPressedCallback back = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ((InAppChatActionBarProvider) requireActivity()).onInAppChatBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, back);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        back.setEnabled(!hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText("Chat");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
        return view;
    }
}
