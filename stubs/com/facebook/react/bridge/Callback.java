// Stand-in for React Native's Callback (com.facebook.react.bridge, 0.29 API): a JavaScript function handed
// to a native method. No JavaScript runs here: whoever plays the JavaScript side supplies it.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
