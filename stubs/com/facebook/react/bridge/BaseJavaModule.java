// Stand-in for React Native's BaseJavaModule (com.facebook.react.bridge, 0.29 API): a native module whose
// JavaScript-facing methods carry @ReactMethod and whose constants the JavaScript side reads once.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    /** Values handed to the JavaScript side as the module's constants; null when it has none. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
