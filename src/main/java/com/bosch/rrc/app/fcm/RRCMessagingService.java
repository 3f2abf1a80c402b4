/*
 * Handles Firebase messages and token changes for the app. The "message" data entry is URL-decoded
 * into alarm text and the collapse key is read as a device serial; non-empty text is posted as a
 * notification for that serial, and empty text cancels it. On a token change, the new token is
 * stored, kept as pending when XMPP is unavailable, or sent as a token swap and then stored.
 */
package com.bosch.rrc.app.fcm;

import android.app.NotificationManager;

import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.NotificationService;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RRCMessagingService extends FirebaseMessagingService {

    private String logTag = RRCMessagingService.class.getSimpleName();


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.info(logTag, "RRCMessagingService: onReceive message: " + message.getData().toString() + " for RRC with serial: " + message.getCollapseKey());

        String alarm = (String) message.getData().get("message");
        String sn = message.getCollapseKey();

        if (alarm != null) {

            try {
                alarm = URLDecoder.decode(alarm, "UTF-8");
                Logger.verbose(logTag, "action-> " + alarm);

            } catch (UnsupportedEncodingException e) {
                Logger.debug(logTag, e.getMessage());
                return;
            }

            Logger.verbose(logTag, "RRCMessagingService: action=" + alarm + ", sn=" + sn);

            //NefitEasy serial numbers are 9 digits long
            int notificationID = 1337;
            // Each nine-digit serial gets its own notification id, so alarms from different
            // devices do not replace each other, while all other serials share 1337. Example:
            // serial "123456789" gets id 123456789 and is shown as "123 456 789".
            if (sn.matches("[0-9]+") && sn.length() == 9) {
                try {
                    notificationID = Integer.valueOf(sn);
                } catch (NumberFormatException e) {
                    Logger.debug(logTag, "Could not format notification id: " + sn);
                }
                sn = sn.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})", "$1 $2 $3");
            }

            // An empty action removes the notification for this serial
            if (!alarm.equals("")) {
                NotificationService notificationService = new NotificationService(this);
                notificationService.showNotification(getString(R.string.app_name), sn + " - " + alarm, NotificationService.Type.EXTERN, notificationID);
            } else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationID);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The comparison below uses the token returned by getToken, which is fetched again here.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String newToken) {
                String oldToken = FcmRegistrationStore.getRegistrationId(RRCMessagingService.this);

                // With no stored token there is nothing to replace on the server, and an unchanged
                // token needs no update, so the token is only stored.
                if (oldToken == null || oldToken.equals("") || oldToken.equals(newToken)) {
                    FcmRegistrationStore.storeRegistrationId(RRCMessagingService.this, newToken);
                    return;
                }

                // Without an available XMPP connection the swap cannot be sent now, so the new
                // token is kept as pending and the stored token stays the old one.
                if (RrcGatewayManager.getInstance(RRCMessagingService.this).getXmppManager() == null || !RrcGatewayManager.getInstance(RRCMessagingService.this).getXmppManager().isAvailable()) {
                    FcmRegistrationStore.storeUpdateRegistrationId(RRCMessagingService.this, newToken);
                    return;
                }

                // The old token is read before storeRegistrationId overwrites it, so the request
                // carries both tokens.
                FcmAlarmRegistrar.updateDeviceGroup(RrcGatewayManager.getInstance(RRCMessagingService.this), FcmRegistrationStore.getRegistrationId(RRCMessagingService.this), newToken);
                FcmRegistrationStore.storeRegistrationId(RRCMessagingService.this, newToken);
            }
        });
    }
}
