// Stand-in for React Native's DefaultHardwareBackBtnHandler (com.facebook.react.modules.core, 0.29 API):
// what a back press does when the JavaScript side does not handle it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
