/*
 * Bridges the Android app to React Native JavaScript, exposing methods that mostly delegate to the
 * activity from HomeActivity.getHomeActivity(), to preference helpers or to the API client, and
 * answer through callbacks. The constructor records itself in a static field, and the static
 * methods use that field to emit named device events to JavaScript, so a module must have been
 * constructed before they are called. getConstants hands JavaScript the server URL, the OTA and
 * theme URLs, and the app name and icon entry when the module is loaded.
 */
package com.lanravo.react;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Module to communicate Android Layer to the React Native
 */
public class LanravoModule extends ReactContextBaseJavaModule  {

    /**
     * The ReactApplicationContext given to the constructor, used for resources, preferences and
     * permission checks.
     */
    Context reactContext;
    /**
     * Holds the most recently constructed module and stays null until the first construction.
     */
    private static LanravoModule sInstance;

    public LanravoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        sInstance = this;
    }

    public static LanravoModule getInstance()
    {
        return sInstance;
    }

    /**
     * Returns the name of this module. This will be the name used to {@code require()} this module from javascript.
     */
    @Override
    public String getName() {
        // JavaScript looks the module up under this exact string, so renaming it breaks every JS
        // caller.
        return "LanravoModule";
    }

    private static final String SERVER_URL = "SERVER_URL";

    public static void resetTutorialsForLogin(Context context) {
        // Opens the "REACT" preferences file in mode 0 (private) and sets each FTUE tutorial flag
        // to true, so those tutorials count as already seen after login.
        SharedPreferences SP = context.getSharedPreferences("REACT", 0);
        SharedPreferences.Editor editor = SP.edit();
        // FTUE Tutorials
        editor.putBoolean("SKZFTUETabTutorialViewed", true);
        editor.putBoolean("hasSeenStoreTutorialSKZ", true);
        editor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked.
        editor.commit();
    }

    @ReactMethod
    public void doesFileExistAtPath(String path, Callback callback) {
        // Strip the file suffixes and look the image up as a drawable resource
        path = path.replace(".png", "");
        path = path.replace("@2x", "");
        path = path.replace("_SKZ", "");
        Resources res = reactContext.getResources();
        // getIdentifier returns 0 when no drawable has that name, so the callback receives false
        // plus the stripped name.
        final int resourseId = res.getIdentifier(path, "drawable",
                reactContext.getPackageName());

        callback.invoke(resourseId != 0, path);
    }

    @ReactMethod
    public void showFragment(String fragmentName) {

        try {
            // For "FAQ" this loads the class "com.lanravo.react.FAQFragment"; if the class is not
            // found, only a debug log is written.
            Class.forName("com.lanravo.react" + "." + fragmentName + "Fragment");
        }
        catch (ClassNotFoundException cNFEx) {
            Timber.d("ClassNotFoundException");
        }
    }

    @ReactMethod
    public void updateNativeUser() {
        final Activity activity = HomeActivity.getHomeActivity();
        // Fetches the user asynchronously through Retrofit and, on success, replaces the stored
        // user in LanravoUserPreferences; the failure handler is empty, so the stored user stays
        // as it was.
        ApiClient.getInstance(activity).user().getUser(new retrofit.Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    saveFetchedUser(user, response);
                }

                private void saveFetchedUser(User user, Response response) {
                    LanravoUserPreferences.instance(activity).updateUser(user);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
    }

    @ReactMethod
    public void gotoDestination(String destName, ReadableMap destParams, ReadableMap actionData) {
        HomeActivity.getHomeActivity().gotoDestination(destName, destParams, actionData);
    }

    @ReactMethod
    public void updateUserBalance(double balance, int token, double referral_balance) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        // Reads the stored user, overwrites the cash and Z balances with the values JavaScript
        // passed, then writes the user back.
        LanravoUserPreferences userPrefs = homeActivity.prefs();
        User user = userPrefs.getUser();
        user.setCashBalance(balance);
        user.setZBalance(token);
        userPrefs.updateUser(user);
    }

    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap rewards) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        homeActivity.showPromoCodeCongrats(rewards);
    }


    @ReactMethod
    public void getUserId(Callback successCallback, Callback errorCallback) {
        successCallback.invoke(LanravoPreferences.instance(reactContext).getCurrentUserId());
    }

    @ReactMethod
    public void handleStoredDeepLink(Callback successCallback) {
        // Reports true when handleDeepLinking returns a non-null value.
        boolean hasDeepLink = HomeActivity.getHomeActivity().handleDeepLinking() != null;
        successCallback.invoke(hasDeepLink);
    }

    @ReactMethod
    public void gotoHome() {
        HomeActivity.getHomeActivity().gotoHome();
    }

    @ReactMethod
    public void showFAQWithPageTitle(String title) {
        FAQFragment faqFragment = new FAQFragment();
        faqFragment.setInitialPageTitle(title);
        HomeActivity.getHomeActivity().navigateTo(faqFragment);
    }

    @ReactMethod
    public void showInterstitialForAdUnit(String adUnit, Callback cb) {
        HomeActivity.getHomeActivity().showInsterstitialForAdUnit(adUnit, cb);
    }

    @ReactMethod
    public void getLocale(Callback succesCallback) {
        // Passes the language name, not a code; for example, an en_US default locale yields
        // "English".
        succesCallback.invoke(Locale.getDefault().getDisplayLanguage());
    }

    @ReactMethod
    public void isLocationPermissionGranted(Callback callback) {
        // Without the permission the location manager may not be asked, and the answer is false.
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callback.invoke(false);
            return;
        }

        LocationUtils locationUtils = new LocationUtils(reactContext);

        // The location manager is queried separately for this log and for the callback.
        Timber.d("Location: %B", locationUtils.isLocationManagerEnabled());

        // With the permission granted, reports whether the location manager is enabled
        callback.invoke(locationUtils.isLocationManagerEnabled());
    }

    @ReactMethod
    public void joinTournament(ReadableMap readableTournament, ReadableMap readableMatch, String matchCode) {
        Tournament tournament = Tournament.createFromReadableMap(readableTournament);
        Match match = Match.createFromReadableMap(readableMatch);

        // The entered match code is attached only when the tournament parsed to non-null, a code
        // was passed and the tournament is a live event.
        if (tournament != null && matchCode != null && tournament.isLiveEvent()) {
            tournament.getLiveEvent().setMatch_code_entered(matchCode);
        }

        // The tournament may still be null here if parsing returned null.
        MatchJoinController.startMatch(tournament, match, HomeActivity.getHomeActivity());
    }


    public static void switchToTab(String screen) {
        // The event is emitted only when the React context is available; otherwise the call does
        // nothing.
        if (getInstance().getReactApplicationContext() != null) {
            getInstance().getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("switchToTab", screen);
        }
    }

    public static void startTabTutorial() {
        // Unlike switchToTab, this has no null check on the React context.
        getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("startTabTutorial", null);
    }

    public static void updateUser() {
        getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("UpdateUserSummary", null);
    }

    public static void sendUserLogOutEvent() {
        getInstance().getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("userDidLogOut", null);
    }

    public static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    public static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    public static final String APP_KEY = "App";
    public static final String APP_NAME = "Name";
    public static final String ICON_PATH = "IconPath";

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(SERVER_URL, LanravoPreferences.instance(reactContext).getLanravoGameUrl());
        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        String otaBasePackageUrl = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeUrl = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);
        // A null or empty theme URL falls back to the OTA base URL; for example, a theme of "" and
        // a base of "B" gives "B" for both keys.
        if (customThemeUrl == null || customThemeUrl.length() == 0)
        {
            customThemeUrl = otaBasePackageUrl;
        }
        constants.put(OTA_BASE_PACKAGE_URL, otaBasePackageUrl);
        constants.put(CUSTOM_THEME_URL, customThemeUrl);

        // Nested map that JavaScript reads under the "App" key, holding the name and, when
        // present, the icon path.
        Map<String,String> app = new HashMap<>();

        Resources resources = getReactApplicationContext().getResources();
        app.put(APP_NAME, getAppLabel(getReactApplicationContext()));

        // The application icon resource id is 0 when no icon is declared, and then IconPath is
        // left out.
        int skzLogo = getReactApplicationContext().getApplicationInfo().icon;
        if ( skzLogo != 0 ) {
            String name =  resources.getResourceName(skzLogo);
            // getResourceName returns "package:type/entry", so "pkg:mipmap/icon" splits on ':' and
            // keeps "mipmap/icon".
            String[] outerSplit = name.split(":");
            String end = outerSplit[outerSplit.length -1];
            app.put(ICON_PATH, end);
        }

        constants.put(APP_KEY, app);
        return constants;
    }

    /**
     * Resolves the ApplicationInfo for this package and returns its label, or "Unknown" when the
     * package lookup throws NameNotFoundException.
     */
    public String getAppLabel(Context context) {

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        final String label = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
        return label;
    }
}
