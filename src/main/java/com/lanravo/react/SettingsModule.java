package com.lanravo.react;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Gives JavaScript, as "SKZSettings", the React side's settings flags (tutorials seen and the like).
 * They live in the SharedPreferences file "REACT", which LanravoModule.resetTutorialsForLogin also
 * writes, so flags set natively there are the ones read here.
 */
public class SettingsModule extends ReactContextBaseJavaModule {

    /**
     * Has to match the file name LanravoModule writes.
     */
    static final String PREFERENCES_NAME = "REACT";

    public SettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this name.
        return "SKZSettings";
    }

    /**
     * Calls back with the flag's value; a flag never set reads as false.
     */
    @ReactMethod
    public void getFlag(String key, Callback callback) {
        // A flag that was never set reads as false, so a missing key is the same as false.
        callback.invoke(preferences().getBoolean(key, false));
    }

    /**
     * No callback is given, so JavaScript cannot tell when the write has finished.
     */
    @ReactMethod
    public void setFlag(String key, boolean value) {
        // commit() writes synchronously, like LanravoModule does for the same file.
        preferences().edit().putBoolean(key, value).commit();
    }

    private SharedPreferences preferences() {
        // Looked up on each call. The platform returns the same instance for a given name within a
        // process, so reads see earlier writes.
        return getReactApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
