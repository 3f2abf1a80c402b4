// Stand-in for play-services-gcm's GcmReceiver (the library is not served here); only the members
// the app calls. Receives nothing by itself.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
