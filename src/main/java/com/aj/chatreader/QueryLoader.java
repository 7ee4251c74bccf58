/*
 * Runs a raw SQL query on a new thread and passes the resulting cursor to the callback on the
 * activity's UI thread.
 */
package com.aj.chatreader;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QueryLoader {

    static void loadQuery(Activity activity, SQLiteDatabase database, String query, QueryCompletedCallback queryCompletedCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = database.rawQuery(query,null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the query still runs, but the cursor goes to no
                        // one; it is never closed here.
                        if (queryCompletedCallback != null) {
                            queryCompletedCallback.onQueryCompleted(cursor);
                        }
                    }
                });
            }
        }).start();
    }

    interface QueryCompletedCallback {
        void onQueryCompleted(Cursor cursor);
    }
}
