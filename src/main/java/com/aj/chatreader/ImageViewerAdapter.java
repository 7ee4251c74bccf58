package com.aj.chatreader;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * Keeps the caller's list by reference, so ImageViewer's removals show here once notifyItemRemoved
 * is called.
 */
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
}
