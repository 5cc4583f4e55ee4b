// Stand-in for React Native's WritableMap (com.facebook.react.bridge, 0.29 API): a map built in Java to
// hand to the JavaScript side.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
