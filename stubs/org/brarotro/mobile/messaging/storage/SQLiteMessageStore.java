/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.brarotro.mobile.messaging.Message;
import org.brarotro.mobile.messaging.dal.bundle.MessageBundleMapper;

/** Messages in SQLite, one column a field of the message bundle. */
public class SQLiteMessageStore implements MessageStore {
    private static final String TABLE = "messages";
    private static final String[] TEXT = {"messageId", "body", "category", "customPayload", "internalData", "contentUrl", "webViewUrl", "status"};
    private static final String[] NUMBER = {"silent", "receivedTimestamp", "seenTimestamp", "sentTimestamp"};

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "mm_messages.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (messageId TEXT PRIMARY KEY, body TEXT, category TEXT, customPayload TEXT, "
                    + "internalData TEXT, contentUrl TEXT, webViewUrl TEXT, status TEXT, silent INTEGER, "
                    + "receivedTimestamp INTEGER, seenTimestamp INTEGER, sentTimestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public List<Message> findAll(Context context) {
        List<Message> messages = new ArrayList<>();
        try (SQLiteDatabase db = new Helper(context).getReadableDatabase();
             Cursor cursor = db.query(TABLE, null, null, null, null, null, "receivedTimestamp DESC")) {
            while (cursor.moveToNext()) {
                Bundle bundle = new Bundle();
                for (String column : TEXT) {
                    bundle.putString(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                bundle.putBoolean("silent", cursor.getInt(cursor.getColumnIndexOrThrow("silent")) != 0);
                for (int i = 1; i < NUMBER.length; i++) {
                    bundle.putLong(NUMBER[i], cursor.getLong(cursor.getColumnIndexOrThrow(NUMBER[i])));
                }
                messages.add(MessageBundleMapper.messageFromBundle(bundle));
            }
        }
        return messages;
    }

    @Override
    public void save(Context context, Message... messages) {
        try (SQLiteDatabase db = new Helper(context).getWritableDatabase()) {
            for (Message message : messages) {
                Bundle bundle = MessageBundleMapper.messageToBundle(message);
                ContentValues values = new ContentValues();
                for (String column : TEXT) {
                    values.put(column, bundle.getString(column));
                }
                values.put("silent", message.isSilent() ? 1 : 0);
                for (int i = 1; i < NUMBER.length; i++) {
                    values.put(NUMBER[i], bundle.getLong(NUMBER[i]));
                }
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    @Override
    public void deleteAll(Context context) {
        try (SQLiteDatabase db = new Helper(context).getWritableDatabase()) {
            db.delete(TABLE, null, null);
        }
    }
}
