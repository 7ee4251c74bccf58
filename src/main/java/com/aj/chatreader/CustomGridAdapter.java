package com.aj.chatreader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A grid of images given by file path. The path list is held by reference, not copied.
 */
class CustomGridAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> paths ;
    CustomGridAdapter.ViewHolder holder;

    // constructor for CustomGridAdapter
    CustomGridAdapter(Context context,ArrayList<String> paths){
        this.context = context;
        this.paths = paths;
    }

    // returns the size of data-structure of adapter
    @Override
    public int getCount() {
        return paths.size();
    }

    // returns a  data-structure of i'th position
    @Override
    public Object getItem(int i) {
        return paths.get(i);
    }

    // returns the position as the item id
    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when paths change.
        return i;
    }

    // returns the view to be rendered in each position of the adapter
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A cell is only built when there is no recycled view to reuse. Reused cells get their
        // holder back from the tag.
        if (view == null) {
            //creating imageView
            ImageView v = new CustomImageView(this.context);
            view = v;
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // FIT_XY stretches each bitmap to fill the cell without keeping its aspect ratio.
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setAdjustViewBounds(true);
            v.setPadding(5, 5, 5, 5);
            holder = new CustomGridAdapter.ViewHolder();
            holder.v = v;
            view.setTag(holder);
        } else {
            holder = (CustomGridAdapter.ViewHolder) view.getTag();
        }
        // The whole file is decoded each time a cell is bound. decodeFile returns null for
        // unreadable files, which leaves the cell empty.
        holder.v.setImageBitmap(BitmapFactory.decodeFile((String) getItem(i)));

        return view;
    }

    static class ViewHolder {
        ImageView v;

        ViewHolder() {
        }
    }
}
