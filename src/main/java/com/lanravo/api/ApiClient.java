package com.lanravo.api;

import android.content.Context;

/**
 * The game server's API (user(), api(), oauth()): one per process, on the application context.
 */
public class ApiClient extends ApiCommon {

    private static ApiClient sInstance;

    private ApiClient() {
    }

    /**
     * Synchronized, so two threads asking at once cannot both build and set up a client.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (sInstance == null) {
            ApiClient client = new ApiClient();
            // apiType 0: the user API on the game URL.
            client.ApiSetup(0, context.getApplicationContext());
            // Sends the stored grant's token from the first request on. An expired token is
            // refreshed on its first 401 by LanravoRetryInterceptor, off the main thread.
            if (client.isLoggedIn()) {
                client.setAuthToken();
            }
            // Published only after setup and the token, so no caller gets a half-built client.
            sInstance = client;
        }
        return sInstance;
    }
}
