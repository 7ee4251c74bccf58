/*
 * Robolectric tests that drive the chat list, one chat's message list, its long-press dialog,
 * search and the date jump against chats stored before each test. setUp stores "Team" as eight
 * rows and a second chat whose name holds a quote, and puts files in folders named by the chat
 * name in quotes. Tests reach rows through open, which waits for the adapter and lays out the
 * list, then row, which maps a list position to a laid-out child; most assertions are about those
 * positions.
 */
package com.aj.chatreader;

import static com.aj.chatreader.TestStorage.find;
import static com.aj.chatreader.TestStorage.waitFor;
import static com.aj.chatreader.TestStorage.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    File root;

    /** Stores a chat as the import does: a divider row before each date, then messages. */
    static void store(Activity activity, String name, String... rows) {
        ChatCreater chat = new ChatCreater(activity, name);
        for (String row : rows) {
            // The limit of -1 keeps trailing empty fields: "12/03/21|9:06 pm|ME|hi\nthere|" gives
            // five fields with f[4] empty, while a plain split would drop it and f[4] would throw.
            String[] f = row.split("\\|", -1);
            // Fields are passed in the order the rows lay them out: date, time, sender, text,
            // attachment name; "ME" becomes the chat's own name.
            chat.addMessage(f[0], f[1], f[2].equals("ME") ? name : f[2], f[3], f[4]);
        }
    }

    @Before
    public void setUp() throws Exception {
        root = TestStorage.storageRoot();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // List positions: 0 divider, 1 "hi\nthere", 2 "100% sure", 3 the image, 4 divider, 5 to 7
        // the second day, with database _id one above the position. Row 6 echoes rows 2 and 5 with
        // the special characters dropped or swapped, so each of "%", "_", "'" and "\" must match
        // exactly one message.
        store(host, "Team",
                " | |;_;_;Notifier|12/03/21|",
                "12/03/21|9:06 pm|ME|hi\nthere|",
                "12/03/21|9:07 pm|You|100% sure|",
                "12/03/21|9:08 pm|You||IMG-1.jpg",
                " | |;_;_;Notifier|13/03/21|",
                "13/03/21|9:00 am|ME|a_b it's back\\slash|",
                "13/03/21|9:01 am|You|100 sure axb its backslash|",
                "13/03/21|9:02 am|ME|bye|");
        write(new File(root, "ChatReader/.thumbs/\"Team\"/IMG-1.jpg"), "thumb");
        write(new File(root, "ChatReader/files/\"Team\"/IMG-1.jpg"), "photo");
        // The second chat's dates have four-digit years, and its quoted name gives the folder
        // "a"b" with outer quotes added.
        store(host, "a\"b", " | |;_;_;Notifier|12/03/2021|", "12/03/2021|10:00|ME|quoted|", "12/03/2021|10:01|You|x|");
        write(new File(root, "ChatReader/files/\"a\"b\"/IMG-2.jpg"), "photo");
    }

    private static ChatActivity open(String name) throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("chat_name", name)).setup().get();
        // The adapter appears only once the chat has loaded, so the test waits; populateItems then
        // creates the child views row reads.
        waitFor(() -> chat.customCursorAdapter != null);
        shadowOf(chat.listView).populateItems();
        return chat;
    }

    private static LinearLayout row(ChatActivity chat, int position) {
        // Children exist only for laid-out rows, so the child index is the position less the first
        // visible one.
        return (LinearLayout) chat.listView.getChildAt(position - chat.listView.getFirstVisiblePosition());
    }

    private static int side(LinearLayout row) {
        // The relative mask keeps START and END apart from LEFT and RIGHT, so results compare
        // directly with Gravity.START, END or CENTER_HORIZONTAL.
        return row.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    private static AlertDialog longPress(ChatActivity chat, int position) throws Exception {
        // The earlier dialog is kept so the wait ends only when a new one appears, not on one left
        // by a previous press.
        Object before = ShadowDialog.getLatestDialog();
        chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView, row(chat, position), position, position);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String starredOf(int id) {
        try (android.database.Cursor c = TestStorage.database().rawQuery("SELECT starred FROM Team WHERE _id=" + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Both chats are listed and a pause and resume keeps the count at 2; Team opens with its
     * title, then selecting both chats and confirming with the negative button removes their
     * folders and tables.
     */
    @Test
    public void chatListOpensAChatAndDeletesIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.chatlist);
        waitFor(() -> list.getCount() == 2);
        controller.pause().resume();
        waitFor(() -> true);
        assertEquals(2, list.getCount());
        int team = list.getItemAtPosition(0).equals("Team") ? 0 : 1;

        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(team);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals("Team", chat.getSupportActionBar().getTitle());

        list.setItemChecked(0, true);
        // The action mode and its callback are private AbsListView fields, read by reflection; the
        // mode title holds the count of checked items.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("1", mode.getTitle());
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.selectall));
        assertEquals("2", mode.getTitle());
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.deleteoption));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getCount() == 0);
        assertFalse(new File(root, "ChatReader/files/\"Team\"").exists());
        assertFalse(new File(root, "ChatReader/.thumbs/\"Team\"").exists());
        assertFalse(new File(root, "ChatReader/files/\"a\"b\"").exists());
        assertEquals(java.util.Arrays.asList("android_metadata"), TestStorage.tables());
    }

    /**
     * Row 0 is a centred divider without a time, a message from the chat's own name sits at the
     * start and one from "You" at the end. Tapping the image opens ImageViewer with the thumbnail
     * path first and the file name as title; gotoBottom selects position 7.
     */
    @Test
    public void chatShowsBubblesDateBarAndAttachment() throws Exception {
        ChatActivity chat = open("Team");
        assertEquals(Gravity.CENTER_HORIZONTAL, side(row(chat, 0)));
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.timetextView).getVisibility());
        assertEquals(Gravity.START, side(row(chat, 1)));
        assertEquals("hi\nthere", ((TextView) row(chat, 1).findViewById(R.id.msgtextView)).getText().toString());
        assertEquals(Gravity.END, side(row(chat, 2)));
        assertFalse(((TextView) chat.findViewById(R.id.datetextView)).getText().toString().trim().isEmpty());

        View image = row(chat, 3).findViewById(R.id.msgimageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(root, "ChatReader/.thumbs/\"Team\"/IMG-1.jpg").getPath(), viewer.getStringArrayListExtra("arraylist").get(0));
        ImageViewer opened = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IMG-1.jpg", opened.getTitle().toString());

        chat.gotoBottom(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, chat.listView.getSelectedItemPosition());
    }

    /**
     * The positive button stars row 5, setting starred to "1" for _id 6 and adding a start
     * drawable to its time; gotoStarred then selects 5. The neutral button copies the text
     * unchanged, and a second positive press unstars it.
     */
    @Test
    public void starUnstarCopyAndGoToStarred() throws Exception {
        ChatActivity chat = open("Team");
        chat.gotoStarred(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(chat.getString(R.string.str_nostarred), ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = longPress(chat, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", starredOf(6));
        shadowOf(chat.listView).populateItems();
        assertNotNull(((TextView) row(chat, 5).findViewById(R.id.timetextView)).getCompoundDrawablesRelative()[0]);

        chat.gotoStarred(null);
        waitFor(() -> chat.listView.getSelectedItemPosition() == 5);

        dialog = longPress(chat, 5);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertEquals("a_b it's back\\slash", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        dialog = longPress(chat, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", starredOf(6));
        shadowOf(chat.listView).populateItems();
        assertNull(((TextView) row(chat, 5).findViewById(R.id.timetextView)).getCompoundDrawablesRelative()[0]);
    }

    /** Runs a search from the menu; answers the toast, or the action mode's title. */
    private static String search(ChatActivity chat, String text) throws Exception {
        // Cleared first so the toast count and latest toast below belong to this search only.
        ShadowToast.reset();
        shadowOf(chat).clickMenuItem(R.id.searchchatoption);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchedittext)).setText(text);
        dialog.findViewById(R.id.searchbutton).performClick();
        // An empty query toasts nothing and leaves the dialog open, so there is nothing to wait
        // for.
        if (text.isEmpty()) return ShadowToast.getTextOfLatestToast();
        // A search ends either in a toast when nothing matches or in the dialog closing as the
        // action mode opens.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || !dialog.isShowing());
        if (ShadowToast.shownToastCount() > 0) return ShadowToast.getTextOfLatestToast();
        ActionBarContextView bar = find(chat.getWindow().getDecorView(), ActionBarContextView.class, null);
        return bar.getTitle().toString();
    }

    private static void settle() {
        // Advances the main looper clock by 100 ms so delayed work posted by the last step runs
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Each special character matches one message when searched literally and "zzz" toasts "Not
     * found". "sure" matches rows 2 and 6: the first selected is 2, Next moves to 6 and Previous
     * back to 2.
     */
    @Test
    public void searchFindsLiteralTextAndWalksMatches() throws Exception {
        ChatActivity chat = open("Team");
        assertEquals("1", search(chat, "%"));
        find(chat.getWindow().getDecorView(), ActionBarContextView.class, null).closeMode();
        assertEquals("1", search(chat, "_"));
        find(chat.getWindow().getDecorView(), ActionBarContextView.class, null).closeMode();
        assertEquals("1", search(chat, "'"));
        find(chat.getWindow().getDecorView(), ActionBarContextView.class, null).closeMode();
        assertEquals("1", search(chat, "\\"));
        find(chat.getWindow().getDecorView(), ActionBarContextView.class, null).closeMode();
        assertEquals("Not found", search(chat, "zzz"));
        assertNull(search(chat, ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        chat.listView.setSelection(0);
        settle();
        assertEquals("2", search(chat, "sure"));
        settle();
        assertEquals(2, chat.listView.getSelectedItemPosition());
        find(chat.getWindow().getDecorView(), TextView.class, "Next").performClick();
        settle();
        assertEquals(6, chat.listView.getSelectedItemPosition());
        find(chat.getWindow().getDecorView(), TextView.class, "Previous").performClick();
        settle();
        assertEquals(2, chat.listView.getSelectedItemPosition());
    }

    /**
     * Picking 13 March 2021 (month index 2) selects the divider at 4, and 1 January 2020 toasts
     * "Not found". The four-digit-year chat opens the picker on 2021, and 12 March selects its
     * divider at 0 even with position 2, after it, selected.
     */
    @Test
    public void dateDialogJumpsToTheDateDivider() throws Exception {
        ChatActivity chat = open("Team");
        String shownDate = ((TextView) chat.findViewById(R.id.datetextView)).getText().toString();
        shadowOf(chat).clickMenuItem(R.id.datechatoption);
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.datepicker);
        // DatePicker months count from 0, hence the +1; the year is cut to two digits to match
        // Team's dates.
        assertEquals(shownDate, String.format("%02d/%02d/%02d", picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear() % 100));
        picker.updateDate(2021, 2, 13);
        ShadowDialog.getLatestDialog().findViewById(R.id.datesearchbutton).performClick();
        waitFor(() -> chat.listView.getSelectedItemPosition() == 4);

        shadowOf(chat).clickMenuItem(R.id.datechatoption);
        picker = ShadowDialog.getLatestDialog().findViewById(R.id.datepicker);
        picker.updateDate(2020, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.datesearchbutton).performClick();
        waitFor(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()));

        ChatActivity longYears = open("a\"b");
        assertEquals(Gravity.START, side(row(longYears, 1)));
        shadowOf(longYears).clickMenuItem(R.id.datechatoption);
        picker = ShadowDialog.getLatestDialog().findViewById(R.id.datepicker);
        assertEquals(2021, picker.getYear());
        longYears.listView.setSelection(2);
        picker.updateDate(2021, 2, 12);
        ShadowDialog.getLatestDialog().findViewById(R.id.datesearchbutton).performClick();
        waitFor(() -> longYears.listView.getSelectedItemPosition() == 0);
    }
}
