/*
 * Wraps one Audience Network interstitial ad. StartInit must run first, since it initialises the
 * SDK, creates the ad and starts its load; FacebookShowInterstitial then shows a loaded ad or else
 * only asks for another load.
 */
package com.dorberix.mytmuzik;

import android.app.Activity;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;

public class AdsActivity {

    Activity activity;
    InterstitialAd interstitialAd;

    public AdsActivity(Activity activity) {
        this.activity = activity;
    }

    public void StartInit() {
        AudienceNetworkAds.initialize(activity);
        interstitialAd = new InterstitialAd(activity, "YOUR_PLACEMENT_ID");
        interstitialAd.loadAd();
    }

    public void FacebookShowInterstitial() {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd();
        }
    }
}
