/*
 * Calls the JS-facing methods of the native modules that HomeActivity's React instance registers,
 * straight from Java. It then checks the resulting fragments, preferences, server requests and
 * recorded events. Most calls go through js(), and every answer a module sends back lands in one
 * shared Callback, which stores its argument list in got, so each assertion reads the latest
 * answer. map builds the JavaOnlyMap the bridge would hand native code from alternating keys and
 * values. Modules fetched by name from react(), namely the user, style and API managers and
 * PayPal, are cast to their own classes to reach their own methods.
 */
package com.lanravo.react;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.caltatro.rn.paypal.PayPal;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.HomeTestCase;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.MatchStreamFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.fragment.dialog.TermsOfServiceDialog;
import com.lanravo.model.SettingCell;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.server.GameServer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JavaScript side's calls into the native modules, made on the modules HomeActivity's React instance joined. */
public class ReactJobsTest extends HomeTestCase {

    /** What the JS callback was last called with. */
    private List<Object> got;
    /**
     * Each call replaces got, and Arrays.asList keeps null entries, so answers such as [null, id]
     * compare as lists. If a module never answers, got still holds the previous answer.
     */
    private final Callback callback = args -> got = Arrays.asList(args);

    private static JavaOnlyMap map(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        // Keys and values are read in pairs, as map("x", 10, "y", 64) → {x=10, y=64}. An odd count
        // throws at keysAndValues[i + 1], a repeated key keeps its later value, and null values
        // are kept.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return JavaOnlyMap.from(values);
    }

    @Test
    public void aDrawableNamedByAJsImagePathIsFound() {
        startHome(null);
        // The image path loses its extension and its "@2x_SKZ" suffix to give the drawable name.
        // That name is answered with whether it was found, and a missing image still gets its
        // stripped name back.
        js().doesFileExistAtPath("ic_launcher@2x_SKZ.png", callback);
        assertEquals(Arrays.asList(true, "ic_launcher"), got);

        js().doesFileExistAtPath("no_such_image.png", callback);
        assertEquals(Arrays.asList(false, "no_such_image"), got);
    }

    @Test
    public void theJsSideWritesTheBalanceAndRefetchesTheUser() {
        startHome(null);
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(home);
        // The server's cash is kept before the JS write, so the refetch can be shown to restore
        // it.
        double serverCash = prefs.getUser().getCashBalance();

        js().updateUserBalance(12.5, 40, 3);
        assertEquals(12.5, prefs.getUser().getCashBalance(), 0);
        assertEquals(40, prefs.getUser().getZBalance(), 0);

        js().updateNativeUser();
        // Refetching overwrites the locally written 12.5 with the server's value; the test awaits
        // it because the fetch finishes later.
        await(() -> prefs.getUser().getCashBalance() == serverCash);
    }

    @Test
    public void gotoDestinationOpensSignInProfileAndTheStore() {
        startHome(null);
        js().gotoDestination("SignIn", null, null);
        // Sign-in is added under the "SignInFragment" tag and needs an idle; the store opens no
        // fragment and only records a switchToTab event.
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("SignInFragment") instanceof SignInFragment);

        js().gotoDestination("Profile", null, null);
        assertTrue(screen() instanceof ProfileFragment);

