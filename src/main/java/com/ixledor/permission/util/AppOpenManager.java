/*
 * Drives app open ads from two lifecycles: per-activity callbacks keep currentActivity pointing at
 * the latest started or resumed activity, and the process-wide observer's onStart decides whether
 * to show an ad on it. Each show attempt either displays the held ad or, when none is usable, only
 * starts a load for a later attempt. Loading and showing are coordinated through the instance flag
 * isLoadingAd, the held ad with its loadTime, and a static isShowingAd flag shared by all
 * instances. The constructor registers the object with both sources, so no callback reaches it
 * before construction.
 */
package com.ixledor.permission.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixledor.permission.base.BaseApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

/**
 * Records the latest started or resumed activity and holds at most one app open ad. The ad is
 * loaded on demand and shown from onStart.
 */
public final class AppOpenManager implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    private static final String LOG_TAG = "AppOpenManager";
    private static final String LOCAL_AD_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
    /**
     * Static, so it is shared by every AppOpenManager and changed only through setShowingAd.
     */
    private static boolean isShowingAd = false;
    public static final Companion companion = new Companion(null);
    private AppOpenAd appOpenAd;
    private boolean isLoadingAd;
    /**
     * Wall-clock milliseconds of the last successful load; it starts at 0 and is only consulted
     * together with a non-null appOpenAd.
     */
    private long loadTime;
    private Activity currentActivity;
    private final BaseApp application;

    public AppOpenManager(BaseApp myApplication) {
        Intrinsics.checkNotNullParameter(myApplication, "myApplication");
        this.application = myApplication;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Usable means an ad is held and was loaded less than 4 hours ago; an expired ad stays in
     * appOpenAd but counts as missing, so loadAd will fetch a replacement.
     */
    private final boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithinHours(4L);
    }

    private final void showAdIfAvailable(final Activity activity) {
        if (isShowingAd) {
            Log.d(LOG_TAG, "The app open ad is already showing.");
            return;
        }

        // Without a usable ad this call only starts a load; it does not wait for that load to show
        // anything now.
        if (!isAdAvailable()) {
            Log.d(LOG_TAG, "The app open ad is not ready yet.");
            loadAd(activity);
            return;
        }

        Log.d(LOG_TAG, "Will show ad.");
        Intrinsics.checkNotNull(appOpenAd);
        // The callback is attached before show, so dismissal and show failure both clear the spent
        // ad, drop the shared showing flag and preload the next ad with the same activity.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                AppOpenManager.this.appOpenAd = null;
                AppOpenManager.setShowingAd(false);
                Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                AppOpenManager.this.loadAd(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Intrinsics.checkNotNullParameter(adError, "adError");
                AppOpenManager.this.appOpenAd = null;
                AppOpenManager.setShowingAd(false);
                Log.d(LOG_TAG, Intrinsics.stringPlus("onAdFailedToShowFullScreenContent: ", adError.getMessage()));
                AppOpenManager.this.loadAd(activity);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
            }
        });

        // Set before show is called, so a trigger that arrives while the ad is showing stops at the
        // first check.
        AppOpenManager.setShowingAd(true);
        Intrinsics.checkNotNull(appOpenAd);
        appOpenAd.show(activity);
    }

    /**
     * Elapsed milliseconds are compared with hours times 3,600,000 using a strict less-than. For 4
     * hours the limit is 14,400,000 ms: an ad loaded 14,399,999 ms ago still counts, and one
     * loaded exactly 14,400,000 ms ago does not. A clock set back gives a negative difference,
     * which counts as fresh.
     */
    private final boolean wasLoadedWithinHours(long hours) {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000L;
        return dateDifference < numMilliSecondsPerHour * hours;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        DefaultLifecycleObserver.super.onStart(owner);
        // Showing is attempted only when AppUtil.INSTANCE.isAppInForeground() returns false and an
        // activity is recorded; when currentActivity was cleared by a destroy, this method neither
        // shows nor loads.
        if (!AppUtil.INSTANCE.isAppInForeground()) {
            Activity activity = currentActivity;
            if (activity != null) {
                showAdIfAvailable(activity);
            }
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    public final void loadAd(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // A load in flight or a usable ad makes this a no-op, so repeated triggers start at most
        // one request at a time.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        // Set before the request so calls arriving while it is outstanding stop at the guard. Both
        // load callbacks clear it, and a failed load leaves appOpenAd and loadTime as they were.
        isLoadingAd = true;
        AppOpenAd.load(context, LOCAL_AD_ID, (new AdRequest.Builder()).build(), 1,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Intrinsics.checkNotNullParameter(loadAdError, "loadAdError");
                        AppOpenManager.this.isLoadingAd = false;
                        Log.d(LOG_TAG, Intrinsics.stringPlus("onAdFailedToLoad: ", loadAdError.getMessage()));
                    }

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        Intrinsics.checkNotNullParameter(ad, "ad");
                        AppOpenManager.this.appOpenAd = ad;
                        AppOpenManager.this.isLoadingAd = false;
                        // loadTime is stamped when the ad arrives, so the 4-hour window counts
                        // from receipt, not from the request.
                        AppOpenManager.this.loadTime = (new Date()).getTime();
                        Log.d(LOG_TAG, "onAdLoaded.");
                    }
                });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Any destroyed activity clears the field, not only the stored one. onStart then skips showing
        // until another activity starts or resumes.
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    /**
     * These static helpers write fields of the given receiver directly; setShowingAd alone acts on
     * the shared static flag and so affects every instance.
     */
    public static final void setAppOpenAd(AppOpenManager receiver, AppOpenAd appOpenAd) {
        receiver.appOpenAd = appOpenAd;
    }

    public static final void setLoadTime(AppOpenManager receiver, long loadTime) {
        receiver.loadTime = loadTime;
    }

    public static final void setLoadingAd(AppOpenManager receiver, boolean loadingAd) {
        receiver.isLoadingAd = loadingAd;
    }

    public static final void setShowingAd(boolean showingAd) {
        isShowingAd = showingAd;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
