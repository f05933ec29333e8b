/*
 * Stand-in for the ironSource mediation SDK's IronSource class, which no Maven registry serves.
 * Plain: no ad is ever filled. Loads and shows answer with the SDK's "no fill" failure through
 * the listeners, on the main thread. Only the members the project calls.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    private static final String TAG = "IronSource";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static InterstitialListener sInterstitialListener;

    public enum AD_UNIT {
        INTERSTITIAL, BANNER
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "init (stand-in: no ads are served)");
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void loadInterstitial() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sInterstitialListener != null) {
                    sInterstitialListener.onInterstitialAdLoadFailed(IronSourceError.noFill("Interstitial"));
                }
            }
        });
    }

    public static void showInterstitial(String placementName) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sInterstitialListener != null) {
                    sInterstitialListener.onInterstitialAdShowFailed(IronSourceError.noFill("Interstitial"));
                }
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(final IronSourceBannerLayout banner) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                banner.reportLoadFailed(IronSourceError.noFill("Banner"));
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
