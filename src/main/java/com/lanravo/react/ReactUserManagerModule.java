/*
 * Lets JavaScript, through the module "SKZReactUserManager", read the stored user id and generated
 * password, and forwards identity-link and deposit events to TrackManager. The two getters use the
 * error-first callback form, passing null and then the value.
 */
package com.lanravo.react;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

public class ReactUserManagerModule extends ReactContextBaseJavaModule {
    public ReactUserManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public static void sendIdentityLinkEvent(String source) {
        // The source string is passed to TrackManager unchanged.
        TrackManager.sendIdentityLinkEvent(source);
    }

    @Override
    public String getName() {
        return "SKZReactUserManager";
    }

    @ReactMethod
    public void getUserId(Callback callback) {
        LanravoPreferences preferences = LanravoPreferences.instance(getReactApplicationContext());
        String userId = preferences.getCurrentUserId();
        // The null first argument tells the JavaScript caller that there was no error; the id
        // follows as the second argument.
        callback.invoke(null, userId);
    }

    @ReactMethod
    public void getUserPass(Callback callback) {
        LanravoUserPreferences preferences = LanravoUserPreferences.instance(getReactApplicationContext());
        // The password comes from LanravoUserPreferences rather than LanravoPreferences, where the
        // user id is read.
        String password = preferences.getGeneratedPassword();
        callback.invoke(null, password);
    }

    @ReactMethod
    public void sendDepositAmountEvent(String source) {
        TrackManager.sendDepositAmountEvent(source);
    }

    @ReactMethod
    public void trackEventForUser(String event, ReadableMap metrics, ReadableMap attributes) {
        Timber.d("trackEventForUser: %s", event);
    }

    @ReactMethod
    public void updateDefaultAnalyticsAttributes(ReadableMap attributes) {
        Timber.d("updateDefaultAnalyticsAttributes");
    }

    @ReactMethod
    public void updateDefaultAnalyticsMetrics(ReadableMap metrics) {
        Timber.d("updateDefaultAnalyticsMetrics");
    }
}
