// Stand-in for React Native's ThemedReactContext (com.facebook.react.uimanager, 0.29 API): the context
// views are created in; it wraps the hosting activity's context and shares the application React
// context's bridge.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base, reactApplicationContext);
    }
}
