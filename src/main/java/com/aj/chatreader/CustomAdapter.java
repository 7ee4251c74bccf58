/*
 * Array adapter for a fixed list of strings that puts an icon at the start of the first four rows,
 * chosen by position 0 to 3: wallpaper, remove ads, help and share. ArrayAdapter builds the row
 * and sets its text, and getView only adds the drawable.
 */
package com.aj.chatreader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

class CustomAdapter extends ArrayAdapter<String> {
    public CustomAdapter(Context context, int resourceId, String[] items){
        super(context,resourceId,items);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The icon depends only on position, so items must be supplied in that order; rows past
        // index 3 get no drawable here.
        switch (position) {
            case 0:
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_wallpaper), null, null, null);
                break;
            case 1:
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_removeads), null, null, null);
                break;
            case 2:
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_help), null, null, null);
                break;
            case 3:
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_share), null, null, null);
                break;
        }
        return textView;
    }
}
