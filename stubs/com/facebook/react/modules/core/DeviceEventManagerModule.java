// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react.modules.core, 0.29 API). Only
// its JavaScript event emitter is used: ReactContext.getJSModule(RCTDeviceEventEmitter.class) returns
// one that records each emitted event (ReactContext.getJSCalls) instead of handing it to JavaScript.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {

    /** Sends a named event, with its data, to the JavaScript side's listeners. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    private DeviceEventManagerModule() {
    }
}
