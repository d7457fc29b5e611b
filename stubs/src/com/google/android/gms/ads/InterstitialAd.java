/*
 * Stand-in for the ads SDK's full-screen ad (no ad server is reached here): it never loads, so
 * isLoaded() is false and every caller takes its no-ad path.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing, where the SDK would display a loaded ad.
     */
    public void show() {
    }

    public void setAdListener(AdListener adListener) {
    }
}
