/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.dal.bundle;

import android.os.Bundle;

import org.brarotro.mobile.messaging.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBundleMapper {
    public static final String EXTRA_MESSAGE = "org.brarotro.mobile.messaging.message";

    public static Bundle messageToBundle(Message message) {
        Bundle bundle = new Bundle();
        bundle.putString("messageId", message.getMessageId());
        bundle.putString("body", message.getBody());
        bundle.putString("category", message.getCategory());
        bundle.putBoolean("silent", message.isSilent());
        bundle.putString("customPayload", message.getCustomPayload() == null ? null : message.getCustomPayload().toString());
        bundle.putString("internalData", message.getInternalData());
        bundle.putString("contentUrl", message.getContentUrl());
        bundle.putString("webViewUrl", message.getWebViewUrl());
        bundle.putLong("receivedTimestamp", message.getReceivedTimestamp());
        bundle.putLong("seenTimestamp", message.getSeenTimestamp());
        bundle.putLong("sentTimestamp", message.getSentTimestamp());
        bundle.putString("status", message.getStatus().name());
        return bundle;
    }

    public static Message messageFromBundle(Bundle bundle) {
        if (bundle != null && bundle.getBundle(EXTRA_MESSAGE) != null) {
            bundle = bundle.getBundle(EXTRA_MESSAGE);
        }
        if (bundle == null || bundle.getString("messageId") == null) {
            return null;
        }
        Message message = new Message();
        message.setMessageId(bundle.getString("messageId"));
        message.setBody(bundle.getString("body"));
        message.setCategory(bundle.getString("category"));
        message.setSilent(bundle.getBoolean("silent"));
        try {
            String payload = bundle.getString("customPayload");
            message.setCustomPayload(payload == null ? null : new JSONObject(payload));
        } catch (JSONException e) {
            message.setCustomPayload(null);
        }
        message.setInternalData(bundle.getString("internalData", "{}"));
        message.setContentUrl(bundle.getString("contentUrl"));
        message.setWebViewUrl(bundle.getString("webViewUrl"));
        message.setReceivedTimestamp(bundle.getLong("receivedTimestamp"));
        message.setSeenTimestamp(bundle.getLong("seenTimestamp"));
        message.setSentTimestamp(bundle.getLong("sentTimestamp"));
        message.setStatus(Message.Status.valueOf(bundle.getString("status", Message.Status.UNKNOWN.name())));
        return message;
    }
}
