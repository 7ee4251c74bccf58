/*
 * Shows one file of the image pager. The path comes from the constructor or from the fragment
 * arguments. If the file exists, onViewCreated draws it. If it is missing, the page draws its
 * thumbnail instead, and a click opens the real file in another app. A pinch on a shown image
 * hands the path to an external viewer. On resume, the page titles the activity with the file name
 * and reveals the pager.
 */
package com.aj.chatreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFragment extends Fragment {
    String imagePath;

    // required empty constructor, used when the framework recreates the page
    public ImageFragment() {
    }

    /**
     * Replaces each ".thumbs" with "files", so ".../.thumbs/c/VID-1.jpg" becomes
     * ".../files/c/VID-1.jpg", and keeps the result in the arguments for onCreate.
     */
    public ImageFragment(String imagePath) {
        this.imagePath = imagePath.replace(".thumbs", "files");
        Bundle arguments = new Bundle();
        arguments.putString("imagePath", this.imagePath);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated page gets its path back from the arguments.
        imagePath = getArguments().getString("imagePath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything after the last separator, e.g. "IMG-1.jpg", becomes the title.
        getActivity().setTitle((imagePath.substring(imagePath.lastIndexOf(File.separator) + 1)));
        ViewPager2 pager = getActivity().findViewById(R.id.imagepager);
        // ImageViewer hides the pager in onCreate, and the first page to resume shows it.
        if (pager.getVisibility() == View.INVISIBLE) pager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView imageView = view.findViewById(R.id.imageViewviewer);

        GestureDetector gestureDetector = new GestureDetector(getContext(), new SimpleGD(getContext(), imagePath));

        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(imagePath), "image/*");
                intent.setPackage("com.google.android.apps.photos");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    intent.setPackage(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {Toast.makeText(getContext(),R.string.str_fileerror, Toast.LENGTH_LONG).show();}
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event, and returning true keeps the whole gesture
                // coming to this listener.
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // A mapped media path such as ".../files/c/VID-1.jpg" does not exist, because the real
        // file has another extension, so it takes the else branch.
        if (new File(imagePath).exists()) {
            imageView.setImageDrawable(Drawable.createFromPath(imagePath));
            imageView.setOnClickListener(null);
        } else {
            // fall back to the thumbnail of the missing file
            String thumbPath = imagePath.replace("files", ".thumbs");
            // Swaps "files" back to ".thumbs" and the extension for ".jpg", e.g.
            // ".../files/c/VID-1.jpg" gives ".../.thumbs/c/VID-1.jpg"; a path with no dot just
            // gets ".jpg" appended.
            int dot = thumbPath.lastIndexOf('.');
            if (dot >= 0) thumbPath = thumbPath.substring(0, dot);
            thumbPath = thumbPath + ".jpg";
            imageView.setImageDrawable(Drawable.createFromPath(thumbPath));
            // The touch listener consumes every event, so it is removed here, or the click
            // listener below would never fire.
            imageView.setOnTouchListener(null);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openfile();
                }
            });
            Toast.makeText(getContext().getApplicationContext(), R.string.str_clicktoopen, Toast.LENGTH_LONG).show();
        }
    }

  /**
   * Finds the real file for imagePath by its base name and opens it with ACTION_VIEW in another
   * app.
   */
  private void openfile() {

      Intent intent = new Intent(Intent.ACTION_VIEW);

      String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator ) + 1);
      // Drops the extension, so "VID-1.jpg" gives "VID-1"; this base name picks both the MIME type
      // and the file.
      final String finalFileName = fileName.substring(0, fileName.lastIndexOf("."));
      String parentPath = imagePath.replace(".thumbs", "files");
      parentPath = parentPath.substring(0, imagePath.lastIndexOf(File.separator));

      String[] list = new File(parentPath).list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
              // Any name beginning with the base matches, and the first name the listing returns
              // is the one opened.
              return name.startsWith(finalFileName);
          }
      });

      String type ="application/*";
      if (finalFileName.startsWith("VID") ) { type = "video/*";
      } else if (finalFileName.startsWith("DOC")) { type="application/pdf";
      } else if (finalFileName.startsWith("AUD")) { type="audio/*";
      }

      try {
          // A missing directory or no match leaves list null or empty and throws here. The error
          // toast then shows, and no intent is started.
          intent.setDataAndType(Uri.parse(parentPath + File.separator + list[0]),type);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      } catch (Exception e) {
          Toast.makeText(getContext(), R.string.str_fileerror, Toast.LENGTH_LONG).show();
          return;
      }

      try {
          getActivity().startActivity(intent);
      } catch (ActivityNotFoundException anfe) {Toast.makeText(getContext(),R.string.str_fileerror, Toast.LENGTH_LONG).show();}
  }
}
