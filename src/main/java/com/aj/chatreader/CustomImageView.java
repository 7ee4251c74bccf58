package com.aj.chatreader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image cell that shows its checked state through its background colour, so the grid's
 * multi-select can mark it.
 */
public class CustomImageView extends AppCompatImageView implements Checkable {

    boolean checked;

    public CustomImageView(Context context) {
        super(context);
        checked = false;
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checked = false;
    }

    @Override
    public void setChecked(boolean b) {
        // Checked cells get a primary-coloured frame in their padding; unchecked ones have none.
        if (b) {
            super.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            super.setBackground(null);
        }
        checked = b;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
