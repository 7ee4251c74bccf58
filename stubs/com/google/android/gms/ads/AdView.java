// Stand-in for Google Mobile Ads, which is not rebuilt here: the banner is a plain view (its
// layout gives it a strip's size and colour) that loads nothing from any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoading() {
        return false;
    }

    public void destroy() {
    }
}
