/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.storage;

import android.content.Context;

import java.util.List;

import org.brarotro.mobile.messaging.Message;

public interface MessageStore {
    /** Newest first. */
    List<Message> findAll(Context context);

    /** Inserts, or replaces a message with the same id. */
    void save(Context context, Message... messages);

    void deleteAll(Context context);
}
