// Stand-in for React Native's ReadableMap (com.facebook.react.bridge, 0.29 API): a JavaScript object
// handed to Java. Every getter throws on an absent key; getBoolean, getDouble and getInt also throw on a
// null value, while getString, getArray and getMap return null for it.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();
}
