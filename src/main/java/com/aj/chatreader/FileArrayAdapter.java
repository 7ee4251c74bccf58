/*
 * Lists File objects as single-line rows showing each file's name, cut with an ellipsis at the
 * end, with a folder or file icon at the start. Rows are built in code, so the resource id passed
 * to ArrayAdapter is 0.
 */
package com.aj.chatreader;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

class FileArrayAdapter extends ArrayAdapter<File> {

    /**
     * Scratch field reused by every getView call; it holds no state of any one row.
     */
    FileArrayAdapter.ViewHolder viewHolder;

    FileArrayAdapter(Context context, File[] files) {
        super(context, 0, files);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView==null){

            TextView v = new TextView(getContext());
            convertView = v;

            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            v.setCompoundDrawablePadding(20);
            v.setPadding(20,10,5,10);
            v.setMaxLines(1);
            v.setEllipsize(TextUtils.TruncateAt.END);

            viewHolder = new FileArrayAdapter.ViewHolder();
            viewHolder.textView = v;
            convertView.setTag(viewHolder);

        }else {
            viewHolder = (FileArrayAdapter.ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(getItem(position).getName());
            // The icon is set on every bind, so a recycled row never keeps a folder icon for a
            // plain file.
            if (getItem(position).isDirectory()){
                viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
            }else {
                viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file, 0, 0, 0);
            }




        return convertView;
    }


    static class ViewHolder{
        TextView textView;
    }
}
