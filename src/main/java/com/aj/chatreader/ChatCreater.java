/*
 * Creates a new chat table in the shared chatDB.db file and fills it one row at a time. The
 * constructor opens the database, picks a name not used by any existing table (ignoring case) and
 * creates the table. addMessage then inserts into it, and close ends the connection. After
 * construction tableName holds the quoted form, which getTableName returns.
 */
package com.aj.chatreader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

class ChatCreater {

    private SQLiteDatabase database;
    private Context context;
    private String tableName;

    static final String databaseName = "chatDB.db";
    private static final int databaseVersion = 1;

    /**
     * Column names are shared with ChatActivity; _ID comes from BaseColumns as "_id".
     */
    static class ChatEntry implements BaseColumns {
        static final String COLUMN_NAME_DATE = "msgdate";
        static final String COLUMN_NAME_TIME = "msgtime";
        static final String COLUMN_NAME_BYWHOM = "bywhom";
        static final String COLUMN_NAME_MESSAGE = "message";
        static final String COLUMN_NAME_ATTACHMENT = "attachment";
        static final String COLUMN_NAME_STARRED = "starred";
    }

    /**
     * context must be an Activity, because createDatabase casts it to post the rename toast on the
     * UI thread.
     */
    ChatCreater(Context context,String tablename) {
        this.context = context;
        this.tableName = tablename;
        createDatabase();
    }

    private void createDatabase() {
        // open database
        database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(databaseName), null);
        database.setVersion(databaseVersion);

        ArrayList<String> list = new ArrayList<>();
        // Collects the existing table names without quotes and in lower case, so they can be
        // compared with the raw chat name the way SQLite compares names, ignoring case.
        Cursor c = database.query("sqlite_master", new String[]{"name"}, "type=?", new String[]{"table"}, null, null, null);

        //To prevent duplicate chat name
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.ROOT));
            } while (c.moveToNext());
        }
        c.close();

        String name = tableName;

        // Suffixes always extend the original name, e.g. with "Chat" and "chat 1" taken, it tries
        // "Chat 1", then settles on "Chat 2".
        int i = 1;
        while (list.contains(name.toLowerCase(Locale.ROOT))){
            name = this.tableName+" "+i;
            i++;
        }
        //Notifying user chat name changed
        if (!name.equals(tableName)) {
            final String finalName = name;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.str_changingchatname,finalName), Toast.LENGTH_LONG).show();
                }
            });
        }
        this.tableName = name;

        // Quoting comes after the uniqueness check, so the comparison above uses the raw name.
        tableName = "\"" + tableName.replace("\"", "\"\"") + "\"";        //quoting the table name for SQL

        String SQL_CREATE_ENTRY = "CREATE TABLE " + tableName + " (" +
                ChatEntry._ID + " INTEGER PRIMARY KEY UNIQUE NOT NULL," +
                ChatEntry.COLUMN_NAME_DATE + " TEXT," +
                ChatEntry.COLUMN_NAME_TIME + " TEXT," +
                ChatEntry.COLUMN_NAME_BYWHOM + " TEXT," +
                ChatEntry.COLUMN_NAME_MESSAGE + " TEXT," +
                ChatEntry.COLUMN_NAME_ATTACHMENT + " TEXT," +
                ChatEntry.COLUMN_NAME_STARRED + " BOOL)";

        database.execSQL(SQL_CREATE_ENTRY);
    }

    long addMessage(String msgdate, String msgtime, String bywhom, String message, String attachment) {
        ContentValues cv = new ContentValues();

        cv.put(ChatEntry.COLUMN_NAME_DATE, msgdate);
        cv.put(ChatEntry.COLUMN_NAME_TIME, msgtime);
        cv.put(ChatEntry.COLUMN_NAME_BYWHOM, bywhom);
        // A null or empty message or attachment is left out, so that column stays NULL; starred is
        // never set here.
        if (message != null && message.length() > 0)
            cv.put(ChatEntry.COLUMN_NAME_MESSAGE, message);
        if (attachment != null && attachment.length() > 0) {
            cv.put(ChatEntry.COLUMN_NAME_ATTACHMENT, attachment);
        }
        // insert returns the new row id, or -1 if the row could not be added.
        return database.insert(tableName, null, cv);
    }

    public String getTableName() {
        return tableName;
    }

    void close() {
        database.close();
    }
}
