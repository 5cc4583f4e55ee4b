/*
 * Calls AdProviderMoPub.displayAd and records each listener callback in heard as a short string,
 * so a test can compare the whole order of callbacks. The server's ad config is fetched per
 * display. Device qualifiers decide which unit name is picked. The static
 * MoPubInterstitial.adsAvailable decides whether a load fills.
 */
package com.lanravo.advertisement.interstitial;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.ServerTestCase;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.server.GameServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AdProviderMoPub: the units the server configures (GET /v1/ads/mopub), chosen for this device, loaded by MoPub. */
public class AdsJobsTest extends ServerTestCase {
    /**
     * Only loaded, failed and shown add entries; clicks and dismissals are ignored.
     */
    private final List<String> heard = new ArrayList<>();
    private final MoPubInterstitial.InterstitialAdListener listener = new MoPubInterstitial.InterstitialAdListener() {
        public void onInterstitialLoaded(MoPubInterstitial ad) {
            heard.add("loaded " + ad.getAdUnitId());
            // Showing the ad on load makes "shown" follow "loaded", which gives the two entries a
            // filled ad produces.
            ad.show();
        }

        public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode error) {
            heard.add("failed " + ad.getAdUnitId() + " " + error.name());
        }

        public void onInterstitialShown(MoPubInterstitial ad) {
            heard.add("shown");
        }

        public void onInterstitialClicked(MoPubInterstitial ad) {
        }

        public void onInterstitialDismissed(MoPubInterstitial ad) {
        }
    };

    @After
    public void noAds() {
        // adsAvailable is static, so it is reset after each test to keep one test's fill from
        // reaching the next.
        MoPubInterstitial.adsAvailable = false;
    }

    @Test
    public void anAdForAPlacementShowsTheUnitTheServerGivesAPortraitPhone() {
        createUserAndLogIn();
        MoPubInterstitial.adsAvailable = true;
        AdProviderMoPub.displayAd(activity, AdProviderMoPub.LOW_BALANCE_INTERSTITIAL, listener);
        // Two entries are expected: loaded, then shown.
        await(() -> heard.size() == 2);

        assertEquals(Arrays.asList("loaded low-balance-phone-portrait", "shown"), heard);
        assertTrue(GameServer.requests().contains("GET /v1/ads/mopub"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aLandscapeTabletGetsItsUnitAndNoFillIsReported() {
        createUserAndLogIn();
        // adsAvailable stays false here, so the load fails with NO_FILL. The xlarge-land
        // qualifiers make the unit the tablet landscape one.
        AdProviderMoPub.displayAd(activity, AdProviderMoPub.INTERSTITIAL, listener);
        await(() -> !heard.isEmpty());

        assertEquals(Arrays.asList("failed interstitial-tablet-landscape NO_FILL"), heard);
    }

    @Test
    public void anAdForAnUnknownMatchShowsTheServersErrorAndNoAd() {
        createUserAndLogIn();
        // With a match id the server is asked about that match. An unknown id gets an error answer
        // that is shown to the player, and no ad is loaded.
        AdProviderMoPub.displayAd(activity, "no-such-match", AdProviderMoPub.INTERSTITIAL, listener);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null);
        // The tag appears when the transaction commits, but the dialog's views need another idle
        // before its text can be read.
        idle();

        Dialog alert = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
        assertEquals("No such match.", ((TextView) alert.findViewById(R.id.skz_error_text)).getText().toString());
        assertTrue(heard.isEmpty());
    }
}
