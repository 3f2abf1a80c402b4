// Stand-in for play-services-iid's InstanceIDListenerService (the library is not served here);
// only the members the app calls.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    /** Play services starts the service with action com.google.android.gms.iid.InstanceID and CMD "RST" when tokens must be refreshed. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction()) && "RST".equals(intent.getStringExtra("CMD"))) {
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
