/*
 * connect() checks the stored credentials, then tries the connection up to three times.
 * request(resId) sends a request with responseListener. That listener matches each reply by its
 * response id and passes the matching value from RrcGatewayManager to the callback. A reply about
 * the active clock program triggers a second request for the program itself through the same
 * listener. setTemperature and setMode send their commands through RrcCommandSender. connect
 * should succeed before request is used; disconnect ends the connection.
 */
package com.bosch.rrc.app.wear;

import android.content.Context;

import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.tt.bosch.control.R;

/**
 * Commands the thermostat for WearService over the shared RrcGatewayManager connection and hands
 * the replies to a ResponseCallback.
 */
public class ThermostatCommander {

    private static final String TAG = "ThermostatCommander";

    /**
     * Each connect call reports exactly one of onConnected, onConnectFailed, onConnectRejected or
     * onConnectPostponed.
     */
    public interface ResponseCallback {
        void onConnected();

        void onConnectFailed();

        /** Serial number or access code missing. */
        void onConnectRejected();

        /** Password missing (not remembered). */
        void onConnectPostponed();

        void onConnectCancelled();

        void onUiStatus(DeviceStatus uiStatus);

        void onTemperatureStep(float temp);

        /**
         * Receives getTemperatureIncrement from the same reply that has just given
         * onTemperatureStep its value.
         */
        void onUiTemperatureStep(float setpointTemp);

        void onClockProgram(WeekProgram program);

        /** Self-learning: the next switch point, once the learned program has arrived. */
        void onProgramEntry(SwitchPoint entry);

        void onActiveProgramEntry(SwitchPoint entry);
    }

    private final RrcGatewayManager controller;
    private final RrcCommandSender thermostat;
    private final ResponseCallback callback;

    /**
     * Response ids not listed below are ignored.
     */
    private final RrcGatewayManager.ResponseListener responseListener = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int whatId) {
            if (whatId == R.string.xmpp_home_ui_status) {
                callback.onUiStatus(controller.getUiStatus());
            } else if (whatId == R.string.xmpp_temperature_step) {
                callback.onTemperatureStep(controller.getTemperatureStep());
                callback.onUiTemperatureStep(controller.getTemperatureIncrement());
            } else if (whatId == R.string.xmpp_clock_prog_active) {
                // Asks for the clock program itself, passing this same listener, so that reply
                // also comes back through onResponse.
                controller.requestClockProgram(this);
            } else if (whatId == R.string.xmpp_clock_prog0) {
                callback.onClockProgram(controller.getProgram0());
            } else if (whatId == R.string.xmpp_clock_prog1) {
                callback.onClockProgram(controller.getProgram1());
            } else if (whatId == R.string.xmpp_clock_prog2) {
                callback.onClockProgram(controller.getProgram2());
            } else if (whatId == R.string.xmpp_learned_program) {
                // Requested after both next-switch-point values, so those are in by now.
                callback.onProgramEntry(controller.getNextSwitchpoint());
            }
        }
    };

    public ThermostatCommander(Context context, ResponseCallback callback) {
        // The gateway manager comes from getInstance, while the command sender is a new object for
        // each commander.
        this.controller = RrcGatewayManager.getInstance(context);
        this.thermostat = new RrcCommandSender(context);
        this.callback = callback;
    }

    /**
     * Blocks while connecting (up to three tries), so it runs off the main thread.
     */
    public void connect(Context context) {
        // Runs before the credentials are read below.
        controller.xmppConnectionManagerInit();
        // Checked before the password, so missing names give a rejection even when the password is
        // also missing.
        if (isEmpty(controller.getUserName()) || isEmpty(controller.getClientName())) {
            callback.onConnectRejected();
            return;
        }
        if (isEmpty(controller.getLoginPassword())) {
            callback.onConnectPostponed();
            return;
        }
        // The loop ends as soon as a connection is active, so there are at most three connectXmpp
        // calls. If already connected, it makes none and goes straight to onConnected.
        for (int attempt = 0; attempt < 3 && !controller.isRrcConnectionActive(); attempt++) {
            try {
                controller.connectXmpp();
            } catch (Exception e) {
                Logger.error(TAG, "Connect failed", e);
            }
        }
        if (controller.isRrcConnectionActive()) {
            callback.onConnected();
        } else {
            callback.onConnectFailed();
        }
    }

    public void request(int resId) {
        // The reply comes back to responseListener, which sorts it by its response id.
        controller.requestPutWith(resId, responseListener);
    }

    /**
     * Manual mode changes the manual setpoint, clock mode sends an override (as the widget does).
     */
    public void setTemperature(SetpointTemperature temperature) {
        DeviceStatus uiStatus = controller.getUiStatus();
        // A missing status (no reply yet) and any user mode other than 1 take the override branch.
        if (uiStatus != null && uiStatus.getUserMode() == 1) {
            thermostat.sendRoomTemperatureManual(temperature);
        } else {
            // The override flag is sent first, then the override temperature.
            thermostat.sendManualTempOverrideStatus(true);
            thermostat.sendManualTempOverride(temperature);
        }
    }

    /**
     * mode is "clock" or "manual".
     */
    public void setMode(String mode) {
        // Any other value, null included, selects manual.
        if ("clock".equals(mode)) {
            thermostat.setUserModeClock();
        } else {
            thermostat.setUserModeManual();
        }
    }

    public void disconnect() {
        controller.disconnectXmpp();
    }

    private static boolean isEmpty(String value) {
        // Treats null and "" the same, as missing.
        return value == null || value.isEmpty();
    }
}
