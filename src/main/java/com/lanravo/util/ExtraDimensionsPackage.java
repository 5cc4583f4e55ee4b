package com.lanravo.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native package with the "ExtraDimensions" module, which gives JavaScript the sizes its own
 * window measurements leave out: the screen's real size, the status bar and the soft menu bar.
 */
public class ExtraDimensionsPackage implements ReactPackage {

    private final Activity mActivity;

    public ExtraDimensionsPackage(Activity activity) {
        mActivity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built for each call, always bound to the activity given to the package.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ExtraDimensionsModule(reactContext, mActivity));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /**
     * All constants are in dp, measured on the activity's display when JavaScript reads them.
     */
    static class ExtraDimensionsModule extends ReactContextBaseJavaModule {

        private final Activity mActivity;

        ExtraDimensionsModule(ReactApplicationContext reactContext, Activity activity) {
            super(reactContext);
            mActivity = activity;
        }

        @Override
        public String getName() {
            return "ExtraDimensions";
        }

        @Override
        public Map<String, Object> getConstants() {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            // The real metrics cover the whole screen; the plain ones leave out the soft menu bar.
            DisplayMetrics real = new DisplayMetrics();
            display.getRealMetrics(real);
            DisplayMetrics usable = new DisplayMetrics();
            display.getMetrics(usable);

            Resources resources = mActivity.getResources();
            // The platform's own dimension is looked up by name. An id of 0 means not found, and
            // the height is then 0.
            int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
            int statusBarPixels = statusBarId > 0 ? resources.getDimensionPixelSize(statusBarId) : 0;

            Map<String, Object> constants = new HashMap<>();
            // Pixels divided by density gives dp. For example, 1920 px at density 3.0 is 640 dp.
            constants.put("REAL_WINDOW_HEIGHT", real.heightPixels / real.density);
            constants.put("REAL_WINDOW_WIDTH", real.widthPixels / real.density);
            constants.put("STATUS_BAR_HEIGHT", statusBarPixels / real.density);
            // Example: a real height of 1920 px and a usable height of 1794 px at density 3.0 give
            // 42 dp. The value is 0 when both metrics agree.
            constants.put("SOFT_MENU_BAR_HEIGHT", (real.heightPixels - usable.heightPixels) / real.density);
            return constants;
        }
    }
}
