/*
 * Builds alarm-service requests for push registration and sends them through the gateway manager.
 * Each request wraps a body in an envelope holding that body, the method "PUT" and a urn whose
 * uuid query is the manager's user name, then serializes it and passes it to sendAlarm.
 * registerDevice chains two requests: it first calls showDevice and builds a full registration
 * only when that callback reports failure. A JSONException in any builder is only printed, so
 * nothing is sent and no callback is invoked.
 */
package com.bosch.rrc.app.fcm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmAlarmRegistrar {

    private final static String TAG = "a";

    /**
     * Registration is conditional: success from the showDevice lookup ends the chain with a log
     * line, so no second request goes out.
     */
    public static void registerDevice(final RrcGatewayManager rrcGatewayManager, final Context context, final String registrationId) {

        FcmAlarmRegistrar.showDevice(rrcGatewayManager, registrationId, new RrcGatewayManager.ResultCallback() {
            @Override
            public void onSuccess() {
                Logger.info(TAG, "device is registered");
            }

            @Override
            public void onFailure() {
                // The full registration adds device details that the lookup lacks: manufacturer
                // plus model as the device type, and the Settings.Secure ANDROID_ID as the device
                // id.
                try {
                    JSONObject body = new JSONObject();
                    body.put("deviceBrand", "Firebase");
                    body.put("deviceType", (Build.MANUFACTURER + " " + Build.MODEL));
                    body.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    body.put("appId", "nl.nefit.easy.main");
                    body.put("deviceIdentificationKey", registrationId);

                    JSONObject data = new JSONObject();
                    data.put("body", body);
                    data.put("method", "PUT");
                    data.put("urn", "/gservice_alarm/registerDevice?uuid=" + rrcGatewayManager.getUserName());

                    // The watchdog's missed count is reset before sending and again on success or
                    // failure, so the registration exchange starts and ends with a zero count
                    // whatever the result.
                    final ConnectionWatchdog connectionWatchdog = ConnectionWatchdog.getInstance(rrcGatewayManager, context);
                    Logger.info(TAG, "Reset watchdog counter");
                    connectionWatchdog.resetMissedCount();
                    FcmAlarmRegistrar.sendAlarm(rrcGatewayManager, data.toString(),
                        new RrcGatewayManager.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                Logger.info(TAG, "Device is registered");
                                Logger.info(TAG, "Reset watchdog counter");
                                connectionWatchdog.resetMissedCount();
                            }

                            @Override
                            public void onFailure() {
                                Logger.info(TAG, "Device registration failed");
                                Logger.info(TAG, "Reset watchdog counter");
                                connectionWatchdog.resetMissedCount();
                            }
                        }
                    );

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the token with the app id to unregisterDeviceGroup; the caller's callback is passed
     * through unchanged and receives the outcome.
     */
    public static void unregisterDeviceGroup(final RrcGatewayManager rrcGatewayManager, final String registrationId, final RrcGatewayManager.ResultCallback resultCallback) {
        try {
            JSONObject body = new JSONObject();
            body.put("appId", "nl.nefit.easy.main");
            body.put("deviceIdentificationKey", registrationId);

            JSONObject data = new JSONObject();
            data.put("body", body);
            data.put("method", "PUT");
            data.put("urn", "/gservice_alarm/unregisterDeviceGroup?uuid=" + rrcGatewayManager.getUserName());

            FcmAlarmRegistrar.sendAlarm(rrcGatewayManager, data.toString(), resultCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every request in this class ends here: the serialized envelope is logged and then handed,
     * with the callback, to the manager's unregisterDevice, which gets the urn and body only
     * through this message string.
     */
    private static void sendAlarm(final RrcGatewayManager rrcGatewayManager, final String msg, final RrcGatewayManager.ResultCallback resultCallback) {
        Logger.info(TAG, "Sending alarm; Message: " + msg);
        rrcGatewayManager.unregisterDevice(msg, resultCallback);
    }

    private static void showDevice(final RrcGatewayManager rrcGatewayManager, final String registrationId, final RrcGatewayManager.ResultCallback resultCallback) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceIdentificationKey", registrationId);
            body.put("appId", "nl.nefit.easy.main");

            JSONObject data = new JSONObject();
            data.put("body", body);
            data.put("method", "PUT");
            data.put("urn", "/gservice_alarm/showDevice?uuid=" + rrcGatewayManager.getUserName());

            FcmAlarmRegistrar.sendAlarm(rrcGatewayManager, data.toString(), resultCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both tokens go in one body so the server can replace the old token with the new one; a null
     * callback is passed, so no result reaches the caller.
     */
    public static void updateDeviceGroup(RrcGatewayManager rrcGatewayManager, String oldRegistrationId, String newRegistrationId) {
        try {
            JSONObject body = new JSONObject();
            body.put("appId", "nl.nefit.easy.main");
            body.put("deviceIdentificationKeyOld", oldRegistrationId);
            body.put("deviceIdentificationKeyNew", newRegistrationId);

            JSONObject data = new JSONObject();
            data.put("body", body);
            data.put("method", "PUT");
            data.put("urn", "/gservice_alarm/updateDeviceGroup?uuid=" + rrcGatewayManager.getUserName());

            FcmAlarmRegistrar.sendAlarm(rrcGatewayManager, data.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
