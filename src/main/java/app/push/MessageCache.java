/*
 * Uses a MessageDbHelper store to detect repeated push messages and keep it bounded. The stored
 * row count is read lazily on the first add and then kept in memory.
 */
package app.push;

import android.content.Context;

import app.push.db.MessageDbHelper;

public class MessageCache {

    private static final int MAX_SIZE = 1000;

    private static final int NOT_SET = -1;

    private int count = NOT_SET;

    private MessageDbHelper store;

    public MessageCache( Context context) {
        this.store = new MessageDbHelper( context);
    }

    public boolean isDuplicate( PushMessage pushMessage) {
        return store.hasMessage(pushMessage);
    }

    public void add(PushMessage m) {
        if (count == NOT_SET) {
            count = store.getCount();
        }
        store.saveMessage(m);
        count++;
        // Once the cached count passes 1000, the oldest rows are trimmed and the count is re-read
        // from the store, because the number removed is not known here.
        if (count > MAX_SIZE) {
            store.trimOldest();
            count = store.getCount();
        }
    }
}
