// Stand-in for React Native's Arguments (com.facebook.react.bridge, 0.29 API): makes the maps that native
// code hands to the JavaScript side. Here they are plain Java maps (JavaOnlyMap).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
