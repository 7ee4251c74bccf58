/*
 * Shows the stored thumbnails in a grid, lets several be selected and deleted together, and opens
 * ImageViewer on a tapped item. Each resume rebuilds the grid's list with a background scan. The
 * scan drops paths whose file is gone, adds new files found in the subfolders of the thumbnails
 * directory, and hands the result back to the UI thread. Deleting runs on a worker thread behind a
 * non-cancelable dialog. The grid's list drops the deleted paths only when that dialog is
 * dismissed.
 */
package com.aj.chatreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class MediaFragment extends Fragment {

    GridView gridView;
    /**
     * Thumbnail paths backing the grid, changed only in place and followed by
     * notifyDataSetChanged.
     */
    ArrayList<String> arrayList;

    public MediaFragment() { /* Required empty public constructor */}

    public static MediaFragment newInstance() { return new MediaFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrayList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = view.findViewById(R.id.gridview);
        // The adapter is built from the same list object that updateView later fills.
        CustomGridAdapter customGridAdapter = new CustomGridAdapter(getContext(),arrayList);
        gridView.setAdapter(customGridAdapter);

        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Grid positions checked in the current action mode; created in onCreateActionMode and
            // nulled in onDestroyActionMode.
            ArrayList<Integer> selectedList;

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // Unchecking removes the position by value through the Integer cast; without it,
                // remove(int) would take the element at that index.
                if (checked) { selectedList.add(position);}
                else {selectedList.remove((Integer) position);}
                actionMode.setTitle(String.valueOf(selectedList.size()));
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.deletemenu,menu);
                // The status bar switches to the action-mode color and is restored in
                // onDestroyActionMode.
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorActionMode));
                selectedList = new ArrayList<>();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // False: the menu is left as inflated.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.deleteoption) {
                    new AlertDialog.Builder(getContext())
                            .setIcon(R.drawable.ic_delete)
                            .setTitle(getString(R.string.str_deleteq))
                            .setPositiveButton(R.string.str_cancel,null)
                            .setNegativeButton(R.string.str_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ArrayList<String> deleteList = new ArrayList<>();
                                    // Positions are turned into paths before anything is deleted,
                                    // since positions shift once paths leave the list.
                                    for (Integer i : selectedList) {deleteList.add(arrayList.get(i));}

                                    // Non-cancelable, so it only goes away when the worker
                                    // dismisses it after the last file.
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.str_deleting)
                                            .setCancelable(false)
                                            .setIcon(R.drawable.ic_delete)
                                            .setMessage(" ")
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    // The paths leave the grid's list on the UI thread.
                                                    arrayList.removeAll(deleteList);
                                                    ((CustomGridAdapter)gridView.getAdapter()).notifyDataSetChanged();
                                                    // Ending the action mode clears the selection once
                                                    // the grid reflects the deletion.
                                                    actionMode.finish();
                                                }
                                            })
                                            .show();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (String media : deleteList) {
                                                // Removes both the thumbnail and the full file.
                                                deleteRecursive(new File(media));
                                                ImageViewer.deleteFullFile(media);
                                            }
                                            // Called from the worker thread after every path is
                                            // processed; the dismiss listener above then updates
                                            // the grid.
                                            alertDialog.dismiss();
                                        }
                                    }).start();
                                }
                            })
                            .show();
                }

                else {
                    if (menuItem.getItemId() == R.id.selectall) {
                        selectedList.clear();
                        for (int i=0; i<arrayList.size(); i++){gridView.setItemChecked(i,true);}
                    }
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                selectedList = null;
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ImageViewer gets the whole list and the tapped position, so it can page across
                // every thumbnail.
                startActivity(new Intent(getContext(),ImageViewer.class)
                        .putStringArrayListExtra("arraylist",arrayList)
                        .putExtra("selectedNum",position) );
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, which also picks up files deleted from ImageViewer.
        updateView();
    }

    private void updateView() {

        // The scan works on a copy, and the grid's list only changes on the UI thread.
        final ArrayList<String> scanList = new ArrayList<>(arrayList);
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Four parent steps climb from the app's external files directory, typically
                // ".../Android/data/<package>/files", to the storage root above "Android", where
                // the thumbnails folder sits under ChatReader.
                String thumbsPath = activity.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().getParentFile().getPath() + File.separator + "ChatReader" + File.separator + ".thumbs";
                File thumbsFolder = new File(thumbsPath);

                ArrayList<String> removeList = new ArrayList<>();

                for (String s : scanList) {
                    // Paths whose thumbnail no longer exists are collected first and removed after
                    // the loop, since the list cannot change while it is iterated.
                    if (!(new File(s).exists())) {
                        removeList.add(s);
                    }
                }

                scanList.removeAll(removeList);

                // A missing folder or an unreadable listing leaves only the surviving paths.
                if (thumbsFolder.exists()) {
                    if (thumbsFolder.list() != null) {
                        for (File folder : thumbsFolder.listFiles()) {
                            // Plain files directly under ".thumbs", such as ".nomedia", are skipped.
                            if (folder.isDirectory()) for (File file : folder.listFiles()) {
                                String path = file.getPath();
                                // Existing entries keep their order and new files are appended, so
                                // a path already listed is never added twice.
                                if (!scanList.contains(path)) {scanList.add(path);}
                            }
                        }
                    }
                }

                // The grid's list takes the result and the adapter is notified on the UI thread.
                activity.runOnUiThread(new Runnable() { @Override public void run() { arrayList.clear(); arrayList.addAll(scanList); ((CustomGridAdapter)gridView.getAdapter()).notifyDataSetChanged(); }});
            }
        }).start();
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete does not remove a directory that still has
        // entries.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

}
