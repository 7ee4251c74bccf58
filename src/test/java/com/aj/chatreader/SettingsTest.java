/*
 * Robolectric tests for the settings screen that MainActivity's menu opens. They cover its row
 * list, the share, rate and help rows, choosing and resetting the wallpaper, and buying ad removal
 * through the billing stub. openSettings and tapRow move the tests from screen to screen: each tap
 * returns the intent that the settings screen launched. The app's results are read back from the
 * "DefaultPreferences" flags isWallpaper and isAdsRemoved, from the saved wallpaper file and from
 * toasts. In the stub, a purchase flow answers unpaid unless BillingClient.answerNextFlow was
 * called before buy().
 */
package com.aj.chatreader;

import static com.aj.chatreader.TestStorage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The preferences file whose isWallpaper and isAdsRemoved flags the tests check after the app
     * has acted.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DefaultPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Goes the way a user would: it clicks the settings menu item in MainActivity, then builds
     * SettingsActivity from the intent that click started, so the settings screen gets the same
     * extras the app gives it.
     */
    private static SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settingsoption);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * populateItems must run first, or the ListView has no child views to click. Idling the main
     * looper lets work posted by the click run. getNextStartedActivity takes the intent off
     * Robolectric's queue, and gives null if the tap started nothing.
     */
    private static Intent tapRow(SettingsActivity settings, int row) {
        ListView list = settings.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsListsRowsAndSharesRatesAndHelps() {
        SettingsActivity settings = openSettings();
        ListView list = settings.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        // Six entries: the five settings_menu rows plus a footer.
        assertEquals(6, list.getCount());
        for (int i = 0; i < 5; i++) {
            TextView row = (TextView) list.getChildAt(i);
            assertEquals(settings.getResources().getStringArray(R.array.settings_menu)[i], row.getText().toString());
            // Only the first four rows carry a start drawable; the fifth (index 4) has none.
            assertEquals(i < 4, row.getCompoundDrawablesRelative()[0] != null);
        }
        TextView footer = (TextView) list.getChildAt(5);
        assertEquals(settings.getString(R.string.settingsfootertext), footer.getText().toString());
        // Index 1 of the relative drawables is the top one, so the footer's icon sits above its
        // text.
        assertNotNull(footer.getCompoundDrawablesRelative()[1]);

        Intent share = tapRow(settings, 3);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + settings.getString(R.string.appurl) + "com.aj.chatreader"));
        assertEquals("market://details?id=com.aj.chatreader", tapRow(settings, 4).getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getString(R.string.appurl) + "com.aj.chatreader")), new android.content.pm.ResolveInfo());
        assertEquals(settings.getString(R.string.appurl) + "com.aj.chatreader", tapRow(settings, 4).getDataString());
        // Turned off again so the help tap below is not checked against resolvers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, tapRow(settings, 2)).setup().get();
        assertEquals(help.getString(R.string.str_help), help.getSupportActionBar().getTitle());
        android.view.ViewGroup scroll = (android.view.ViewGroup) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.str_helptext), ((TextView) scroll.getChildAt(0)).getText().toString());
        // The home (up) item finishes HelpActivity.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }

    @Test
    public void wallpaperIsChosenScaledSavedUsedAndReset() throws Exception {
        // Row 0 opens the wallpaper screen. Before any pick, the preview shows the chatback
        // drawable and the reset button is hidden.
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class, tapRow(openSettings(), 0)).setup().get();
        View preview = wallpaper.findViewById(R.id.wallpreview);
        View reset = wallpaper.findViewById(R.id.resetbutton);
        assertEquals(R.drawable.chatback, shadowOf(preview.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, reset.getVisibility());

        wallpaper.setWall(null);
        Intent pick = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick writes nothing, so isWallpaper stays false.
        shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(preferences().getBoolean("isWallpaper", false));

        // A 1000x1000 PNG in the cache directory acts as the picked image. The comment on the
        // width assertion below traces how it is scaled to 250.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap big = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(image)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picture is processed off the main thread. The reset button turning visible shows it
        // has finished, and only after that are the flag and the toast checked.
        waitFor(() -> reset.getVisibility() == View.VISIBLE);
        assertTrue(preferences().getBoolean("isWallpaper", false));
        assertEquals(wallpaper.getString(R.string.str_wallchanged), ShadowToast.getTextOfLatestToast());
        // A pick that is no picture leaves the current wallpaper as it was.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // TestStorage.write overwrites the same picked.png with text, so this pick decodes as no
        // picture.
        shadowOf(wallpaper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestStorage.write(image, "text"))));
        // Joins every thread started since the snapshot, for up to 5 s each, so the text pick's
        // background work is done before the saved file is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (!before.contains(thread)) thread.join(5000);
        Bitmap saved = BitmapFactory.decodeFile(new File(wallpaper.getFilesDir(), "Wallpaper.jpg").getPath());
        // The window is 320x470: halved sides of 500 stay at least 160x235 up to a sample size of 4.
        assertEquals(250, saved.getWidth());
        assertTrue(preview.getBackground() instanceof BitmapDrawable);

        ChatActivity chat = openChat();
        // The chat window's background bitmap has the saved file's width, which shows that chats
        // use the stored wallpaper.
        assertEquals(saved.getWidth(), ((BitmapDrawable) chat.getWindow().getDecorView().getBackground()).getBitmap().getWidth());

        // Reset clears the flag, hides the button again and puts the default drawable back in the
        // preview.
        wallpaper.resetWall(reset);
        assertFalse(preferences().getBoolean("isWallpaper", false));
        assertEquals(View.GONE, reset.getVisibility());
        assertEquals(R.drawable.chatback, shadowOf(preview.getBackground()).getCreatedFromResId());
    }

    /**
     * Makes a chat named "x" through ChatCreater on a bare Activity, then opens ChatActivity on it
     * through the chat_name extra.
     */
    private static ChatActivity openChat() {
        new ChatCreater(Robolectric.buildActivity(Activity.class).setup().get(), "x");
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chat_name", "x")).setup().get();
    }

    /**
     * ShadowToast.reset clears earlier toasts, so the caller reads only this purchase's toast.
     * getLatestDialog must return a dialog, and it must already be closed once the stub's flow has
     * answered.
     */
    private static SettingsActivity buy() {
        SettingsActivity settings = openSettings();
        ShadowToast.reset();
        tapRow(settings, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    @Test
    public void removeAdsAnswersUnpaidUntilPurchased() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewinmain).getVisibility());

        // No answerNextFlow call here, so the stub answers USER_CANCELED and the app reports
        // unpaid.
        SettingsActivity settings = buy();
        assertEquals(settings.getString(R.string.str_purchaseun), ShadowToast.getTextOfLatestToast());
        assertFalse(preferences().getBoolean("isAdsRemoved", false));

        // An unacknowledged PURCHASED purchase: the app must report success and store
        // isAdsRemoved.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK, new Purchase(Purchase.PurchaseState.PURCHASED, "token", false));
        settings = buy();
        assertEquals(settings.getString(R.string.str_purchase_success), ShadowToast.getTextOfLatestToast());
        assertTrue(preferences().getBoolean("isAdsRemoved", false));

        // Activities built after the purchase read the flag: each banner is GONE and ChatActivity
        // creates no interstitial.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.adViewinmain).getVisibility());
        ChatActivity chat = openChat();
        assertEquals(View.GONE, chat.findViewById(R.id.adViewinchat).getVisibility());
        assertNull(chat.interstitialAd);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class,
                new Intent().putStringArrayListExtra("arraylist", new java.util.ArrayList<>())).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.adViewinviewer).getVisibility());
    }

    @Test
    public void alreadyOwnedRemovesAdsAndOfflineRequestsNone() {
        // A null active network means no connection; MainActivity then hides its banner even
        // though ads were never removed.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.adViewinmain).getVisibility());

        // ITEM_ALREADY_OWNED comes with no purchase list, and the app must still treat ads as
        // removed. showedToast is used because more than one toast may follow.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        SettingsActivity settings = buy();
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.str_alreadyowned)));
        assertTrue(preferences().getBoolean("isAdsRemoved", false));
    }
}
