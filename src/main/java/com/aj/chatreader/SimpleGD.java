package com.aj.chatreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

/**
 * Gesture listener of an image page. A double tap, like a pinch in ImageFragment, hands the image
 * to another viewer instead of zooming.
 */
class SimpleGD extends GestureDetector.SimpleOnGestureListener {

    Context context;
    String imagePath;

    SimpleGD(Context context, String imagePath) {
        this.context = context;
        this.imagePath = imagePath;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(imagePath), "image/*");
        // The same fixed viewer package is tried first, as for a pinch.
        intent.setPackage("com.google.android.apps.photos");
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            intent.setPackage(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context, R.string.str_fileerror, Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }
}
