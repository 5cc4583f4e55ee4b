// Stand-in for React Native's NativeModule (com.facebook.react.bridge, 0.29 API): a Java module the
// JavaScript side reaches under its name.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name the JavaScript side uses for this module; unique within one React context. */
    String getName();
}
