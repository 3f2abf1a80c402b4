/*
 * Reacts to wifi network-state broadcasts. It maps connected to 0 and disconnected to 1, stores
 * the code in WifiStateStore, and ignores a code equal to the stored one. On connect it starts a
 * location burst. On disconnect, if fence id 1 exists, it starts a burst plus a 15-minute
 * HEDAlarmReceiver alarm that keeps re-checking.
 */
package com.bosch.rrc.app.module.hed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bosch.rrc.app.module.hed.fence.FenceManager;
import com.bosch.rrc.app.util.Logger;

public class WifiReceiver extends BroadcastReceiver {

    private static final String TAG = WifiReceiver.class.getSimpleName();

    /**
     * Other states map to -1, the same value WifiStateStore returns when empty. Example:
     * CONNECTING gives -1, which equals a cleared store, so the broadcast is ignored.
     */
    private int toWifiStateCode(NetworkInfo.State state) {
        if (state == NetworkInfo.State.CONNECTED) {
            return 0;
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            return 1;
        }

        return -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiStateStore wifiStateStore = WifiStateStore.from(context);

        // Expects the broadcast to carry an extras bundle with the network info.
        if (!intent.getExtras().containsKey(WifiManager.EXTRA_NETWORK_INFO)) {
            return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        NetworkInfo.State state = networkInfo.getState();
        // Stops here on a repeat of the last recorded state, so each transition is acted on once.
        if (wifiStateStore.getWifiState() == toWifiStateCode(state)) {
            return;
        }

        switch (networkInfo.getState()) {
            case CONNECTED:
                Logger.info(TAG, "WIFI ==> CONNECTED");
                wifiStateStore.setWifiState(toWifiStateCode(state));
                GeofenceTransitionsReceiver.startMonitoring(context);
                break;
            case DISCONNECTED:
                Logger.info(TAG, "WIFI ==> DISCONNECTED");
                wifiStateStore.setWifiState(toWifiStateCode(state));
                FenceManager geofenceManager = FenceManager.getInstance(context);
                if (geofenceManager.hasFenceWithId(1)) {
                    // Uses the same request code and flag as HEDAlarmReceiver, so this alarm
                    // replaces any chain already pending. 900000 ms is 15 minutes.
                    PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HEDAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    GeofenceTransitionsReceiver.startMonitoringWithDelay(context, alarmPendingIntent, 900000L);
                }
                break;
            default:
                // do nothing
                break;
        }
    }
}
