/*
 * Stand-in for the ironSource mediation SDK's IronSourceBannerLayout, which no Maven registry
 * serves: the view a banner would fill. Plain: it stays empty, since no ad is ever filled.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {

    private BannerListener mBannerListener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        mBannerListener = listener;
    }

    void reportLoadFailed(IronSourceError error) {
        if (mBannerListener != null) {
            mBannerListener.onBannerAdLoadFailed(error);
        }
    }
}
