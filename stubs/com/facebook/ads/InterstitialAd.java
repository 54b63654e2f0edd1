// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): no network;
// an ad counts as loaded once asked for, and show() logs the placement id and displays nothing.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    String placementId;
    boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        // Unlike the real SDK, whose loading is asynchronous, this marks the ad loaded at once.
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + placementId);
    }
}
