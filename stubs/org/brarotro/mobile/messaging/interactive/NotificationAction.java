/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.interactive;

import android.os.Bundle;

public class NotificationAction {
    private String id;
    private int titleResourceId;
    private int icon;
    private int inputPlaceholderResourceId;
    private String inputText;

    public static NotificationAction createFrom(Bundle extras) {
        Bundle bundle = extras == null ? null : extras.getBundle(InteractiveEvent.EXTRA_ACTION);
        if (bundle == null) {
            return null;
        }
        NotificationAction action = new Builder().withId(bundle.getString("id"))
                .withTitleResourceId(bundle.getInt("titleResourceId"))
                .withIcon(bundle.getInt("icon"))
                .withInput(bundle.getInt("inputPlaceholderResourceId"))
                .build();
        action.inputText = bundle.getString("inputText");
        return action;
    }

    public String getId() {
        return id;
    }

    public int getTitleResourceId() {
        return titleResourceId;
    }

    /** What the user typed into an action with input. */
    public String getInputText() {
        return inputText;
    }

    public static class Builder {
        private final NotificationAction action = new NotificationAction();

        public Builder withId(String id) {
            action.id = id;
            return this;
        }

        public Builder withTitleResourceId(int titleResourceId) {
            action.titleResourceId = titleResourceId;
            return this;
        }

        public Builder withIcon(int icon) {
            action.icon = icon;
            return this;
        }

        public Builder withInput(int placeholderResourceId) {
            action.inputPlaceholderResourceId = placeholderResourceId;
            return this;
        }

        public NotificationAction build() {
            return action;
        }
    }
}
