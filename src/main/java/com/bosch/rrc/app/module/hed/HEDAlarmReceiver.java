/*
 * Handles the alarm armed after wifi drops. While a fence with id 1 exists and the active network
 * is not a connected wifi, it starts another location burst and re-arms itself 15 minutes ahead.
 * The check repeats until wifi is back, the fence is gone, or no network is active.
 */
package com.bosch.rrc.app.module.hed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bosch.rrc.app.module.hed.fence.FenceManager;
import com.bosch.rrc.app.util.Logger;

public class HEDAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = HEDAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "HEDAlarm");
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // With no active network the alarm is not re-armed, which ends the repeating cycle.
        if (networkInfo == null) {
            return;
        }

        FenceManager geofenceManager = FenceManager.getInstance(context);
        if (geofenceManager.hasFenceWithId(1)) {
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI || !networkInfo.isConnected()) {
                // Request code 0 with FLAG_CANCEL_CURRENT matches WifiReceiver's alarm intent, so
                // only one chain is pending. 900000 ms is 15 minutes.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HEDAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
                GeofenceTransitionsReceiver.startMonitoringWithDelay(context, alarmPendingIntent, 900000L);
            }
        }
    }
}
