// Stand-in for Google Instance ID's InstanceID (com.google.android.gms.iid), which the served Play services
// (base/basement 17.0.0) do not hold. Tokens come from Google's Instance ID server, and there is none
// here: getToken always fails with IOException("SERVICE_NOT_AVAILABLE"), the error the real one gives
// when the service cannot be reached. Its caller (push/PushRegistrationService) catches and logs it.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private static InstanceID sInstance;

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    /** A token letting {@code authorizedEntity} (a GCM sender id) send to this app under {@code scope}. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
