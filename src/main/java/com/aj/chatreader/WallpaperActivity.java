/*
 * Lets the user pick an image as the chat wallpaper, previews it, and resets to the built-in
 * background. setWall opens a content picker. onActivityResult decodes the chosen image at reduced
 * size on a background thread, saves it as a JPEG in the app files directory, sets the isWallpaper
 * flag and refreshes the preview on the UI thread. initButtons reads that flag and file to draw
 * the preview and to show or hide the reset button.
 */
package com.aj.chatreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallpaperActivity extends AppCompatActivity {

    /**
     * Opened in onCreate; holds the isWallpaper flag that initButtons reads and the picker result
     * sets.
     */
    SharedPreferences sharedPreferences;
    /**
     * Matched in onActivityResult to recognise the image picker's result.
     */
    static final int IMAGE_REQUEST_CODE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        MainActivity.changeBackground(this);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.str_wallpaper);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sharedPreferences = getSharedPreferences("DefaultPreferences", MODE_PRIVATE);
        initButtons();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    private void initButtons(){
        //get current wall
        LinearLayout layout = findViewById(R.id.wallpreview);
        // Cleared first so the preview never keeps a previous background before one of the
        // branches below sets it.
        layout.setBackground(null);

        Button button = findViewById(R.id.resetbutton);

        if(sharedPreferences.getBoolean("isWallpaper", false)){
            // Loads the file that onActivityResult wrote, from the app files directory.
            Drawable drawable = Drawable.createFromPath(getFilesDir()+ File.separator+"Wallpaper.jpg");
            layout.setBackground(drawable);
            button.setVisibility(View.VISIBLE);
        }else {
            button.setVisibility(View.GONE);
            layout.setBackground(getDrawable(R.drawable.chatback));
        }
    }

    public void resetWall(View view){

        // Only the flag is cleared; the saved file stays and is overwritten by the next pick.
        sharedPreferences.edit().putBoolean("isWallpaper", false).apply();
        initButtons();

    }

    public void setWall(View view){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK && null != data) {

           try {

           new Thread(new Runnable() {
               @Override
               public void run() {

                   // The target is half the window's current size, e.g. a 1080 by 2200 window
                   // gives 540 wide by 1100 high.
                   int height = getWindow().getDecorView().getHeight()/2;
                   int width = getWindow().getDecorView().getWidth()/2;

                   InputStream is;
                   try {
                       is = getContentResolver().openInputStream(data.getData());


                       BitmapFactory.Options options = new BitmapFactory.Options();
                       options.inMutable = true;
                       // This first pass reads only the image dimensions into options; the stream
                       // is then consumed, so it is closed and reopened for the real decode.
                       options.inJustDecodeBounds = true;
                       BitmapFactory.decodeStream(is, null, options);
                       is.close();
                       is = getContentResolver().openInputStream(data.getData());
                       // Uses the dimensions from the first pass to choose the downsampling factor
                       // for the second.
                       options.inSampleSize = calculateInSampleSize(options, width, height);
                       options.inJustDecodeBounds = false;
                       Bitmap bitmap = BitmapFactory.decodeStream(is,null,options);

                       is.close();

                       // A file that is not a picture fails like an unreadable one, and the wallpaper stays.
                       if (bitmap == null) {
                           throw new IOException("not a picture");
                       }

                       FileOutputStream fileOutputStream;
                       fileOutputStream = new FileOutputStream(getFilesDir() + File.separator + "Wallpaper.jpg");

                       // Saved at full JPEG quality over any previous wallpaper; the flag is set
                       // only after the file is written and closed.
                       bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
                       fileOutputStream.close();

                       sharedPreferences.edit().putBoolean("isWallpaper", true).apply();
                       // Toasts and view updates must run on the main thread, not on this worker
                       // thread.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(getApplicationContext(),R.string.str_wallchanged, Toast.LENGTH_SHORT).show();
                               initButtons();
                           }
                       });



                   } catch (IOException e) {
                       e.printStackTrace();
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(getApplicationContext(),R.string.str_fileerror, Toast.LENGTH_SHORT).show();
                           }
                       });
                   }


               }
           }).start();
           }catch (Exception e){
               Log.d("image", e.toString());
           }

        }
    }

    /**
     * Returns a power of two to divide each dimension by, doubling while half the image, divided
     * by the current factor, still meets both targets. E.g. 4000 wide by 3000 high with targets
     * 540 by 1100: factor 1 passes (2000 >= 540, 1500 >= 1100) and becomes 2, then 750 < 1100
     * stops it, so the result is 2, decoding at 2000 by 1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        final int height, width;
        int inSampleSize = 1;
        height = options.outHeight;
        width = options.outWidth;

        // An image no larger than the target in both dimensions keeps factor 1 and decodes at full
        // size.
        if (height > requiredHeight || width > requiredWidth ) {
           try {
               int heightHalf = height / 2;
               int widthHalf = width / 2;
               while (((heightHalf / inSampleSize) >= requiredHeight) && ((widthHalf / inSampleSize) >= requiredWidth)) {
                   inSampleSize *= 2;
               }
           }catch (Exception e){
               e.printStackTrace();
           }
        }
        return inSampleSize;
    }

}
