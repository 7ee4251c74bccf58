/*
 * Shows table names as CustomTextView rows with a face icon, so a ListView in choice mode can
 * check and uncheck them.
 */
package com.aj.chatreader;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class CustomTableNameAdapter extends ArrayAdapter<String>{
    public CustomTableNameAdapter(Context context, int resourceId, ArrayList<String> tableNames) {
        super(context,resourceId,tableNames);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is styled once here. A recycled row goes to ArrayAdapter, which reuses the
        // non-null convertView as the TextView and only sets its text, so the resource id is never
        // inflated.
        if (convertView == null ) {
            CustomTextView textView = new CustomTextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.titletext));
            textView.setTextColor(getContext().getResources().getColor(R.color.black));
            int smallMargin = (int) getContext().getResources().getDimension(R.dimen.smallmargin);
            textView.setPaddingRelative(smallMargin, smallMargin, smallMargin, smallMargin);
            textView.setCompoundDrawablePadding(smallMargin);
            textView.setText(getItem(position));
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_face), null, null, null);
            return textView;
        } else {
            return super.getView(position, convertView, parent);
        }


    }
}
