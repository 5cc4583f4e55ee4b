// Stand-in for React Native's NetworkingModule (com.facebook.react.modules.network, 0.29 API): the native
// module ("RCTNetworking") through which the JavaScript side's requests would go, on the client
// OkHttpClientProvider holds. No JavaScript runs here, so nothing sends requests through it.
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NetworkingModule extends ReactContextBaseJavaModule {
    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTNetworking";
    }
}
