// Stand-in for React Native's OkHttpClientProvider (com.facebook.react.modules.network, 0.29 API): holds
// the OkHttp client the networking module takes when it is created; an app may replace it first.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .cookieJar(new ReactCookieJarContainer())
                    .build();
        }
        return sClient;
    }

    public static synchronized void replaceOkHttpClient(OkHttpClient client) {
        sClient = client;
    }
}
