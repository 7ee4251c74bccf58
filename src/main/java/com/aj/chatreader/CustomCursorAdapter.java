/*
 * Binds rows of a chat table cursor to message bubbles. newView inflates msgview and tags it with
 * a ViewHolder. bindView reads the bywhom, message, msgtime, starred, msgdate and attachment
 * columns and places the bubble by sender. It also shows a thumbnail from
 * ChatReader/.thumbs/"table" on external storage that opens ImageViewer when tapped. Because row
 * views are recycled, bindView sets every property it changes, in both branches of each choice.
 */
package com.aj.chatreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Fields other than tableName and dateTextView are scratch values overwritten in each bindView
 * call, not state of any one row.
 */
class CustomCursorAdapter extends CursorAdapter {

    String tableName;
    LinearLayout linearLayout;
    LinearLayout.MarginLayoutParams marginLayoutParams;
    ViewHolder viewHolder;
    String value;
    TextView dateTextView;
    ImageView imageView;

    // using the super constructor of parent
    public CustomCursorAdapter(Context context, Cursor cursor, String tableName) {
        super(context, cursor, 0);
        this.tableName = tableName;
        // dateTextView belongs to the hosting activity, not to a row, so the context must be that
        // activity; each bind overwrites its text, leaving the date of the row bound last.
        dateTextView = ((Activity)context).findViewById(R.id.datetextView);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        viewHolder = new ViewHolder();
        View v =  LayoutInflater.from(context).inflate(R.layout.msgview, null, false);
        viewHolder.v = v;
        // The tag lets bindView reach the inflated view again from the recycled view it is given.
        v.setTag(viewHolder);
        return v;
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        viewHolder = (ViewHolder)view.getTag();

        // setting background drawables to view_message_decoration_layout of all views according to 'bywhom' messages
        value = cursor.getString(cursor.getColumnIndex("bywhom"));
        linearLayout = viewHolder.v.findViewById(R.id.interlinlayout);
        marginLayoutParams = ((LinearLayout.MarginLayoutParams) linearLayout.getLayoutParams());

        // setting the alignment of view_message and text_inside of it according to 'bywhom' messages.
        viewHolder.v.findViewById(R.id.timetextView).setVisibility(View.VISIBLE);
        Log.d("check121 from query", value);

        Log.d("check121 tb name", tableName);

        // A sender matching the table name, raw or in double quotes, is placed at the start with a
        // big end margin; e.g. for table chat1, bywhom chat1 or "chat1" both match.
        if (value.equals(tableName) || value.equals("\""+tableName+"\"")) {
            linearLayout.setBackground(context.getDrawable(R.drawable.msgbackdrawable2));
            marginLayoutParams.setMarginEnd((int) context.getResources().getDimension(R.dimen.vbigmargin));
            marginLayoutParams.setMarginStart((int) context.getResources().getDimension(R.dimen.vsmallmargin));
            ((LinearLayout) viewHolder.v).setGravity(Gravity.START);
        }
        else if (value.equals(";_;_;Notifier")) {
            // This sender marks a notice row, centered with big margins on both sides.
            linearLayout.setBackground(context.getDrawable(R.drawable.notifierdrawable));
            marginLayoutParams.setMarginEnd((int) context.getResources().getDimension(R.dimen.vbigmargin));
            marginLayoutParams.setMarginStart((int) context.getResources().getDimension(R.dimen.vbigmargin));
            ((LinearLayout) viewHolder.v).setGravity(Gravity.CENTER);
            // The time was made visible above for every row, so hiding it here does not carry over
            // to a recycled row.
            viewHolder.v.findViewById(R.id.timetextView).setVisibility(View.GONE);

        }
        else {
            // Any other sender is placed at the end with the big margin at the start.
            linearLayout.setBackground(context.getDrawable(R.drawable.msgbackdrawable));
            marginLayoutParams.setMarginStart((int) context.getResources().getDimension(R.dimen.vbigmargin));
            marginLayoutParams.setMarginEnd((int) context.getResources().getDimension(R.dimen.vsmallmargin));
            ((LinearLayout) viewHolder.v).setGravity(Gravity.END);
        }
        // The margins were changed on the params object itself; setting it back makes the layout
        // apply them.
        linearLayout.setLayoutParams(marginLayoutParams);

        // setting the message into the msgtextview
        value = cursor.getString(cursor.getColumnIndex("message"));
        ((TextView) viewHolder.v.findViewById(R.id.msgtextView)).setText(value);

        // setting the message time into the timetextView
        value = cursor.getString(cursor.getColumnIndex("msgtime"));
        TextView timeTextView =  viewHolder.v.findViewById(R.id.timetextView);
        // starred is compared as text, so only 1 shows the star; any other value, null included,
        // clears the drawable left by a recycled row.
        if("1".equals(cursor.getString(cursor.getColumnIndex("starred")))){
            timeTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getDrawable(R.drawable.newstar), null, null, null);
        } else {
            timeTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        timeTextView.setText(value);

        // setting the message date into the datetextview
        value = cursor.getString(cursor.getColumnIndex("msgdate"));
        dateTextView.setText(value);

        // extracting the thumb name from database
        value = cursor.getString(cursor.getColumnIndex("attachment"));
        imageView =  viewHolder.v.findViewById(R.id.msgimageView);

        // condition to check if there is any thumb name in database for the message position
        if(value != null) {
            if(!value.endsWith(".jpg")){
                // Thumbnails are stored as .jpg, so another extension is swapped, e.g. clip.mp4
                // becomes clip.jpg.
                value = value.substring(0,value.lastIndexOf("."))+".jpg";
            }

            // full path of the thumbnail
            final String path = context.getExternalFilesDir(null)
                                        .getParentFile()
                                        .getParentFile()
                                        .getParentFile()
                                        .getParentFile()
                                        .getPath()
                                        + File.separator
                                        +"ChatReader"
                                        +File.separator
                                        +".thumbs"
                                        + File.separator
                                        +"\""+tableName+"\""
                                        + File.separator
                                        + value;
            // The four getParentFile calls climb from <root>/Android/data/<package>/files to the
            // external storage root, so the path points into the same ChatReader/.thumbs folder
            // that ChatFragment deletes; createFromPath returns null when the file cannot be read,
            // leaving the image empty.
            imageView.setImageDrawable(Drawable.createFromPath(path));
            // This 400 by 400 minimum is reset to 0 in the else branch so recycled rows without
            // images shrink again.
            imageView.setMinimumHeight(400);
            imageView.setMinimumWidth(400);
            imageView.setVisibility(View.VISIBLE);

            // code for handling clicks on CustomImageViews
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ImageViewer gets a one-item list and index 0, so it opens on this thumbnail.
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(path);
                    context.startActivity(new Intent(context,ImageViewer.class)
                            .putStringArrayListExtra("arraylist",paths)
                            .putExtra("selectedNum",0)
                    );
                }
            });

        } else {
            // Rows without an attachment clear every image setting, since the view may come from a
            // row that had one.
            imageView.setVisibility(View.INVISIBLE);
            imageView.setOnClickListener(null);
            imageView.setImageDrawable(null);
            imageView.setMinimumHeight(0);
            imageView.setMinimumWidth(0);
        }

    }

    static class ViewHolder {
        View v;

        ViewHolder() {
        }
    }
}
