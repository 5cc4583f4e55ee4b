/*
 * Supplies JavaScript with the app theme and asset base URLs under the module name
 * "SKZReactStyleManager". getConstants reads the raw theme resource into a string published as
 * ThemeJSON. fetchAssetURLs reads two URL settings from preferences and passes a map to the
 * callback, with the custom theme URL falling back to the base package URL.
 */
package com.lanravo.react;

import android.content.res.Resources;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.util.AppUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ReactStyleManagerModule extends ReactContextBaseJavaModule {
    static final String THEME_JSON = "ThemeJSON";
    /**
     * Kept so that getConstants can reach the app's resources.
     */
    ReactContext reactContext;

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void fetchAssetURLs(Callback callback) {
        WritableMap map = Arguments.createMap();

        LanravoPreferences preferences = LanravoPreferences.instance(getReactApplicationContext());

        String baseOTAPackageURL = preferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeURL = preferences.getSetting(GameSetting.CUSTOM_THEME_URL);
        // A null or empty custom theme URL falls back to the base package URL, so both map keys
        // are set together.
        if (customThemeURL == null || customThemeURL.length() == 0) {
            customThemeURL = baseOTAPackageURL;
        }

        if (AppUtils.isEmulator()) {
            // The Android emulator reaches the host machine at 10.0.2.2
            map.putString("baseOTAPackageURL", "http://10.0.2.2:8081/");
            map.putString("customThemeURL", "http://10.0.2.2:8081/");
        } else {
            map.putString("baseOTAPackageURL", baseOTAPackageURL);
            map.putString("customThemeURL", customThemeURL);
        }

        // The map is the callback's only argument, with no leading error value.
        callback.invoke(map);
    }

    @Override
    public String getName() {
        return "SKZReactStyleManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        try {
            Resources resources = reactContext.getResources();
            InputStream inputStream = resources.openRawResource(R.raw.theme);

            // available() is taken as the full size of the raw resource, read in a single call
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);
            outputStream.close();
            inputStream.close();
            // ByteArrayOutputStream.toString() decodes the bytes with the platform's default
            // charset.
            constants.put(THEME_JSON, outputStream.toString());
        } catch (Exception e) {
            // Theme is left out if the resource can't be read
        }
        return constants;
    }
}
