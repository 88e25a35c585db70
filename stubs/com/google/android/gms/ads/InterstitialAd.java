// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads): no ad service is
// reached, so no ad is ever loaded and the app goes on as it does without one.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        // Always false, unlike Google Mobile Ads, where it turns true once an ad has loaded.
        return false;
    }

    /** Nothing is loaded, so nothing shows; a caller's listener hears that it closed. */
    public void show() {
        if (listener != null) listener.onAdClosed();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
