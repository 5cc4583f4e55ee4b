/*
 * Exposes to JavaScript the "SKZLoadingIndicator" module, which publishes a Style table of three
 * integer codes and provides show, hide and showWithText methods that JavaScript can call.
 */
package com.lanravo.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

public class LoadingIndicatorModule extends ReactContextBaseJavaModule {

    /**
     * These are the values JavaScript reads from the Style table and can pass back as the style
     * argument of showWithText.
     */
    public static final int kSKZLoadingIndicatorFullScreenStyle = 0;
    public static final int kSKZLoadingIndicatorSmallStyle = 1;
    public static final int kSKZLoadingIndicatorSmallNoIconStyle = 2;

    public LoadingIndicatorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZLoadingIndicator";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // Loading Indicator
        final Map<String, Object> styleMap = new HashMap<>();
        styleMap.put("fullScreen", kSKZLoadingIndicatorFullScreenStyle);
        styleMap.put("small", kSKZLoadingIndicatorSmallStyle);
        styleMap.put("noIcon", kSKZLoadingIndicatorSmallNoIconStyle);
        constants.put("Style", styleMap);

        return constants;
    }

    @ReactMethod
    public void hide() {
    }

    @ReactMethod
    public void show() {
    }

    @ReactMethod
    public void showWithText(String text, Integer style) {
        Timber.d("showWithText");
    }
}
