// Stand-in for React Native's NetworkInterceptorCreator (com.facebook.react.modules.network, 0.29 API):
// makes an OkHttp interceptor for the networking module's client.
package com.facebook.react.modules.network;

import okhttp3.Interceptor;

public interface NetworkInterceptorCreator {
    Interceptor create();
}
