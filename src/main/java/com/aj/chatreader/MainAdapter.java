/*
 * Supplies the two pages of the main pager: position 0 gets a ChatFragment and any other position
 * a MediaFragment, with the count fixed at two.
 */
package com.aj.chatreader;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MainAdapter extends FragmentStateAdapter {

    public MainAdapter(@NonNull FragmentActivity fragmentActivity) { super(fragmentActivity); }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) return ChatFragment.newInstance();
        else return MediaFragment.newInstance();
    }

    @Override
    public int getItemCount() {
        return 2;
    }

}
