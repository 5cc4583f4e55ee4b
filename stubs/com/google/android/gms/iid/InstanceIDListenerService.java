// Stand-in for Google Instance ID's InstanceIDListenerService (com.google.android.gms.iid), which the
// served Play services (base/basement 17.0.0) do not hold. There is no Instance ID server here: a token
// refresh arrives as the intent it would send (action com.google.android.gms.iid.InstanceID), for
// example started by a test; onTokenRefresh is called and the service then stops itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
    static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /** The app's tokens must be fetched again. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
