/*
 * Turns incoming push messages into notifications. It URL-decodes the message extra, prefixes it
 * with the collapse_key serial and shows it under a notification id taken from that serial.
 */
package com.bosch.rrc.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bosch.rrc.app.util.NotificationService;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.gcm.GcmReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RrcReceiver extends GcmReceiver {

    private String TAG = RrcReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent gcmIntent) {
        // Fallback notification id, kept whenever the serial is not a nine-digit number, so such
        // messages share one notification slot.
        int id = 1337;

        Logger.error(TAG, "RrcReceiver: onReceive " + gcmIntent.getAction());

        Bundle extras = gcmIntent.getExtras();
        String action = extras.getString("message");
        String sn = extras.getString("collapse_key");

        if (action != null) {
            try {
                // Decoding turns %XX escapes and '+' into characters. Only an unsupported charset
                // name raises this exception, and then the message is dropped.
                action = URLDecoder.decode(action, "UTF-8");
                Logger.info(TAG, "action-> " + action);
            } catch (UnsupportedEncodingException e) {
                Logger.debug(TAG, e.getMessage());
                return;
            }

            Logger.info(TAG, "RrcReceiver: action=" + action + ", sn=" + sn);
            String tmp = sn;
            // For example, serial 123456789 gives id 123456789 and the label "123 456 789". Any
            // other serial is shown unchanged with id 1337.
            if (sn.matches("[0-9]+") && sn.length() == 9) {

                try {
                    // Nine digits stay at or below 999999999, below the int limit, so input that
                    // passed the check never reaches the catch.
                    id = Integer.valueOf(sn);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Could not format notification id: " + sn);
                }

                tmp = sn.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})", "$1 $2 $3");
            }

            // An empty decoded message produces no notification.
            if (!action.equals("")) {
                showNotification(context, tmp + " - " + action, id);
            }
        }
    }

    private void showNotification(Context context, String message, int id) {

        new NotificationService(context).showNotification(context.getString(R.string.app_name), message, NotificationService.Type.EXTERN, id);
    }
}
