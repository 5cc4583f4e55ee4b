// Stand-in for React Native's ReadableArray (com.facebook.react.bridge, 0.29 API): a JavaScript array
// handed to Java.
package com.facebook.react.bridge;

/**
 * React Native's ReadableArray also has isNull, getBoolean, getDouble, getString, getArray and
 * getType; this stub has only these three.
 */
public interface ReadableArray {
    int size();

    int getInt(int index);

    ReadableMap getMap(int index);
}
