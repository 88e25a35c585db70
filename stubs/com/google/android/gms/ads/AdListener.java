// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads): what an interstitial
// reports; ads are not rebuilt, so nothing calls it unless an ad was shown.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
