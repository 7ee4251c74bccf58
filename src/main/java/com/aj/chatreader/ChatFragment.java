/*
 * Lists the tables of the app's chatDB SQLite database as chats, opens the tapped one in
 * ChatActivity, and lets a long press select several for deletion. onCreate opens or creates the
 * database, onViewCreated binds tableList to the list through CustomTableNameAdapter, and onResume
 * refills tableList from sqlite_master. Deletion first turns the selected positions into names. A
 * background thread then drops each table and deletes its folders under ChatReader/files and
 * ChatReader/.thumbs on external storage, and the dismiss listener of a progress dialog removes
 * the names from tableList. The adapter holds tableList itself, so each change to that list is
 * followed by notifyDataSetChanged.
 */
package com.aj.chatreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

/**
 * database and tableList are created in onCreate, before onViewCreated hands tableList to the
 * adapter; listView is only set in onViewCreated.
 */
public class ChatFragment extends Fragment {

    // class members
    SQLiteDatabase database;
    ArrayList<String> tableList;                               // tableList contains the names of the tables present in chatDB
    ListView listView;

    // required constructor
    public ChatFragment() {
        // required empty constructor
    }

    // provided factory method
    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    // initializing class members.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initializing tableList
        tableList = new ArrayList<>();

        // creating the database folder if not exists
        File databaseFolder= getContext().getDatabasePath("chatDB.db").getParentFile();
        // getDatabasePath only builds a path, so the parent directory is created here before
        // openOrCreateDatabase opens a file inside it.
        if(!databaseFolder.exists()){
            databaseFolder.mkdirs();
        }

