// Stand-in for Google Cloud Messaging's GcmListenerService (com.google.android.gms.gcm), which the served
// Play services (base/basement 17.0.0) do not hold. There is no GCM server here: a message arrives as the
// intent GCM would deliver (action com.google.android.c2dm.intent.RECEIVE, the message's data as extras,
// the sender in "from"), for example started by a test; it is handed to onMessageReceived on the
// service's thread and the service then stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** A message from {@code from} (the sender id or topic) with its data. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
