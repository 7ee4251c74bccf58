/*
 * Text view row that implements Checkable so a ListView in choice mode can mark it; checking
 * switches text colour and start icon between a primary-colour check mark and the black face icon
 * that CustomTableNameAdapter sets at first.
 */
package com.aj.chatreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;

@SuppressLint("AppCompatCustomView")
class CustomTextView extends AppCompatTextView implements Checkable {

    boolean checked;
    public CustomTextView(Context context) {
        super(context);
        checked = false;
    }

    @Override
    public void setChecked(boolean b) {
        // The style is applied on every call, whether or not the state changes, and checked is
        // stored afterwards.
        if(b) {
            super.setTextColor(getResources().getColor(R.color.colorPrimary));
            super.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_check), null, null, null);
        }
        else{
            super.setTextColor(getResources().getColor(R.color.black));
            super.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_face), null, null, null);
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
