package com.bosch.rrc.app.nefit.hed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restores every profile's tracking when this broadcast arrives; no callback is passed, so the
 * outcome is not reported.
 */
public class HEDBootService extends BroadcastReceiver{

    /**
     * This method is invoked when the BroadcastReceiver is receiving an Intent
     * broadcast.
     *
     * @param context
     *            The Context in which the receiver is running.
     * @param intent
     *            The Intent being received.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        HedProfileManager.reregisterAll(context);
    }

}
