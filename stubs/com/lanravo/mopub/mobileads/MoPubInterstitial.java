// Stand-in for MoPub's MoPubInterstitial (repackaged as com.lanravo.mopub.mobileads). The ad service is
// not rebuilt and no ad server answers: load() tells the listener the ad failed (NO_FILL), unless a
// test has set adsAvailable, in which case the ad loads and is ready. show() shows a ready ad once
// (the listener hears it was shown; no ad is drawn). Listener calls are made at once, on the caller's thread.
package com.lanravo.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    /** Whether a load finds an ad; only a test sets it. */
    public static boolean adsAvailable = false;

    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;
    private boolean mDestroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        if (mDestroyed) {
            return;
        }
        if (adsAvailable) {
            mReady = true;
            if (mListener != null) {
                mListener.onInterstitialLoaded(this);
            }
        } else if (mListener != null) {
            mListener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    /** Shows the loaded ad; false when none is ready. */
    public boolean show() {
        if (!mReady || mDestroyed) {
            return false;
        }
        mReady = false;
        if (mListener != null) {
            mListener.onInterstitialShown(this);
        }
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
    }
}
