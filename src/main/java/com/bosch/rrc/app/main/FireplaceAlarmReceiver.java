/*
 * Broadcast target of FireplaceActivity.scheduleAlarm's alarm; each delivery posts the fireplace
 * notification.
 */
package com.bosch.rrc.app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FireplaceAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FireplaceActivity.showNotification(context);

    }
}
