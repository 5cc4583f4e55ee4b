/*
 * Loads MoPub interstitial ads. The displayAd overloads ask the server for the ad unit list,
 * either globally or for one match. They pick the unit whose location equals the requested
 * placement and whose type matches this device's size class and orientation, then build and load a
 * MoPubInterstitial on the UI thread with the caller's listener. displayAdForUnit skips the lookup
 * when the caller already has a unit key. All state is static, so the placement of the latest
 * request and the current interstitial are shared by every caller, and each new request replaces
 * both.
 */
package com.lanravo.advertisement.interstitial;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import timber.log.Timber;

import retrofit.Callback;
import retrofit.LanravoError;

public class AdProviderMoPub {
    /**
     * Gates both displayAd overloads and displayAdForUnit; when it is false they return without a
     * request and the listener is never called.
     */
    private static boolean MOPUB_ENABLED = true;
    public static MoPubInterstitial mInterstitial;
    public static String INTERSTITIAL = "interstitial";
    public static String MATCH_STREAM_BANNER = "match_stream_banner";
    public static String ENTICEMENT = "enticement";
    public static String LOW_BALANCE_INTERSTITIAL = "low_balance_interstitial";
    /**
     * Holds the placement of the latest displayAd call, which getUnitKey filters on when the
     * server's answer arrives; a second request made before the first answer changes which
     * location the first answer is searched for.
     */
    private static String adType;
    public static Boolean readyToDisplayAds = false;

    public static void displayAd(final FragmentActivity activity, final String placement,
                                 final MoPubInterstitial.InterstitialAdListener listener) {
        if (MOPUB_ENABLED) {
            adType = placement;
            ApiClient.getInstance(activity).api().getMoPubUnits(getUnitsCallback(activity, listener));
        }
    }

    public static void displayAd(final FragmentActivity activity, final String matchId, final String placement,
                                 final MoPubInterstitial.InterstitialAdListener listener) {
        if (MOPUB_ENABLED) {
            adType = placement;
            ApiClient.getInstance(activity).api().getMoPubUnitsMatch(matchId, getUnitsCallback(activity, listener));
        }
    }

    public static void displayAdForUnit(final FragmentActivity activity, final String unitKey,
                                        final MoPubInterstitial.InterstitialAdListener listener) {
        if (MOPUB_ENABLED) {
            initializeProviderSDK(activity, unitKey, listener);
        }
    }

    /**
     * Scans units in order and returns the first ad unit whose location equals adType and whose
     * type equals the device string, e.g. "AndroidTablet_landscape"; with no match it returns an
     * empty string, which the callback still passes on to the interstitial.
     */
    public static String getUnitKey(final MoPubAdUnits[] units, final FragmentActivity activity) {
        String adUnitTypeFilter = getUnitType(activity);

        for (MoPubAdUnits unit : units) {
            if (unit.getLocation().equals(adType)) {
                for (int i = 0; i < unit.getAdUnits().size(); i++) {
                    if (unit.getAdUnits().get(i).getType().equals(adUnitTypeFilter)) {
                        return unit.getAdUnits().get(i).getUnit();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Builds the type key from size class and orientation: a large or xlarge screen held upright
     * gives "AndroidTablet_portrait", a normal phone held sideways gives "AndroidPhone_landscape";
     * any orientation other than portrait counts as landscape.
     */
    private static String getUnitType(final FragmentActivity activity) {
        return new StringBuilder()
                .append("Android")
                .append(isTablet(activity) ? "Tablet_" : "Phone_")
                .append(isPortrait(activity) ? "portrait" : "landscape")
                .toString();
    }

    private static Callback<MoPubAdUnits[]> getUnitsCallback(final FragmentActivity activity,
                                                             final MoPubInterstitial.InterstitialAdListener listener) {
        return new LanravoCallback<MoPubAdUnits[]>(activity) {
            public void onUnitsLoaded(MoPubAdUnits[] units) {
                String unitKey = getUnitKey(units, activity);
                initializeProviderSDK(activity, unitKey, listener);
            }

            @Override
            public void failure(LanravoError lanravoError) {
                // A failed unit request is only logged, so no ad is loaded and the listener hears
                // nothing.
                Timber.e(activity.getResources().getString(R.string.skz_mopub_units_request),
                        lanravoError);
            }

            @Override
            public void success(MoPubAdUnits[] units) {
                onUnitsLoaded(units);
            }
        };
    }

    private static void initializeProviderSDK(final FragmentActivity activity, final String unitKey,
                                              final MoPubInterstitial.InterstitialAdListener listener) {
        try {
            // The interstitial is created, given the listener and loaded on the UI thread; the try
            // below covers only posting this Runnable, not the work it does later.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The newest interstitial is the one onDestroy will destroy.
                    mInterstitial = new MoPubInterstitial(activity, unitKey);
                    mInterstitial.setInterstitialAdListener(listener);
                    mInterstitial.load();
                }
            });
        } catch (Exception e) {
            Timber.e(activity.getResources().getString(
                    R.string.skz_mopub_initialization), e);
        }
    }

    private static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Large and xlarge screenLayout size classes count as tablets; small, normal and undefined
     * count as phones.
     */
    private static boolean isTablet(Context context) {
        boolean xlarge =
                ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
    /**
     * Releases the latest interstitial if one was ever created; the static reference itself is
     * left in place.
     */
    public static void onDestroy(){
        if(mInterstitial != null){
            mInterstitial.destroy();
        }
    }
}
