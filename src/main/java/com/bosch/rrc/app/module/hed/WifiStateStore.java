/*
 * Keeps the last wifi state code under one key in private shared preferences named ".HEDPrefs",
 * returning -1 when nothing is stored. from builds a new wrapper on each call. Writes use commit,
 * which writes synchronously and returns whether it succeeded.
 */
package com.bosch.rrc.app.module.hed;

import android.content.Context;
import android.content.SharedPreferences;

public class WifiStateStore {

    private final SharedPreferences prefs;

    private WifiStateStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static WifiStateStore from(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(".HEDPrefs", Context.MODE_PRIVATE);
        return new WifiStateStore(prefs);
    }

    public int getWifiState() {
        // The -1 default equals WifiReceiver's code for states other than connected or
        // disconnected.
        return prefs.getInt("WIFI_STATE_KEY", -1);
    }

    public boolean clearWifiState() {
        return prefs.edit().remove("WIFI_STATE_KEY").commit();
    }

    public boolean setWifiState(int wifiState) {
        return prefs.edit().putInt("WIFI_STATE_KEY", wifiState).commit();
    }
}