        // creating database if not exists
        database = SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("chatDB.db"), null);

    }

    //inflates the fragment_chat layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    // sets up the custom_adapter for listView & handle item clicks for listView
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter gets this same tableList instance, so later adds in updateTableList and
        // removals in the dismiss listener show up once notifyDataSetChanged is called.
        listView = view.findViewById(R.id.chatlist);
        // using custom_adapter for listView
       final CustomTableNameAdapter customTableNameAdapter = new CustomTableNameAdapter(getContext(),R.layout.settingsitem, tableList);
        // sets customTableNameAdapter for listView
        listView.setAdapter(customTableNameAdapter);

        // handling listItem clicks of listView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a TextView whose text is the table name, so that text is passed on
                // as the chat_name extra.
                startActivity(new Intent(getActivity(),ChatActivity.class).
                        putExtra("chat_name",((TextView)view).getText()));
            }
        });


        // handling longClicks on listViews items for showing the ActionBar on top of screen
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // In CHOICE_MODE_MULTIPLE_MODAL a long press starts an action mode and rows become
        // checkable; the rows are CustomTextView, which implements Checkable and restyles itself
        // when checked.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Positions checked in the current action mode; the list is created in
            // onCreateActionMode and set to null in onDestroyActionMode.
            ArrayList<Integer> selectedList;
            // keeps track of the checked positions and shows their count as title
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                if(checked) {
                    selectedList.add(position);
                } else {
                    // Integer.valueOf makes remove match by value; with a plain int it would
                    // remove by index, so unchecking row 3 from [3, 7] would try to remove index 3
                    // instead of leaving [7].
                    selectedList.remove(Integer.valueOf(position));
                }
                // The title is the selection count, e.g. 2 after checking two rows.
                mode.setTitle(String.valueOf(selectedList.size()));
            }

            // inflates the menu of actionBar when a item of listView is longPressed
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.deletemenu, menu);
                // The status bar takes the action mode colour here and gets colorPrimaryDark back
                // in onDestroyActionMode.
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorActionMode));
                selectedList =  new ArrayList<>();
                return true;
            }

            // not in use but overrides from fragment
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            // handling item clicks of actionBar
            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
                if (item.getItemId() == R.id.deleteoption){
                    // Positions become names now, before any dialog, so the thread below works on
                    // a fixed list; e.g. positions [0, 2] of [a, b, c] give [a, c].
                    final ArrayList<String> selectedNames = new ArrayList<>();
                    for (Integer i : selectedList) {
                        selectedNames.add(tableList.get(i));
                    }
                    // In this dialog the positive button has the cancel label and does nothing,
                    // while deletion is attached to the negative button with the delete label.
                    new AlertDialog.Builder(getContext())
                            .setIcon(R.drawable.ic_delete)
                            .setTitle(getString(R.string.str_deleteq))
                            .setPositiveButton(R.string.str_cancel, null)
                            .setNegativeButton(R.string.str_delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The user cannot cancel this progress dialog, and it stays up
                                    // while the thread below works through the batch.
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.str_deleting)
                                            .setCancelable(false)
                                            .setMessage(" ")
                                            .setIcon(R.drawable.ic_delete)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                      @Override
                                                                      public void onDismiss(DialogInterface dialog) {
                                                                          // Names leave the list on the UI thread, only after
                                                                          // every table and folder in this batch has been handled.
                                                                          tableList.removeAll(selectedNames);
                                                                          ((CustomTableNameAdapter) listView.getAdapter()).notifyDataSetChanged();
                                                                          actionMode.finish();
                                                                      }
                                                                  }
                                            )
                                            .show();


                                    // Tables are dropped and folders deleted off the UI thread;
                                    // tableList is not touched here.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (String tablename : selectedNames){
                                                // quotes inside the identifier are escaped by doubling them
                                                database.execSQL("DROP TABLE IF EXISTS \""+tablename.replace("\"", "\"\"")+"\";");
                                                // Chat folders are named after the table wrapped in
                                                // double quotes, e.g. table chat1 uses folder
                                                // "chat1", as in the thumbnail path
                                                // CustomCursorAdapter builds; this reassignment
                                                // comes after the DROP so the SQL uses the raw name.
                                                tablename = "\"" + tablename + "\"";
                                                // Deletes the chat's folder under ChatReader/files
                                                // on the external storage root.
                                                deleteRecursive(
                                                                   new File(
                                                                               Environment
                                                                                       .getExternalStorageDirectory()
                                                                                       .getPath()
                                                                                       + File.separator
                                                                                       +"ChatReader"
                                                                                       +File.separator
                                                                                       +"files"
                                                                                       +File.separator
                                                                                       +tablename
                                                                   )
                                                );
                                                // Deletes the chat's thumbnail folder under
                                                // ChatReader/.thumbs.
                                                deleteRecursive(
                                                                   new File(
                                                                               Environment
                                                                                       .getExternalStorageDirectory()
                                                                                       .getPath()
                                                                                       +File.separator
                                                                                       +"ChatReader"
                                                                                       +File.separator
                                                                                       +".thumbs"
                                                                                       +File.separator
                                                                                       +tablename
                                                                   )
                                                );
                                            }
                                            // Dismissing the dialog runs its listener, which
                                            // removes the names and refreshes the list.
                                            alertDialog.dismiss();
                                        }
                                    }).start();
                                }
                            })
                            .show();
                } else if (item.getItemId() == R.id.selectall) {
                    selectedList.clear();
                    for (int i=0; i<tableList.size(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
                // Returning true marks the clicked action item as handled, whichever branch ran.
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Dropping the list ends this selection; the next action mode starts with a new
                // one.
                selectedList = null;
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });

    }

    // called on resuming of fragment
    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on each resume, so it reflects the database whenever the fragment
        // returns to the foreground.
        updateTableList();

    }

    // called on pausing of fragment
    @Override
    public void onPause() {
        super.onPause();

    }

    //gets the table names from the database and updates the listView
    private void updateTableList() {
        // The query reads every table name from sqlite_master; QueryLoader passes the resulting
        // cursor to the callback below.
        QueryLoader.loadQuery(getActivity(),
                database,
                "SELECT name FROM 'sqlite_master' WHERE type='table';",
                new QueryLoader.QueryCompletedCallback() {
                    @Override
                    public void onQueryCompleted(Cursor data) {
                        if (data.moveToFirst()) {
                            do{
                                String name = data.getString(data.getColumnIndex("name"));
                                // Names already listed are skipped, so repeated resumes add no
                                // duplicates.
                                if(!tableList.contains(name)){
                                    tableList.add(name);
                                }
                            }while (data.moveToNext());
                        }
                        data.close();
                        // android_metadata is the table Android adds to databases it opens to hold
                        // locale data; it is not a chat, so it is taken out of the list.
                        tableList.remove("android_metadata");
                        data.close();
                        ((CustomTableNameAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });

    }

    // deletes the given file from the storage of phone
    void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete only removes empty directories; a path that does
        // not exist is not a directory, so the call reaches delete and has no effect.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }


}