        js().gotoDestination("Store", null, null);
        assertTrue(events().contains("switchToTab:STORE"));
    }

    @Test
    public void leaguesAndStreamOpenInTheJsFrameAndHomeHidesThem() {
        startHome(null);
        // The frame is given in dips, so y 64 and width 300 come out as their pixel values,
        // truncated to int as the layout params require.
        js().gotoDestination("Leagues", map("x", 10, "y", 64, "width", 300, "height", 400), null);
        idle();
        Fragment leagues = home.getSupportFragmentManager().findFragmentByTag("LEAGUES");
        assertTrue(leagues instanceof LeaderboardFragment);
        ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams)
                home.findViewById(R.id.inner_fragment_content).getLayoutParams();
        assertEquals((int) PixelUtil.toPixelFromDIP(64), frame.topMargin);
        assertEquals((int) PixelUtil.toPixelFromDIP(300), frame.width);

        js().gotoDestination("Stream", map("x", 0, "y", 0, "width", 300, "height", 400), null);
        idle();
        Fragment stream = home.getSupportFragmentManager().findFragmentByTag("stream");
        // Opening the stream shows it and hides the leagues fragment, and gotoHome then hides the
        // stream.
        assertTrue(stream instanceof MatchStreamFragment && stream.isVisible());
        assertTrue(leagues.isHidden());

        js().gotoHome();
        idle();
        assertTrue(stream.isHidden());

        // Help's main tutorial: the JS side starts it on the home tab.
        home.showMainTutorial();
        // The recorded event carries a null argument, so the JS side starts its tutorial on the
        // home tab.
        assertTrue(events().contains("startTabTutorial:null"));
    }

    @Test
    public void anySdkFragmentOpensByNameWithTheJsDataAsArguments() {
        startHome(null);
        // A class that is not a Fragment subclass, and the base Fragment class itself, open no
        // screen.
        js().gotoDestination("com.lanravo.model.User", null, null);
        js().gotoDestination("android.support.v4.app.Fragment", null, null);
        assertNull(screen());

        // The JS data turns into arguments: the string and boolean keep their types, the number 3
        // reads back as 3f, and a key with a null value is left out.
        js().gotoDestination(FriendsFragment.class.getName(), null, map("title", "Hi", "seen", true, "count", 3, "list", null));
        assertTrue(screen() instanceof FriendsFragment);
        assertEquals("Hi", screen().getArguments().getString("title"));
        assertTrue(screen().getArguments().getBoolean("seen"));
        assertEquals(3f, screen().getArguments().getFloat("count"), 0);
        assertFalse(screen().getArguments().containsKey("list"));
    }

    @Test
    public void aGrantedPromoShowsItsCongratsAndRefreshesTheUser() {
        startHome(null);
        // The congrats amount text is expected to show the 250 z_amount, and the user refresh
        // request is awaited because it runs after the dialog opens.
        js().showPromoCodeGrantedCongrats(map("type", "BONUS", "deposit_required", false, "code", "WELCOME",
                "cash_amount", 0, "z_amount", 250, "valid", true));
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("claimed") instanceof PromoClaimedDialog);
        String amount = ((TextView) ((PromoClaimedDialog) home.getSupportFragmentManager().findFragmentByTag("claimed"))
                .getView().findViewById(R.id.skz_claimed_promo_amount)).getText().toString();
        assertTrue(amount, amount.contains("250"));
        await(() -> GameServer.requests().contains("GET /v1/users/me"));
    }

    @Test
    public void theJsSideGetsTheUsersIdAndPassword() {
        startHome(null);
        // js().getUserId answers with the id alone, while the user manager answers error-first as
        // [null, value] for both the id and the generated password.
        js().getUserId(callback, null);
        assertEquals(Collections.singletonList(user.getId()), got);

        ReactUserManagerModule users = (ReactUserManagerModule) react().getNativeModule("SKZReactUserManager");
        users.getUserId(callback);
        assertEquals(Arrays.asList(null, user.getId()), got);
        users.getUserPass(callback);
        assertEquals(Arrays.asList(null, LanravoUserPreferences.instance(home).getGeneratedPassword()), got);
    }

    @Test
    public void aStoredStoreDeepLinkOpensTheStoreOnce() {
        // The deep link is stored when home starts. The first handling answers true and switches
        // to the store, and the second answers false because the link is used only once.
        startHome(new Intent().putExtra(HomeActivity.EXTRA_DEEP_LINK, "lanravo://showStore"));
        js().handleStoredDeepLink(callback);
        assertEquals(Collections.singletonList(true), got);
        assertTrue(events().contains("switchToTab:STORE"));

        js().handleStoredDeepLink(callback);
        assertEquals(Collections.singletonList(false), got);
    }

    @Test
    public void theFaqOpensOnTheJsPage() {
        startHome(null);
        js().showFAQWithPageTitle("Payments");
        assertTrue(screen() instanceof FAQFragment);
    }

    @Test
    public void anInterstitialForAUnitAnswersWhetherItWasShown() {
        startHome(null);
        js().showInterstitialForAdUnit("interstitial-phone-portrait", callback);
        idle();
        // With no ads available the answer is false.
        assertEquals(Collections.singletonList(false), got);

        MoPubInterstitial.adsAvailable = true;
        try {
            js().showInterstitialForAdUnit("interstitial-phone-portrait", callback);
            idle();
        } finally {
            // adsAvailable is a static flag, so resetting it in finally keeps later tests from
            // seeing ads even when the call throws.
            MoPubInterstitial.adsAvailable = false;
        }
        assertEquals(Collections.singletonList(true), got);
    }

    @Test
    public void theJsSideGetsTheLocaleAndWhetherLocationIsOn() {
        startHome(null);
        js().getLocale(callback);
        // The first answer value is the language name, "English" under the test's default locale.
        assertEquals("English", got.get(0));

        js().isLocationPermissionGranted(callback);
        assertEquals(Collections.singletonList(false), got);
        // Granting coarse location alone flips the answer from false to true.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        js().isLocationPermissionGranted(callback);
        assertEquals(Collections.singletonList(true), got);
    }

    @Test
    public void aPayPalPaymentOpenedAfterHomeIsRecreatedAnswersTheJsSide() throws Exception {
        startHome(null);
        // Recreating home replaces the activity, so the payment started afterwards must answer
        // through the new instance's result path.
        home = controller.recreate().get();
        idle();
        ((PayPal) react().getNativeModule("PayPal")).paymentRequest(map("clientId", "client", "environment", "mock",
                "price", "5.00", "currency", "USD", "description", "Deposit"), callback, callback);

        // PayPal's screen closes unpaid, and its result (under HomeActivity's PayPal request code) comes back.
        Method result = HomeActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // onActivityResult is protected, hence the reflection. Both callbacks are the same object,
        // so got holds the cancellation message whichever one is called.
        result.invoke(home, 9, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("The payment was cancelled"), got);
    }

    @Test
    public void joinTournamentWithTheServersTournamentOpensTheVersusScreen() throws Exception {
        startHome(null);
        // The tournament is fetched from the local server with the stored grant's bearer token, so
        // joinTournament receives the server's own JSON shape.
        okhttp3.Request request = new okhttp3.Request.Builder().url("http://localhost/v1/tournaments/z-duel")
                .header("Authorization", "Bearer " + LanravoPreferences.instance(activity).getGrant().accessToken).build();
        String json = new OkHttpClient().newCall(request).execute().body().string();

        // GSON parses the JSON into a plain Map, which JavaOnlyMap wraps as if it had come from
        // JS.
        js().joinTournament(JavaOnlyMap.from(Lanravo.GSON.fromJson(json, Map.class)), null, null);
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("vs") instanceof VersusFragment);
    }

    @Test
    public void aDialogOpenedByNameShowsAsADialog() {
        startHome(null);
        // A DialogFragment named this way is shown as a dialog under its class-name tag, not
        // placed as the screen.
        js().gotoDestination(TermsOfServiceDialog.class.getName(), null, null);
        idle();
        DialogFragment terms = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(TermsOfServiceDialog.class.getName());
        assertTrue(terms.getDialog().isShowing());
        assertNull(screen());
    }

    @Test
    public void theModulesGiveJsTheirConstants() {
        startHome(null);
        // The base theme URL is set and the custom one left empty, for the fallback checked below.
        LanravoPreferences.instance(home).updateSettings(Lanravo.GSON.fromJson(
                "[{\"key\":\"theme.base.url\",\"value\":\"http://localhost/ota/\"},{\"key\":\"theme.custom.url\",\"value\":\"\"}]",
                SettingCell[].class));

        Map<String, Object> constants = js().getConstants();
        // SERVER_URL is expected as the host with no path, whereas the theme URLs keep theirs.
        assertEquals("http://localhost", constants.get("SERVER_URL"));
        // An empty custom theme falls back to the OTA package.
        assertEquals("http://localhost/ota/", constants.get("CUSTOM_THEME_URL"));
        assertEquals("drawable/ic_launcher", ((Map<?, ?>) constants.get("App")).get("IconPath"));
        ((ReactStyleManagerModule) react().getNativeModule("SKZReactStyleManager")).fetchAssetURLs(callback);
        // fetchAssetURLs answers with the same fallback URL as the constant.
        assertEquals("http://localhost/ota/", ((JavaOnlyMap) got.get(0)).getString("customThemeURL"));
        assertTrue(((String) ((ReactStyleManagerModule) react().getNativeModule("SKZReactStyleManager")).getConstants().get("ThemeJSON")).length() > 0);

        assertEquals(APIManagerModule.SKZCustom, ((APIManagerModule) react().getNativeModule("SKZAPIManager")).getConstants().get("CurrentEnvironment"));
    }

    @Test
    @SuppressWarnings("unchecked")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anSkzLabelTakesItsPropsAndDraws() {
        startHome(null);
        // The manager is picked from the instance's list by its JS name; if none is named
        // "SKZLabel", labels stays null and createView fails the test.
        ViewManager<LabelView> labels = null;
        for (ViewManager<?> manager : home.getReactInstanceManager().getViewManagers()) {
            if (manager.getName().equals("SKZLabel")) {
                labels = (ViewManager<LabelView>) manager;
            }
        }
        LabelView label = labels.createView(new ThemedReactContext(
                (com.facebook.react.bridge.ReactApplicationContext) react(), home));
        // Colors are ARGB ints, so 0xff000000 is a negative int. The text size is expected as the
        // ceiling of 20 dips in pixels.
        labels.updateProperties(label, map("text", "Prize 100", "fontSize", 20, "numberOfLines", 2, "strokeSize", 2,
                "strokeColor", 0xff000000, "gradientColors", Arrays.asList(0xffff0000, 0xff0000ff)));

        assertEquals("Prize 100", label.getText().toString());
        assertEquals(2, label.getMaxLines());
        assertEquals(Math.ceil(PixelUtil.toPixelFromDIP(20)), label.getTextSize(), 0);
        // The label is given an exact 200 by 60 pixel size and drawn onto a bitmap of that size,
        // so fitting, stroke and gradient run under native graphics.
        label.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        label.layout(0, 0, 200, 60);
        label.draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));

        // A wider text of the same length is fitted anew, smaller than the narrow one.
        labels.updateProperties(label, map("text", "iiiiiiiiii", "fontSize", 40));
        float narrow = label.getTextSize();
        // Only the text changes here, so the font size of 40 carries over, and the wider letters
        // are fitted to a smaller size than the narrow ones.
        labels.updateProperties(label, map("text", "WWWWWWWWWW"));
        assertTrue(label.getTextSize() + " after " + narrow, label.getTextSize() < narrow);

        // With fitting off the font size is shown as given.
        labels.updateProperties(label, map("adjustsFontSizeToFit", false));
        // Fitting is turned off in an earlier update, so the 30 dips that follow come out as their
        // pixel ceiling unchanged.
        labels.updateProperties(label, map("fontSize", 30));
        assertEquals(Math.ceil(PixelUtil.toPixelFromDIP(30)), label.getTextSize(), 0);

        labels.updateProperties(label, map("numberOfLines", null, "gradientColors", null));
        // Setting numberOfLines to null puts the label back at a single line.
        assertEquals(1, label.getMaxLines());
    }
}
