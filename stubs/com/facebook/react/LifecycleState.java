// Stand-in for React Native's LifecycleState (com.facebook.react, 0.29 API): where the hosting activity
// is in its life, as the ReactInstanceManager was told.
package com.facebook.react;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
