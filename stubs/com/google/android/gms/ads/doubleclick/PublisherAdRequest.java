package com.google.android.gms.ads.doubleclick;

/** Stand-in for Google Mobile Ads' PublisherAdRequest (not served here). */
public class PublisherAdRequest {
    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
