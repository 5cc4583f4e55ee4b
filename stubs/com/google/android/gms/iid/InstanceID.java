// Stand-in for Google Instance ID's InstanceID (com.google.android.gms.iid), which the served Play services
// (base/basement 17.0.0) do not hold. Tokens come from Google's Instance ID server, and there is none
// here: getToken fails with IOException("SERVICE_NOT_AVAILABLE"), the error the real one gives when the
// service cannot be reached (its caller, push/PushRegistrationService, catches and logs it), unless a
// test has set serviceAvailable; then each sender and scope gets a random token of its own, kept.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    /** Whether the Instance ID service answers; only a test sets it. */
    public static boolean serviceAvailable = false;

    private static InstanceID sInstance;
    private final Map<String, String> mTokens = new HashMap<>();

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    /** A token letting {@code authorizedEntity} (a GCM sender id) send to this app under {@code scope}. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (!serviceAvailable) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String token = mTokens.get(authorizedEntity + "/" + scope);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mTokens.put(authorizedEntity + "/" + scope, token);
        }
        return token;
    }
}
