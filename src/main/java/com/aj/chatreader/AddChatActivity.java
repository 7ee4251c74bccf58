/*
 * Lets the user browse device storage for a ".txt" chat export, then imports the chosen file as a
 * chat. The browse state is shared by the directory list, the previous-directory button and the
 * back key: currentDirectory, basePath and inRoot. A tapped file is parsed on a worker thread into
 * date, time, sender, text and attachment fields. Each message is stored through a ChatCreater
 * while a dialog shows progress and a database error count. Attachments named in the chat are
 * copied next to the chat's media and given a 250x250 JPEG thumbnail, and the activity finishes
 * when the whole file has been read.
 */
package com.aj.chatreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Scanner;

public class AddChatActivity extends AppCompatActivity {
    ListView listView;
    Button prevdir;
    /**
     * The directory now listed; a directory tap moves it down and the previous button moves it up
     * one level.
     */
    File currentDirectory;
    /**
     * Path of the browse root. It is also the parent of the "ChatReader" folders that attachments
     * and thumbnails are written into.
     */
    String basePath;
    /**
     * True while currentDirectory is the root; it decides whether back closes the activity or
     * climbs one level.
     */
    boolean inRoot=true;
    /**
     * Stored as the sender of rows that are not user messages: date-change markers and lines with
     * no "sender: " part.
     */
    static final String notifierString = ";_;_;Notifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_chat);
        MainActivity.changeBackground(this);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.str_selectchatfile);
        ab.setDisplayHomeAsUpEnabled(true);

        listView=findViewById(R.id.filelist);
        prevdir=findViewById(R.id.prevbutton);
        showBaseDirs();

    }

    @Override
    public void onBackPressed() {
        // Inside a subdirectory, back climbs one level through the button's own click handler
        // instead of closing the activity.
        if(inRoot)
            super.onBackPressed();
        else
            findViewById(R.id.prevbutton).performClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar's up arrow, acts as back; returning true marks
        // it handled.
        onBackPressed();
        return true;
    }

    private void showBaseDirs(){

        try {
            // getExternalFilesDir(null) normally sits four levels below the storage root
            // (root/Android/data/package/files), so four getParentFile calls reach that root. A
            // null at any step throws and lands in the error toast below.
            currentDirectory=getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().getParentFile();

            basePath=currentDirectory.getPath();
            prevdir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After going up one level, reaching basePath hides the button and sets
                    // inRoot, so the next back press leaves the activity.
                    currentDirectory = currentDirectory.getParentFile();

                    if(basePath.equals(currentDirectory.getPath())) {
                        inRoot = true;
                        prevdir.setVisibility(View.GONE);
                    }
                    showStorageDirs();

                }
            });

            showStorageDirs();

        }catch (Exception e){
            Toast toast=Toast.makeText(getApplicationContext(),R.string.str_fileerror,Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    private void showStorageDirs(){


        try {

            // The filter drops hidden entries and keeps every directory, but keeps a regular file
            // only if its name ends with ".txt" (case-sensitive). Any exception while listing
            // shows the error toast instead.
            final FileArrayAdapter fileArrayAdapter=new FileArrayAdapter(this,currentDirectory.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    String name = pathname.getName();

                    if (pathname.isHidden())
                        return false;

                    if (!pathname.isDirectory())
                        return name.endsWith(".txt");

                    return true;
                }

            }));

            listView.setAdapter(fileArrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // A directory descends and relists; any other entry is a ".txt" file and
                    // starts the import.
                    final File chosenFile = (File)fileArrayAdapter.getItem(position);
                    if(chosenFile.isDirectory()){
                        prevdir.setVisibility(View.VISIBLE);
                        inRoot=false;
                        currentDirectory = chosenFile;
                        showStorageDirs();
                    }
                    else{
                        addChat(chosenFile);

                    }
                }
            });
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),R.string.str_fileerror,Toast.LENGTH_LONG).show();
        }

        // Returning true consumes the long press, so the row's text shows in a toast without the
        // tap handler also running.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast toast=Toast.makeText(getApplicationContext(), ((TextView)view).getText(),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                return true;
            }
        });
    }

    private void addChat(final File file){
        String name=file.getName();
        // The chat name comes from the text after the last "with " in the file name; a name
        // without it is refused with a snackbar.
        if(!name.contains("with ")){
            Snackbar.make(getWindow().getDecorView(), R.string.str_filenamemodified,Snackbar.LENGTH_LONG).show();
            return;
        }

        // Example: "Chat with Team.txt" gives "Team". The filter guarantees a "." for lastIndexOf.
        final String chatName=name.substring(name.lastIndexOf("with ")+"with ".length(),name.lastIndexOf('.'));

        try {

            // The dialog can't be cancelled, and it holds the progress bar and both counters until
            // the worker thread dismisses it.
            final AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.progresslayout).setCancelable(false).show();
            final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
            progressBar.setIndeterminate(true);

            final TextView progressText = dialog.findViewById(R.id.progresstext);
            final TextView errorText = dialog.findViewById(R.id.errortext);

            // Parsing runs off the UI thread, so every view update inside is posted with
            // runOnUiThread.
            new Thread(new Runnable() {
                public void run() {

                    long lines = 0;
                    Scanner sc=null;

                    try {
                        // The first pass only counts lines, sizing the progress bar and the loop
                        // counter. The second Scanner reads again from the start. If counting
                        // fails, lines stays 0 and nothing is imported.
                        sc = new Scanner(file);


                        while (sc.hasNextLine()) {
                            lines++;
                            sc.nextLine();
                        }
                        sc.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        sc=new Scanner(file);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    final long totalLines=lines;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setIndeterminate(false);
                            progressBar.setMax((int)totalLines);
                        }
                    });

                    ChatCreater c = new ChatCreater(AddChatActivity.this,chatName);
                    String tableName=c.getTableName();

                    // Slots: 0 date, 1 time, 2 sender, 3 text, 4 attached file name. They are
                    // reset to "" for each message.
                    String[] data=new String[5];

                    // A single space, which a date taken before the first comma won't normally
                    // equal, so the first message's date gets a notifier row.
                    String lastDate=" ";

                    // An empty or unreadable file has no first line and imports no messages.
                    String line=lines>0?sc.nextLine():"";

                    int count=0;

                    // lines counts down once per header line at the end of each pass and once per
                    // continuation line.
                    while (lines>0) {


                        try {

                            Arrays.fill(data,"");

                            // Trace "12/03/21, 9:41 pm - Team: hi": data[0] is "12/03/21". Cutting
                            // past ", " leaves "9:41 pm - Team: hi". 'm' is at index 6, which is
                            // in 4..8, so data[1] is "9:41 pm". Cutting past " - " leaves "Team:
                            // hi", which gives sender "Team" and text "hi".
                            data[0] = line.substring(0, line.indexOf(","));

                            // Whenever the date changes from the previous message, a notifier row
                            // holding the new date is stored before the message.
                            if(!lastDate.equals(data[0])) {
                                c.addMessage(" "," ",notifierString,data[0],"");
                                lastDate=data[0];
                            }

                            line = line.substring(line.indexOf(",") + 2);

                            // a 12-hour time ends after its "am"/"pm", otherwise the time ends at the first space
                            int t = line.indexOf('m');
                            // With "14:05 - Team: hi" the first 'm' is at 11, so the time ends at
                            // the first space, giving "14:05".
                            if (t >= 4 && t <= 8)
                                t++;
                            else
                                t = line.indexOf(' ');

                            data[1] = line.substring(0, t);
                            Log.d("newtag", data[1]);

                            line = line.substring(t + 3);
                            int t2=line.indexOf(": ");
                            // A line with no ": " after the time is a system line: its sender is
                            // notifierString, its time is blanked and its remainder is the text.
                            if (t2 == -1) {
                                data[2] = notifierString;
                                data[1] = " ";
                            }
                            else {

                                data[2] = line.substring(0, t2);
                                // A sender whose name, quoted and followed by a space, begins
                                // tableName is stored as tableName itself.
                                if(tableName.startsWith("\""+data[2]+" "))
                                    data[2]=tableName;

                                line = line.substring(t2 + ": ".length());

                            }
                            // An attachment line ends with "(file attached)", contains a dot and
                            // has at least two '-'. The name is everything before the last '('
                            // minus the space, so "IMG-01-A.jpg (file attached)" gives
                            // "IMG-01-A.jpg". Its text slot stays "".
                            if(line.endsWith("(file attached)")&&line.contains(".")&&(line.indexOf('-')!=line.lastIndexOf('-'))){
                                data[4]=line.substring(0,line.lastIndexOf('(')-1);
                                copyfiletofolder(file,data[4],tableName);
                            }
                            else
                                data[3] = line;

                            // Lines that don't start with a date/time header continue the current
                            // message. The first header line found is kept for the next
                            // pass. Each consumed line is subtracted so that "lines" reaches zero
                            // once every line is read.
                            while (sc.hasNextLine()) {
                                line = sc.nextLine();
                                if (doesContainMessagePattern(line))
                                    break;

                                data[3] = data[3] + "\n" + line;
                                lines--;
                            }
                            Log.d("check121",data[4]);
                            // Only a -1 result from addMessage counts as an error; it is toasted
                            // and shown in the dialog's error count.
                            if (c.addMessage(data[0], data[1], data[2], data[3],data[4]) == -1) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(getApplicationContext(), R.string.str_databaseerror, Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER,0,0);
                                        toast.show();
                                    }
                                });
                                count++;
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            // The line that failed is skipped, so the next pass reads the line after it.
                            if (sc.hasNextLine()) line = sc.nextLine();
                        }

                        final int errorCount=count;
                        // This accounts for the header line of this pass. linesLeft drives the
                        // progress bar as max minus remaining lines.
                        lines--;
                        final long linesLeft=lines;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText(getString(R.string.str_backslash,linesLeft));
                                errorText.setText(getString(R.string.str_error,errorCount));
                                progressBar.setProgress(progressBar.getMax()-(int)linesLeft);
                            }
                        });

                    }

                    // When the loop ends, the scanner and ChatCreater are closed, the dialog is
                    // dismissed and the activity finishes.
                    if (sc != null) sc.close();
                    c.close();
                    dialog.dismiss();
                    finish();

                }
            }).start();

        }catch (Exception e){

            // Only failures while building the dialog or starting the thread reach here;
            // exceptions inside the thread are handled there.
            Log.d("check123_in_add_chat",e.toString());
        }

    }

    /**
     * The attachment is looked up beside the chat file and copied to ChatReader/files/<chatname>.
     * A thumbnail is then written to ChatReader/.thumbs/<chatname> under basePath. Runs on the
     * import thread.
     */
    private void copyfiletofolder(File file,String filename,String chatname){
        File sourceFile=new File(file.getParentFile().getPath()+File.separator+filename);

        // The name must be a single path component so the lookup and the copy stay inside their
        // folders. The toast is posted because this runs off the UI thread.
        if(!isPlainFileName(filename)||!sourceFile.exists()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),getString(R.string.str_filenotfound,filename),Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        File target=new File(basePath+File.separator+"ChatReader"+File.separator+"files"+File.separator+chatname);

        if(!target.exists()&&target.mkdirs())
            Log.d("check123","chat media folder created");
        try {
            target = new File(target.getPath()+File.separator+filename);
            if(!target.exists()&&target.createNewFile())
                Log.d("check123","new empty file created");

            // FileOutputStream truncates an existing target, so a repeated import overwrites the
            // earlier copy from position 0.
            FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = new FileOutputStream(target).getChannel();
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();

            target=new File(basePath+File.separator+"ChatReader"+File.separator+".thumbs"+File.separator+chatname);

            if(!target.exists()&&target.mkdirs())
                Log.d("check123","thumb chat media folder created");

            // The extension is swapped for ".jpg", so "clip.mp4" gets the thumbnail "clip.jpg".
            target = new File(target.getPath()+File.separator+filename.substring(0,filename.lastIndexOf('.'))+".jpg");

            if(!target.exists()&&target.createNewFile())
                Log.d("check123","thumb new empty file created");

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // The bounds are read first, so the photo is decoded at the sample size they give.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFile.getPath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options);

            Bitmap generated;

            // Extensions match case-sensitively. A ".jpg" is decoded at the reduced sample size
            // and centre-cropped to 250x250. An ".mp4" frame is cropped the same way and gets the
            // play icon drawn at its top-left. Any other file gets a fixed icon.
            if(filename.endsWith(".jpg"))
                generated= ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(sourceFile.getPath(),options),250,250);
            else if(filename.endsWith(".mp4")) {
                generated = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(sourceFile.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND), 250, 250);
                InputStream playStream=getResources().openRawResource(R.raw.playbut);
                Bitmap play=BitmapFactory.decodeStream(playStream);
                playStream.close();
                generated = overlay(generated, play);
            }
            else {
                InputStream iconStream=getResources().openRawResource(R.raw.ic_ff);
                generated=BitmapFactory.decodeStream(iconStream);
                iconStream.close();
            }

            FileOutputStream thumbStream=new FileOutputStream(target);
            generated.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
            thumbStream.close();

        }
        catch (Exception e){
            // A failed copy, decode or thumbnail is only logged; the message row is still added by
            // the caller.
            Log.d("check123_incopyfile",e.toString());
        }
    }

    private boolean isPlainFileName(String name){
        // "a.jpg" passes, while "sub/a.jpg" fails because getName returns "a.jpg"; "", "." and
        // ".." also fail.
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && new File(name).getName().equals(name);
    }

    /**
     * A line is a message header if the text up to its first '-' is 16 to 22 characters long and
     * its first word looks like "dd/dd/..,". The second word must also contain ':'. "12/03/21,
     * 9:41 pm - Team: hi" gives a 19-character prefix and passes; "see you - bye" gives 9 and
     * fails.
     */
    private boolean doesContainMessagePattern(String givenString){

        if(givenString.contains("-")){
            String possibleDateTimePattern=givenString.substring(0,givenString.indexOf('-')+1);
            if(possibleDateTimePattern.length()>=16&&possibleDateTimePattern.length()<23) {

                String possibleDatePart= possibleDateTimePattern.split(" ")[0];
                // A text line whose first word is too short for a date, such as "ok see you at 5 pm
                // - bye", or that has no space, is not a header.
                String possibleTimePart= possibleDateTimePattern.contains(" ") ? possibleDateTimePattern.split(" ")[1] : "";

                // The length check comes first, so charAt(5) can't run past a short first word.
                if(possibleDatePart.length()>5&&possibleDatePart.charAt(2)=='/'&&possibleDatePart.charAt(5)=='/'&&possibleDatePart.endsWith(",")&&possibleTimePart.contains(":"))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above 250 after
     * division. For 2000x1500 the halves are 1000x750: 1 gives 1000/750, 2 gives 500/375, 4 gives
     * 250/187 and stops, so the photo decodes at 500x375. Failed bounds (0 or -1) give 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        int size=250;
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;


        if (height > size || width > size){

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= size && (halfWidth / inSampleSize) >= size)
                inSampleSize *= 2;

        }

        return inSampleSize;
    }

    /**
     * The result has bmp1's size and config; bmp2 is drawn unscaled at the origin over it, and
     * anything past the edges is clipped.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }


}
