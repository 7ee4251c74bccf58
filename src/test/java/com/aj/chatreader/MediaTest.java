/*
 * Robolectric tests of the media tab's thumbnail grid and of ImageViewer. setUp writes five
 * decodable 250 by 250 thumbnails under the quoted folders of two chats, full files for four of
 * them and a .nomedia file; a full file has the thumbnail's name with its own extension, as
 * VID-2.jpg leads to VID-2.mp4 and DOC-3.jpg to DOC-3.pdf. The grid test runs through
 * MainActivity, while the viewer tests start ImageViewer directly with thumbnail paths and a
 * selected index.
 */
package com.aj.chatreader;

import static com.aj.chatreader.TestStorage.waitFor;
import static com.aj.chatreader.TestStorage.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    File root;

    private File thumb(String chat, String name) throws Exception {
        return image(new File(root, "ChatReader/.thumbs/\"" + chat + "\"/" + name));
    }

    /**
     * Writes a real grey JPEG, creating parent folders first, so grid cells and viewer pages get a
     * drawable.
     */
    private static File image(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Path of a chat's full file; it is not created here.
     */
    private File full(String chat, String name) {
        return new File(root, "ChatReader/files/\"" + chat + "\"/" + name);
    }

    @Before
    public void setUp() throws Exception {
        root = TestStorage.storageRoot();
        thumb("Team", "IMG-1.jpg");
        thumb("Team", "VID-2.jpg");
        thumb("Team", "DOC-3.jpg");
        thumb("Other", "IMG-4.jpg");
        // VID-9 gets no full file, which the missing-file test relies on.
        thumb("Other", "VID-9.jpg");
        image(full("Team", "IMG-1.jpg"));
        write(full("Team", "VID-2.mp4"), "video");
        write(full("Team", "DOC-3.pdf"), "document");
        write(full("Other", "IMG-4.jpg"), "photo");
        // Sits among the thumbnails but must not count: the grid expects 5 cells.
        write(new File(root, "ChatReader/.thumbs/.nomedia"), "");
    }

    @Test
    public void mediaTabShowsEveryThumbnailOpensViewerAndDeletes() throws Exception {
        // As on a phone, an exception on any of the app's threads counts as a crash.
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on any thread are collected and asserted empty at the end, after which
        // the handler is cleared.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager2) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridview);
        // Five thumbnails, the .nomedia file excluded.
        waitFor(() -> grid.getCount() == 5);
        shadowOf(grid).populateItems();
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).getVisibility());
            assertNotNull(((ImageView) grid.getChildAt(i)).getDrawable());
        }

        // Removing VID-9 and adding IMG-5 keeps the count at 5, so the wait also checks for
        // IMG-5's path to tell a reload on resume from the old list.
        new File(root, "ChatReader/.thumbs/\"Other\"/VID-9.jpg").delete();
        thumb("Other", "IMG-5.jpg");
        controller.pause().resume();
        waitFor(() -> grid.getAdapter().getCount() == 5 && ((CustomGridAdapter) grid.getAdapter()).paths.contains(
                new File(root, "ChatReader/.thumbs/\"Other\"/IMG-5.jpg").getPath()));

        int photo = ((CustomGridAdapter) grid.getAdapter()).paths.indexOf(
                new File(root, "ChatReader/.thumbs/\"Team\"/IMG-1.jpg").getPath());
        shadowOf(grid).populateItems();
        // A tap passes the tapped index and all five thumbnail paths to ImageViewer.
        shadowOf(grid).performItemClick(photo);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(photo, intent.getIntExtra("selectedNum", -1));
        assertEquals(5, intent.getStringArrayListExtra("arraylist").size());

        int video = ((CustomGridAdapter) grid.getAdapter()).paths.indexOf(
                new File(root, "ChatReader/.thumbs/\"Team\"/VID-2.jpg").getPath());
        // Select all checks five; everything but the photo and the video is then unchecked,
        // leaving two.
        grid.setItemChecked(photo, true);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        assertEquals("1", mode.getTitle());
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(grid, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.selectall));
        assertEquals("5", mode.getTitle());
        for (int i = 0; i < 5; i++) if (i != photo && i != video) grid.setItemChecked(i, false);
        assertEquals("2", mode.getTitle());
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.deleteoption));
        // The negative button confirms; both thumbnails and full files go while DOC-3's full file
        // stays, leaving three cells.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> grid.getCount() == 3);
        assertFalse(new File(root, "ChatReader/.thumbs/\"Team\"/IMG-1.jpg").exists());
        assertFalse(full("Team", "IMG-1.jpg").exists());
        assertFalse(full("Team", "VID-2.mp4").exists());
        assertTrue(full("Team", "DOC-3.pdf").exists());
        assertEquals(new ArrayList<>(), crashes);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Builds ImageViewer from paths under the thumbnails folder, then idles half a second so pages
     * load.
     */
    private ActivityController<ImageViewer> viewer(int selected, String... thumbs) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (String name : thumbs) list.add(new File(root, "ChatReader/.thumbs/" + name).getPath());
        ActivityController<ImageViewer> viewer = Robolectric.buildActivity(ImageViewer.class, new Intent()
                .putStringArrayListExtra("arraylist", list).putExtra("selectedNum", selected)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return viewer;
    }

    private static ImageView page(ImageViewer viewer) {
        ViewPager2 pager = viewer.findViewById(R.id.imagepager);
        androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
        // ViewPager2 keeps its pages in a RecyclerView, its first child; the current page's
        // ImageView comes from that position's view holder.
        return recycler.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(R.id.imageViewviewer);
    }

    @Test
    public void viewerOpensAtTheItemAndHandsFullFilesToOtherApps() throws Exception {
        ActivityController<ImageViewer> controller = viewer(1, "\"Team\"/IMG-1.jpg", "\"Team\"/VID-2.jpg", "\"Team\"/DOC-3.jpg");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ImageViewer viewer = controller.get();
        assertEquals(1, ((ViewPager2) viewer.findViewById(R.id.imagepager)).getCurrentItem());
        assertEquals("VID-2.jpg", viewer.getTitle().toString());
        assertEquals(viewer.getString(R.string.str_clicktoopen), ShadowToast.getTextOfLatestToast());
        ImageView image = page(viewer);
        assertNotNull(image.getDrawable());
        image.performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(full("Team", "VID-2.mp4").getPath(), open.getData().toString());
        assertEquals("video/*", open.getType());

        ((ViewPager2) viewer.findViewById(R.id.imagepager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        page(viewer).performClick();
        assertEquals("application/pdf", shadowOf(viewer).getNextStartedActivity().getType());

        ((ViewPager2) viewer.findViewById(R.id.imagepager)).setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("IMG-1.jpg", viewer.getTitle().toString());
        image = page(viewer);
        assertEquals(250, image.getDrawable().getIntrinsicWidth());
        doubleTapAndPinch(image, SystemClock.uptimeMillis());
        Intent doubleTap = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, doubleTap.getAction());
        assertEquals(full("Team", "IMG-1.jpg").getPath(), doubleTap.getData().toString());
        assertEquals("image/*", doubleTap.getType());
        Intent pinch = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pinch.getAction());
        assertEquals(full("Team", "IMG-1.jpg").getPath(), pinch.getData().toString());

        // With activity checking on, startActivity throws when nothing resolves the intent, so
        // both the fixed-package try and the open one fail.
        shadowOf(viewer.getApplication()).checkActivities(true);
        ShadowToast.reset();
        // Starting a second later keeps these taps from pairing with the earlier gesture's taps.
        doubleTapAndPinch(image, SystemClock.uptimeMillis() + 1000);
        // One toast from the double tap and one from the pinch.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(viewer.getString(R.string.str_fileerror), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two taps 60 ms apart at (50, 50) form a double tap; then two fingers at 100 and 120 on the
     * diagonal move to 10 and 300, spreading from 20 to 290 pixels apart, before the gesture is
     * cancelled.
     */
    private static void doubleTapAndPinch(ImageView image, long t) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, 50, 0));
            t += 60;
        }
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100));
        // The second finger's index 1 is packed into the action bits, as ACTION_POINTER_DOWN
        // needs.
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 120));
        image.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 10, 300));
        image.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_CANCEL, 10, 300));
    }

    /** A touch event with one pointer at each given position on the diagonal. */
    private static MotionEvent touch(long time, int action, int... at) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i];
            coords[i].y = at[i];
        }
        // Pressure and size are 1 and the source is the touchscreen; the other fields are zero.
        return MotionEvent.obtain(time, time, action, at.length, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * VID-9 has no full file, so tapping it toasts str_fileerror. Deleting it shows VID-2, which
     * moves into its index; deleting VID-2, now last, shows IMG-1. Each delete removes the
     * thumbnail and any full file, and the viewer stays open with one item.
     */
    @Test
    public void viewerToastsAMissingFullFileAndDeletesTheItem() throws Exception {
        ImageViewer viewer = viewer(1, "\"Team\"/IMG-1.jpg", "\"Other\"/VID-9.jpg", "\"Team\"/VID-2.jpg").get();
        ShadowToast.reset();
        page(viewer).performClick();
        assertEquals(viewer.getString(R.string.str_fileerror), ShadowToast.getTextOfLatestToast());

        for (String next : new String[]{"VID-2.jpg", "IMG-1.jpg"}) {
            shadowOf(viewer).clickMenuItem(R.id.deleteoption);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            assertEquals(next, viewer.getTitle().toString());
        }
        assertFalse(new File(root, "ChatReader/.thumbs/\"Other\"/VID-9.jpg").exists());
        assertFalse(new File(root, "ChatReader/.thumbs/\"Team\"/VID-2.jpg").exists());
        assertFalse(full("Team", "VID-2.mp4").exists());
        assertEquals(1, viewer.arrayList.size());
        assertFalse(viewer.isFinishing());
    }
}

