/*
 * Robolectric check that MainActivity starts with a "Chat" and a "Media" tab and the chat
 * ListView, and that its settings menu item starts SettingsActivity.
 */
package com.aj.chatreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTabsChatListAndOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during setup run before the views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Chat", tabs.getTabAt(0).getText().toString());
        assertEquals("Media", tabs.getTabAt(1).getText().toString());
        assertNotNull(activity.findViewById(R.id.chatlist));
        assertEquals(ListView.class, activity.findViewById(R.id.chatlist).getClass());

        // The menu click is simulated and the started intent read back without launching
        // SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.settingsoption);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
