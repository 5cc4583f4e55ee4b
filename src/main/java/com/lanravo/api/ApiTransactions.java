package com.lanravo.api;

import android.content.Context;

/**
 * The payment server's API (payment()), on the payment URL: one per process, on the application
 * context.
 */
public class ApiTransactions extends ApiCommon {

    private static ApiTransactions sInstance;

    private ApiTransactions() {
    }

    /**
     * Synchronized like ApiClient.getInstance, so only one instance is ever set up.
     */
    public static synchronized ApiTransactions getInstance(Context context) {
        if (sInstance == null) {
            ApiTransactions transactions = new ApiTransactions();
            // Any apiType but 0: the payment API.
            transactions.ApiSetup(1, context.getApplicationContext());
            // Sends the stored grant's token from the first request on, as ApiClient does.
            if (transactions.isLoggedIn()) {
                transactions.setAuthToken();
            }
            // Assigned last, so a caller only sees a fully set up instance.
            sInstance = transactions;
        }
        return sInstance;
    }
}
