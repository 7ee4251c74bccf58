// Stand-in for Google Mobile Ads, which is not rebuilt here: the callbacks an app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
