package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads' interstitial (not served here). No ad service is here: a request
 * never fills, so isLoaded stays false and nothing is shown.
 */
public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(PublisherAdRequest request) {
    }

    public void show() {
    }
}
