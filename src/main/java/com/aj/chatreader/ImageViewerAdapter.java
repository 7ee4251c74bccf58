/*
 * Builds one ImageFragment per path in a list it shares with the caller, so changes the caller
 * makes to that list show up in the count and the pages.
 */
package com.aj.chatreader;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class ImageViewerAdapter extends FragmentStateAdapter {

  ArrayList<String> filelist;

  public ImageViewerAdapter(@NonNull FragmentActivity fragmentActivity,ArrayList<String> arrayList) {
      super(fragmentActivity);
      filelist = arrayList;
  }

  @NonNull
  @Override
  public Fragment createFragment(int position) { return new ImageFragment(filelist.get(position)); }

  @Override
  public int getItemCount() { return filelist.size(); }

  // Ids follow the paths, not the positions, so a removed item's page is not reused.
  @Override
  public long getItemId(int position) { return filelist.get(position).hashCode(); }

  @Override
  public boolean containsItem(long itemId) {
      for (String path : filelist) if (path.hashCode() == itemId) return true;
      return false;
  }
}
