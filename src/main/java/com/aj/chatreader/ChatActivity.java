/*
 * Shows one imported chat, stored as its own SQLite table, as a scrolling list, and lets the user
 * star, copy, search and jump through its messages. onCreate opens the shared database and reads
 * the table name from the "chat_name" extra. It then fills the list through a QueryLoader callback
 * that builds the adapter, and every later query goes through the same loader and the same
 * database field. List items are tied to rows by the rule that position p is the row with _id p+1;
 * the star, copy and jump code all rely on it. Banner and interstitial ads are set up in onCreate
 * and started or torn down in onResume according to the "isAdsRemoved" preference.
 */
package com.aj.chatreader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.aj.chatreader.QueryLoader.QueryCompletedCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class ChatActivity extends AppCompatActivity {

    /**
     * Opened once in onCreate and shared by every query and update below; ChatCreater writes its
     * tables into the same chatDB.db file.
     */
    SQLiteDatabase database;
    /**
     * Stays null until the first query callback in onCreate sets it, so gotoBottom and the star
     * and unstar handlers need that load to have finished.
     */
    CustomCursorAdapter customCursorAdapter;
    ListView listView;
    /**
     * Raw chat name from the intent, unquoted; it goes through quoteIdentifier before each use in
     * SQL.
     */
    String tablename;
    AdView adView;
    private static final String INTER_AD_ID = "ca-app-pub-0000000000000000/0000000000";
    InterstitialAd interstitialAd;
    /**
     * Read from preferences at the end of onCreate and checked in onResume, which runs after it.
     */
    boolean isAdsFree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        MainActivity.changeBackground(this);

        //getting toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);        //setting toolbar back button

        Intent i = getIntent();
        // The launching intent must carry this extra, because a null name makes quoteIdentifier
        // throw a NullPointerException on the first query.
        tablename = i.getStringExtra("chat_name");
        actionBar.setTitle(tablename);

        listView = findViewById(R.id.msglist);
        listView.setDrawSelectorOnTop(true);

        //getting back ground from settings
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultPreferences", MODE_PRIVATE);
        // When the flag is set, the image saved as Wallpaper.jpg in the app's files directory is
        // used; otherwise the bundled chatback drawable is used.
        if (sharedPreferences.getBoolean("isWallpaper", false))
            getWindow().getDecorView().setBackground(Drawable.createFromPath(getFilesDir() + File.separator + "Wallpaper.jpg"));
        else
            getWindow().getDecorView().setBackground(getDrawable(R.drawable.chatback));

        // open database
        database = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(ChatCreater.databaseName), null);

        //giving option to star
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // Maps the list position to a row by adding one, e.g. the third item, position 2,
                // reads _id 3; the same mapping is used by the update and copy queries below.
                QueryLoader.loadQuery(ChatActivity.this, database, "SELECT starred FROM " + quoteIdentifier(tablename) + " WHERE _ID=" + (position + 1), new QueryCompletedCallback() {
                    @Override
                    public void onQueryCompleted(Cursor cursor) {
                        if (cursor.moveToFirst()) {
                            // A flag of 0 and a NULL flag (addMessage never sets it) both differ
                            // from "1", so both count as unstarred and get the star dialog.
                            if (!"1".equals(cursor.getString(cursor.getColumnIndex(ChatCreater.ChatEntry.COLUMN_NAME_STARRED)))) {
                                // Closed before the dialog opens because only the flag was needed;
                                // the copy button runs its own query when pressed.
                                cursor.close();
                                new AlertDialog.Builder(ChatActivity.this)
                                        .setTitle(R.string.str_starthis)
                                        .setNegativeButton(R.string.str_cancel, null)
                                        .setPositiveButton(R.string.str_star, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ContentValues cv = new ContentValues();
                                                // SQLite stores true as 1, which is what the "1"
                                                // check above and the starred=1 query in gotoStarred
                                                // look for.
                                                cv.put(ChatCreater.ChatEntry.COLUMN_NAME_STARRED, true);

                                                try {
                                                    database.update(quoteIdentifier(tablename), cv, "_id=" + (position + 1), null);
                                                    Toast.makeText(getApplicationContext(), R.string.str_starred, Toast.LENGTH_SHORT).show();
                                                    // Reloads the rows so the star shows or goes at once.
                                                    customCursorAdapter.getCursor().requery();
                                                    customCursorAdapter.notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    // Failures are only logged; the toast and the list
                                                    // refresh are skipped because they come after the
                                                    // update inside the try.
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .setNeutralButton(R.string.str_copy, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Reads the message fresh at click time rather than
                                                // keeping the first cursor open while the dialog is
                                                // up.
                                                QueryLoader.loadQuery(ChatActivity.this, database, "SELECT " + ChatCreater.ChatEntry.COLUMN_NAME_MESSAGE + " FROM " + quoteIdentifier(tablename) + " WHERE _ID=" + (position + 1), new QueryCompletedCallback() {
                                                    @Override
                                                    public void onQueryCompleted(Cursor cursor) {
                                                        // When no row has that _id, nothing is copied and no
                                                        // toast shows.
                                                        if (cursor.moveToFirst()) {
                                                            String copyText = cursor.getString(cursor.getColumnIndex(ChatCreater.ChatEntry.COLUMN_NAME_MESSAGE));
                                                            cursor.close();

                                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                            // "from ChatReader" is only the clip label; the
                                                            // copied text can be null for rows stored without a
                                                            // message.
                                                            ClipData clipData = ClipData.newPlainText("from ChatReader", copyText);
                                                            clipboard.setPrimaryClip(clipData);

                                                            Toast.makeText(getApplicationContext(), R.string.str_copied, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            } else {
                                // This branch handles a flag equal to "1", so the dialog offers
                                // unstar instead of star.
                                cursor.close();
                                new AlertDialog.Builder(ChatActivity.this)
                                        .setTitle(R.string.str_unstarthis)
                                        .setNegativeButton(R.string.str_cancel, null)
                                        .setPositiveButton(R.string.str_unstar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ContentValues cv = new ContentValues();
                                                // Stored as 0, so the row no longer matches
                                                // starred=1 and gotoStarred skips it.
                                                cv.put(ChatCreater.ChatEntry.COLUMN_NAME_STARRED, false);

                                                try {
                                                    database.update(quoteIdentifier(tablename), cv, "_id=" + (position + 1), null);
                                                    Toast.makeText(getApplicationContext(), R.string.str_unstarred, Toast.LENGTH_SHORT).show();
                                                    // Reloads the rows so the star shows or goes at once.
                                                    customCursorAdapter.getCursor().requery();
                                                    customCursorAdapter.notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .setNeutralButton(R.string.str_copy, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                QueryLoader.loadQuery(ChatActivity.this, database, "SELECT " + ChatCreater.ChatEntry.COLUMN_NAME_MESSAGE + " FROM " + quoteIdentifier(tablename) + " WHERE _ID=" + (position + 1), new QueryCompletedCallback() {
                                                    @Override
                                                    public void onQueryCompleted(Cursor cursor) {
                                                        if (cursor.moveToFirst()) {
                                                            String copyText = cursor.getString(cursor.getColumnIndex(ChatCreater.ChatEntry.COLUMN_NAME_MESSAGE));
                                                            cursor.close();

                                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                            ClipData clipData = ClipData.newPlainText("from ChatReader", copyText);
                                                            clipboard.setPrimaryClip(clipData);

                                                            Toast.makeText(getApplicationContext(), R.string.str_copied, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            }
                        }
                    }
                });
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        //set cursor
        QueryLoader.loadQuery(ChatActivity.this, database, "SELECT * FROM " + quoteIdentifier(tablename), new QueryCompletedCallback() {
            @Override
            public void onQueryCompleted(Cursor cursor) {
                customCursorAdapter = new CustomCursorAdapter(ChatActivity.this, cursor, tablename);
                listView.setAdapter(customCursorAdapter);
            }
        });

        //admob
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(INTER_AD_ID);
        // After an interstitial is closed, a new one is requested at once so it can be ready the
        // next time adinit runs.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        adView = findViewById(R.id.adViewinchat);
        // Read here rather than in onResume, so a change to the preference takes effect only when
        // the activity is created again.
        isAdsFree = getSharedPreferences("DefaultPreferences", MODE_PRIVATE).getBoolean("isAdsRemoved", false);
    }

    /**
     * Handles three cases: text search, the date jump, and everything else, which includes the
     * toolbar's home arrow and is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.searchchatoption) {

            // The dialog is shown before its views are looked up, because an AlertDialog's custom
            // layout is inflated only once it is shown.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(R.layout.searchalert).show();

            final EditText editText = alertDialog.findViewById(R.id.searchedittext);
            Button button = alertDialog.findViewById(R.id.searchbutton);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final String query = editText.getText().toString();
                    // Empty input does nothing and leaves the dialog open.
                    if (query.length() > 0) {

                        // Backslash is escaped first so the escapes added next are not doubled;
                        // then % and _ are escaped to match literally, and ' is doubled for the
                        // string literal. Example: 50%_off becomes '%50\%\_off%' ESCAPE '\'.
                        QueryLoader.loadQuery(ChatActivity.this, database, "SELECT _id FROM " + quoteIdentifier(tablename) + " WHERE message LIKE '%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''") + "%' ESCAPE '\\'", new QueryCompletedCallback() {
                            @Override
                            public void onQueryCompleted(final Cursor c) {

                                // With no match, a toast is shown and the cursor is closed;
                                // otherwise the cursor stays open for the action mode's up and
                                // down buttons.
                                if (c.getCount() > 0) {

                                    if (c.moveToFirst()) {
                                        //moving to first searched message
                                        int first = listView.getFirstVisiblePosition();
                                        do {
                                            int i = c.getInt(c.getColumnIndex("_id")) - 1;
                                            if (i > first) {
                                                listView.setSelection(i);
                                                break;
                                            }
                                        } while (c.moveToNext());
                                    }

                                    alertDialog.dismiss();

                                    //passing callback for contextual action mode
                                    final ActionMode.Callback callback = new ActionMode.Callback() {
                                        @Override
                                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                            MenuInflater inflater = mode.getMenuInflater();
                                            inflater.inflate(R.menu.searchmenu, menu);
                                            // Title is the total number of matches, e.g. "3".
                                            mode.setTitle(String.valueOf(c.getCount()));

                                            //changing status bar color according to search mode
                                            getWindow().setStatusBarColor(getResources().getColor(R.color.colorActionMode));
                                            return true;
                                        }

                                        @Override
                                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                            // Nothing in the menu changes after creation, so false
                                            // is returned.
                                            return false;
                                        }

                                        @Override
                                        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

                                            if (item.getItemId() == R.id.searchupmenu) {
                                                // Walks back from the last match to the nearest one
                                                // above the top row; with the top at 40 and matches
                                                // at 11, 40 and 89 it selects 11. If none lie above,
                                                // nothing moves.
                                                if (c.moveToLast()) {
                                                    int first = listView.getFirstVisiblePosition();
                                                    do {
                                                        int i = c.getInt(c.getColumnIndex("_id")) - 1;
                                                        if (i < first) {
                                                            listView.setSelection(i);
                                                            break;
                                                        }
                                                    } while (c.moveToPrevious());
                                                }
                                            } else if (item.getItemId() == R.id.searchdwnmenu) {
                                                // Same forward scan as the first jump, starting
                                                // again from the first match each time.
                                                if (c.moveToFirst()) {
                                                    int first = listView.getFirstVisiblePosition();
                                                    do {
                                                        int i = c.getInt(c.getColumnIndex("_id")) - 1;
                                                        if (i > first) {
                                                            listView.setSelection(i);
                                                            break;
                                                        }
                                                    } while (c.moveToNext());
                                                }
                                            } else {
                                                // Any other item ends the mode, which leads to
                                                // onDestroyActionMode.
                                                mode.finish();
                                            }
                                            return true;
                                        }

                                        @Override
                                        public void onDestroyActionMode(android.view.ActionMode mode) {
                                            // The search cursor is released here, after which the
                                            // up and down buttons can no longer run.
                                            c.close();
                                            //reverting status bar color
                                            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                                        }
                                    };

                                    startActionMode(callback);

                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.str_notfound, Toast.LENGTH_SHORT).show();
                                    c.close();
                                }
                            }
                        });
                    }
                }
            });
        } else if (item.getItemId() == R.id.datechatoption) {

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setView(R.layout.datesearchalert).show();

            final DatePicker datePicker = alertDialog.findViewById(R.id.datepicker);

            // setting date picker to date textView value
            String dateString = ((TextView) findViewById(R.id.datetextView)).getText().toString();
            try {
                // Example: "05/03/21" gives year 2021, month index 2 (DatePicker months start at
                // 0) and day 5. Other lengths leave the picker unchanged, and non-numeric parts
                // throw NumberFormatException, which the catch below logs.
                if (dateString.length() == 8) {
                    datePicker.updateDate(Integer.parseInt("20" + dateString.substring(6)), Integer.parseInt(dateString.substring(3, 5)) - 1, Integer.parseInt(dateString.substring(0, 2)));
                } else if (dateString.length() == 10) {
                    datePicker.updateDate(Integer.parseInt(dateString.substring(6)), Integer.parseInt(dateString.substring(3, 5)) - 1, Integer.parseInt(dateString.substring(0, 2)));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Button button = alertDialog.findViewById(R.id.datesearchbutton);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a zero-padded dd/mm/ so it matches the date text stored in the chat.
                    StringBuilder builder = new StringBuilder();
                    int day = datePicker.getDayOfMonth();
                    if (day < 10)
                        builder.append("0").append(day);
                    else
                        builder.append(day);
                    builder.append('/');

                    int month = datePicker.getMonth() + 1;
                    if (month < 10)
                        builder.append("0").append(month);
                    else
                        builder.append(month);
                    builder.append('/');

                    int year = datePicker.getYear();
                    // searchString takes the four-digit form, e.g. "05/03/2021", while builder
                    // goes on to the two-digit form "05/03/21", so the query matches either style.
                    final String searchString = builder.toString() + year;

                    builder.append(String.valueOf(year).substring(2));

                    // Only rows whose bywhom equals the marker value ';_;_;Notifier' are searched,
                    // and their message text is compared with both date strings, which hold only
                    // digits and slashes.
                    QueryLoader.loadQuery(ChatActivity.this, database, "SELECT _id FROM " + quoteIdentifier(tablename) + " WHERE (bywhom=';_;_;Notifier') and (message='" + builder.toString() + "' or message='" + searchString + "')", new QueryCompletedCallback() {
                        @Override
                        public void onQueryCompleted(Cursor cursor) {
                            if (cursor.getCount() > 0) {

                                if (cursor.moveToFirst()) {
                                    // Selects the first row the query returns and closes the
                                    // cursor.
                                    listView.setSelection(cursor.getInt(cursor.getColumnIndex("_id")) - 1);
                                    cursor.close();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.str_notfound, Toast.LENGTH_SHORT).show();
                                cursor.close();
                            }

                            // The dialog closes whether or not a date was found.
                            alertDialog.dismiss();
                        }
                    });
                }
            });
        }else
            onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chatmenu, menu);
        return true;
    }

    public void gotoBottom(View v) {
        // Last position is count minus one; the adapter from the initial load must already be set.
        listView.setSelection(customCursorAdapter.getCount() - 1);
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote so SQLite reads it as one
     * identifier, e.g. My "best" chat becomes "My ""best"" chat". ChatCreater quotes new table
     * names the same way.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void gotoStarred(View v) {

        // Moves to the next starred message below the top visible row; as with search, the top row
        // itself is skipped, and nothing moves if no starred row lies below.
        QueryLoader.loadQuery(ChatActivity.this, database, "SELECT _id FROM " + quoteIdentifier(tablename) + " WHERE starred=1", new QueryCompletedCallback() {
            @Override
            public void onQueryCompleted(Cursor cursor) {
                if (cursor.getCount() < 1) {
                    Toast.makeText(getApplicationContext(), R.string.str_nostarred, Toast.LENGTH_SHORT).show();
                    cursor.close();
                } else if (cursor.moveToFirst()) {
                    int first = listView.getFirstVisiblePosition();
                    do {
                        int i = cursor.getInt(cursor.getColumnIndex("_id")) - 1;
                        // Equivalent to i greater than first, so the first starred row strictly
                        // below the top row is chosen.
                        if (i - first > 0) {
                            listView.setSelection(i);
                            break;
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so ads are shown or requested each time the user returns to the
        // chat.
        if (!isAdsFree)
            adinit();
        else{
            // For ad-free users the banner is destroyed and the interstitial dropped; adinit is
            // not called while isAdsFree stays true, so the null field is not reached.
            adView.destroy();
            interstitialAd = null;
        }
    }

    private void adinit(){

        // When isOnline returns false, no ad is shown or requested.
        if (MainActivity.isOnline(this)) {
            // An interstitial loaded earlier is shown on this resume; otherwise one is requested
            // so it can be ready later.
            if (interstitialAd.isLoaded())
                interstitialAd.show();
            else
                interstitialAd.loadAd(new AdRequest.Builder().build());

            // No new banner request is made while one is still loading.
            if (!adView.isLoading()){
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }
}
