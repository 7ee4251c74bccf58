/*
 * Robolectric tests of importing an exported chat text file through the file browser that
 * MainActivity's add button opens. setUp writes the export, a real JPEG it names, a PDF, a hidden
 * folder and a second text file whose name lacks "with". importChat taps into Chats, taps the file
 * and waits for the browser to finish; rows then gives each stored row as
 * sender|date|time|text|attachment.
 */
package com.aj.chatreader;

import static com.aj.chatreader.TestStorage.rows;
import static com.aj.chatreader.TestStorage.waitFor;
import static com.aj.chatreader.TestStorage.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    /**
     * Lines without a "date, time - " prefix continue the message before them, even one containing
     * " - "; the first line has no sender, attachments end in "(file attached)" and the last line
     * uses a 24-hour time.
     */
    static final String CHAT = "12/03/21, 9:05 pm - Messages to this group are secured\n"
            + "12/03/21, 9:06 pm - Team: hi\n"
            + "there\n"
            + "ok see you at 5 pm - bye\n"
            + "12/03/21, 9:07 pm - You: IMG-20210312-WA0001.jpg (file attached)\n"
            + "13/03/21, 10:15 am - Team: VID-20210313-WA0002.mp4 (file attached)\n"
            + "13/03/21, 21:30 - You: late\n";

    File root;

    @Before
    public void setUp() throws Exception {
        root = TestStorage.storageRoot();
        write(new File(root, "Chats/Chat with Team.txt"), CHAT);
        // A decodable 600 by 400 JPEG, so the thumbnail's width of 250 can be checked; no file is
        // written for the video.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(root, "Chats/IMG-20210312-WA0001.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        write(new File(root, "Chats/notes.pdf"), "x");
        write(new File(root, ".hidden/x.txt"), "x");
        write(new File(root, "Chats/Team notes.txt"), CHAT);
    }

    private AddChatActivity openFileBrowser() {
        // With the permission granted the add button goes straight to the browser; the refusal
        // path is tested in permissionIsAskedAndARefusalToasts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addbutton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AddChatActivity.class, intent).setup().get();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Browser items are File objects, matched by name; -1 means the name isn't listed.
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    private static void tap(ListView list, String name) {
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(indexOf(list, name));
    }

    private static void importChat(AddChatActivity activity, String file) throws Exception {
        ListView list = activity.findViewById(R.id.filelist);
        tap(list, "Chats");
        tap(list, file);
        // The browser finishes itself once the import is done, so finishing marks the end of the
        // import.
        waitFor(activity::isFinishing);
    }

    @Test
    public void importFromAddButtonStoresMessagesMediaAndThumbnail() throws Exception {
        AddChatActivity activity = openFileBrowser();
        importChat(activity, "Chat with Team.txt");

        // A Notifier row with the date as text precedes each day; the sender-less first line
        // becomes a Notifier row with a blank time, continuation lines join with newlines, and
        // attachment lines keep only the file name in the last column with null text.
        assertEquals(Arrays.asList(
                ";_;_;Notifier| | |12/03/21|null",
                ";_;_;Notifier|12/03/21| |Messages to this group are secured|null",
                "Team|12/03/21|9:06 pm|hi\nthere\nok see you at 5 pm - bye|null",
                "You|12/03/21|9:07 pm|null|IMG-20210312-WA0001.jpg",
                ";_;_;Notifier| | |13/03/21|null",
                "Team|13/03/21|10:15 am|null|VID-20210313-WA0002.mp4",
                "You|13/03/21|21:30|late|null"), rows("Team"));
        assertTrue(new File(root, "ChatReader/files/\"Team\"/IMG-20210312-WA0001.jpg").isFile());
        Bitmap thumb = BitmapFactory.decodeFile(new File(root, "ChatReader/.thumbs/\"Team\"/IMG-20210312-WA0001.jpg").getPath());
        assertEquals(250, thumb.getWidth());
        // The video has no source file, so nothing is copied and a toast names it as not found.
        assertFalse(new File(root, "ChatReader/files/\"Team\"/VID-20210313-WA0002.mp4").exists());
        assertEquals("VID-20210313-WA0002.mp4 not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Importing the same file again stores it as "Team 1" and toasts that; the sender written as
     * "Team" is stored as "\"Team 1\"", while "You" stays as written.
     */
    @Test
    public void secondImportGetsNumberedNameAndQuotedSender() throws Exception {
        importChat(openFileBrowser(), "Chat with Team.txt");
        importChat(openFileBrowser(), "Chat with Team.txt");

        assertTrue(ShadowToast.showedToast("A chat of that name exists: saved as Team 1"));
        List<String> rows = rows("Team 1");
        assertEquals("\"Team 1\"|12/03/21|9:06 pm|hi\nthere\nok see you at 5 pm - bye|null", rows.get(2));
        assertEquals("You|13/03/21|21:30|late|null", rows.get(6));
    }

    /**
     * "TEAM" clashes with "Team" though only case differs, so it becomes "TEAM 1"; its leading
     * "hello" line, lacking a date prefix, is dropped, leaving rows equal to Team's. The empty
     * file gives no rows.
     */
    @Test
    public void nameDifferingInCaseBadFirstLineAndEmptyFileImport() throws Exception {
        write(new File(root, "Chats/Chat with TEAM.txt"), "hello\n" + CHAT);
        write(new File(root, "Chats/Chat with Empty.txt"), "");
        importChat(openFileBrowser(), "Chat with Team.txt");
        importChat(openFileBrowser(), "Chat with TEAM.txt");
        importChat(openFileBrowser(), "Chat with Empty.txt");

        assertTrue(ShadowToast.showedToast("A chat of that name exists: saved as TEAM 1"));
        assertEquals(rows("Team"), rows("TEAM 1"));
        assertEquals(0, rows("Empty").size());
    }

    /**
     * The root lists folders but not dot-folders and hides the up button; inside Chats only .txt
     * files show, a long press toasts the file name, and back climbs one level before finishing at
     * the root.
     */
    @Test
    public void browserListsFoldersAndTextFilesAndClimbsBack() throws Exception {
        AddChatActivity activity = openFileBrowser();
        ListView list = activity.findViewById(R.id.filelist);
        View up = activity.findViewById(R.id.prevbutton);
        assertTrue(indexOf(list, "Chats") >= 0);
        assertEquals(-1, indexOf(list, ".hidden"));
        assertEquals(View.GONE, up.getVisibility());

        tap(list, "Chats");
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(-1, indexOf(list, "notes.pdf"));
        int notes = indexOf(list, "Team notes.txt");
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(notes), notes, notes);
        assertEquals("Team notes.txt", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertEquals(View.GONE, up.getVisibility());
        assertTrue(indexOf(list, "Chats") >= 0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A text file without "with" in its name brings the str_filenamemodified snackbar, keeps the
     * browser open and creates no table.
     */
    @Test
    public void fileNameWithoutWithShowsSnackbarAndStoresNothing() throws Exception {
        AddChatActivity activity = openFileBrowser();
        ListView list = activity.findViewById(R.id.filelist);
        tap(list, "Chats");
        tap(list, "Team notes.txt");
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(TestStorage.find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.str_filenamemodified)));
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("android_metadata"), TestStorage.tables());
    }

    /**
     * Without the permission the add button toasts and asks for it; a refusal toasts again and
     * starts nothing, a grant opens AddChatActivity.
     */
    @Test
    public void permissionIsAskedAndARefusalToasts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addbutton).performClick();
        assertEquals(main.getString(R.string.str_storagepermission), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request shows up as a started activity carrying the request-permissions
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        ShadowToast.reset();
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.str_storagepermission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AddChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

}
