/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging;

import android.os.Bundle;

import java.util.UUID;

import org.brarotro.mobile.messaging.dal.bundle.MessageBundleMapper;
import org.json.JSONObject;

public class Message {
    public enum Status {UNKNOWN}

    private String messageId = UUID.randomUUID().toString();
    private String body;
    private String category;
    private boolean silent;
    private JSONObject customPayload;
    /** Internal data of the platform, JSON; a push without any carries an empty object. */
    private String internalData = "{}";
    private String contentUrl;
    private String webViewUrl;
    private long receivedTimestamp = System.currentTimeMillis();
    private long seenTimestamp;
    private long sentTimestamp;
    private Status status = Status.UNKNOWN;

    /** From a message bundle, or from extras that hold one under {@link MessageBundleMapper#EXTRA_MESSAGE}; null without a message id. */
    public static Message createFrom(Bundle bundle) {
        return MessageBundleMapper.messageFromBundle(bundle);
    }

    /** A chat message is one that the app sent as chat (its payload says isChat). */
    public boolean isChatMessage() {
        return customPayload != null && customPayload.optBoolean("isChat");
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public JSONObject getCustomPayload() {
        return customPayload;
    }

    public void setCustomPayload(JSONObject customPayload) {
        this.customPayload = customPayload;
    }

    public String getInternalData() {
        return internalData;
    }

    public void setInternalData(String internalData) {
        this.internalData = internalData;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public long getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    public long getSeenTimestamp() {
        return seenTimestamp;
    }

    public void setSeenTimestamp(long seenTimestamp) {
        this.seenTimestamp = seenTimestamp;
    }

    public long getSentTimestamp() {
        return sentTimestamp;
    }

    public void setSentTimestamp(long sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
