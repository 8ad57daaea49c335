package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener (not served here): the events an app overrides. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
