/*
 * Shows a full-screen pager over the paths passed in the launching intent, opening at the chosen
 * position. Video, audio and document paths are first swapped for their thumbnail .jpg paths.
 * ImageViewerAdapter builds the pages over that same list object. The delete option removes the
 * current item from storage and from the list, and a banner ad loads on resume unless the stored
 * preference marks ads as removed.
 */
package com.aj.chatreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class ImageViewer extends AppCompatActivity {

    ArrayList<String> arrayList;
    AdView adView;
    boolean isAdsFree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        MainActivity.changeBackground(this);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.black));

        arrayList= getIntent().getStringArrayListExtra("arraylist");
        int selectedNum = getIntent().getIntExtra("selectedNum",0);

        // Iterating a copy lets arrayList change inside the loop. Each replacement goes back at
        // the same index, so positions and selectedNum still line up.
        ArrayList<String> forchecklist = new ArrayList<>(arrayList);

        for (String item : forchecklist) {
            String fileName = item.substring(item.lastIndexOf(File.separator ) + 1);
            if(fileName.startsWith("VID-") || fileName.startsWith("AUD-") || fileName.startsWith("DOC-")) {
                int index = forchecklist.indexOf(item);
                arrayList.remove(item);

                // E.g. ".../files/c/VID-1.mp4" becomes ".../.thumbs/c/VID-1.jpg"; every "files" in
                // the path is replaced.
                item = item.replace("files",".thumbs");
                item = item.substring(0, item.lastIndexOf(".")) + ".jpg";
                arrayList.add(index,item);
            }
        }

        ViewPager2 pager = findViewById(R.id.imagepager);
        pager.setVisibility(View.INVISIBLE);
        ImageViewerAdapter imageViewerAdapter = new ImageViewerAdapter(this,arrayList);
        pager.setAdapter(imageViewerAdapter);
        pager.setCurrentItem(selectedNum);
        adView = findViewById(R.id.adViewinviewer);

        SharedPreferences sharedPreferences = getSharedPreferences("DefaultPreferences", Context.MODE_PRIVATE);
        // Read only here, so a change to the preference is seen the next time this activity is
        // created.
        isAdsFree = sharedPreferences.getBoolean("isAdsRemoved", false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.deletemenu, menu);
        // The delete menu is shared with the media grid; select-all is dropped because only the
        // current page is deleted here.
        menu.removeItem(R.id.selectall);
        return true;
    }

    private void adinit() {
        // Loads only when a network is connected and no request is already loading.
        if (MainActivity.isOnline(this)) {

            if (!adView.isLoading()) {
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isAdsFree) { adinit(); } else {adView.destroy();}
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the delete item asks for confirmation; any other item, including the up arrow, goes
        // back.
        if (item.getItemId() == R.id.deleteoption) {
            // Cancel is the positive button and does nothing; deleting is bound to the negative
            // button.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_delete)
                    .setTitle(getString(R.string.str_deletewithqm))
                    .setPositiveButton(R.string.str_cancel, null)
                    .setNegativeButton(R.string.str_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ViewPager2 pager = findViewById(R.id.imagepager);
                            int currentItem = pager.getCurrentItem();
                            String media = arrayList.get(currentItem);

                            // Removes both the thumbnail and the full file.
                            deleteRecursive(new File(media));
                            arrayList.remove(media);
                            deleteFullFile(media);
                            // The list is the adapter's own object, so notifying removal at
                            // currentItem matches the item just removed. An empty list or a
                            // removal at position 0 also leaves the screen.
                            if (arrayList.isEmpty() | currentItem == 0) onBackPressed();
                            pager.getAdapter().notifyItemRemoved(currentItem);
                        }
                    }).show();
        } else {onBackPressed();}
        return true;
    }

    /**
     * Deletes the file in "files" whose name is the thumbnail's base name with its own extension,
     * e.g. ".../.thumbs/c/VID-1.jpg" deletes ".../files/c/VID-1.mp4".
     */
    static void deleteFullFile(String thumb) {
        File full = new File(thumb.replace(".thumbs", "files"));
        // The regex strips the last extension, turning "VID-1.mp4" into "VID-1", and leaves a name
        // without a dot whole.
        String base = full.getName().replaceFirst("\\.[^.]*$", "");
        File[] files = full.getParentFile().listFiles();
        // Every file in that directory with the same base is deleted whatever its extension. A
        // missing directory gives null, and nothing happens.
        if (files != null) for (File file : files) if (file.getName().replaceFirst("\\.[^.]*$", "").equals(base)) file.delete();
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
