/*
 * Builds JSON bodies of the form {"value": ...} and hands each one, with a resource path looked up
 * from string resources or written inline, to the shared RrcGatewayManager. Every outgoing request
 * funnels through sendResource, sendResourceWithCallback or sendPath into dispatch, which drops it
 * in demo mode. Most senders fire and forget; sendPassword and setTemperatureUnit pass a result
 * callback through. setTemperatureUnit changes the app-wide default unit only on success, and
 * reports success after a delay when nothing is sent. The user-mode setters also push a local
 * state value through RrcStateUpdater after sending.
 */
package com.bosch.rrc.app.common;

import android.content.Context;
import android.os.AsyncTask;

import com.bosch.rrc.app.schedule.ConnectionInfo;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.tt.bosch.control.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends settings to the RRC as JSON values on XMPP resource paths.
 */
public class RrcCommandSender {
    private static final String TAG = "d";
    /**
     * Obtained from the gateway manager's getInstance, so every sender built from any context
     * talks through the same manager.
     */
    private RrcGatewayManager client;
    private Context context;

    public RrcCommandSender(Context context) {
        Logger.debug(TAG, "ControlRRC");
        this.client = RrcGatewayManager.getInstance(context);
        // Keeps the application context rather than the caller's, so a sender held for long does
        // not pin a shorter-lived context such as an Activity; it is only used for getString
        // lookups.
        this.context = context.getApplicationContext();
    }

    /**
     * Concatenates without quoting or escaping, so the value must already be JSON text: "[1,2]"
     * becomes {"value":[1,2]}, whereas toJson would give {"value":"[1,2]"}. A null value throws
     * NullPointerException with the message "Value was null" before anything is sent.
     */
    private String rawJsonValue(Object value) {
        return "{\"value\":" + Objects.requireNonNull(value, "Value was null") + "}";
    }

    /**
     * Resolves the path from a string resource id; the request goes out with no callback.
     */
    private void sendResource(int resId, String message) {
        sendPath(context.getString(resId), message);
    }

    private void sendResourceWithCallback(int resId, String message,
                                          RrcGatewayManager.ResultCallback callback) {
        dispatch(context.getString(resId), message, callback);
    }

    /**
     * Used for paths written inline in this class; the callback is always null.
     */
    private void sendPath(String xmppPath, String message) {
        dispatch(xmppPath, message, null);
    }

    /**
     * Every send goes through here. When client.isDemoMode() returns true, this returns without
     * sending anything and without invoking the callback, so a caller's callback may never fire.
     */
    private void dispatch(String xmppPath, String message, RrcGatewayManager.ResultCallback callback) {
        if (client.isDemoMode()) {
            return;
        }
        client.sendAlarmRequest(xmppPath, message, callback);
    }

    public void sendInstallerDetails(final String firstName, final String lastname, final String phone,
                                     final String company) {
        // The fields are joined with ';' in the order first name, company, phone, last name, so
        // ("A","B","1","C") is sent as "A;C;1;B"; semicolons inside a field are not escaped.
        sendResource(R.string.xmpp_installer_details, toJson(firstName + ";" + company + ";" + phone + ";" + lastname));
    }

    public void sendMapLatitude(final String value) {
        sendResource(R.string.xmpp_map_latitude, toJson(value));
    }

    public void sendLockUserInterface(final boolean value) {
        // String.valueOf sends the text "true" or "false", unlike the on/off strings from
        // UiHelper.toOnOff used by other switches.
        sendResource(R.string.xmpp_lock_user_interface, toJson(String.valueOf(value)));
    }

    public void sendMapLongitude(final String value) {
        sendResource(R.string.xmpp_map_longitude, toJson(value));
    }

    public void sendPassword(final String password, RrcGatewayManager.ResultCallback resultCallback) {
        final String message = toJson(password);
        // Passes the caller's callback through, so the caller learns the outcome except in demo
        // mode, where dispatch returns before it could fire.
        dispatch(context.getString(R.string.xmpp_password), message, resultCallback);
    }

    public void sendSelfLearningNs(final SwitchPoint switchPoint) {
        // The switch point serialises its own body, which is sent as is without the {"value": ...}
        // wrapper.
        sendResource(R.string.xmpp_selflearning_ns, switchPoint.toJson());
    }

    public void sendOperationMode(final String value) {
        sendResource(R.string.xmpp_operation_mode, toJson(value));
    }

    public void sendPersonalDetails(final ConnectionInfo connectionInfo) {
        sendResource(R.string.xmpp_personal_details, toJson(connectionInfo.toStorageString()));
    }

    public void sendPreHeating(final boolean value) {
        sendResource(R.string.xmpp_pre_heating, toJson(UiHelper.toOnOff(value)));
    }

    public void sendClockProg0(final String message) {
        // Clock programs go through rawJsonValue, so the message is embedded as JSON structure
        // rather than as a quoted string; the two other program slots and the DHW programs follow
        // the same rule.
        sendResource(R.string.xmpp_clock_prog0, rawJsonValue(message));
    }

    public void sendClockProg1(final String message) {
        sendResource(R.string.xmpp_clock_prog1, rawJsonValue(message));
    }

    public void sendClockProg2(final String message) {
        sendResource(R.string.xmpp_clock_prog2, rawJsonValue(message));
    }

    public void sendClockProgActive(final int value) {
        // An int is stored as a JSON number, not as a string.
        sendResource(R.string.xmpp_clock_prog_active, toJson(value));
    }

    public void sendSelfLearningCopy(final float value) {
        sendResource(R.string.xmpp_selflearning_copy, toJson(value));
    }

    public void sendSelfLearningMode(final String value) {
        sendResource(R.string.xmpp_selflearning_mode, toJson(value));
    }

    public void sendSelfLearningReset(String message) {
        sendResource(R.string.xmpp_selflearning_reset, toJson(message));
    }

    public void sendPirSensitivity(String value) {
        sendResource(R.string.xmpp_pir_sensitivity, toJson(value));
    }

    public void sendServiceInvalidate() {
        // The body is always the fixed string "sid"; no argument is taken.
        sendResource(R.string.xmpp_service_invalidate, toJson("sid"));
    }

    public void sendShowerTimer(boolean value) {
        sendResource(R.string.xmpp_shower_timer, toJson(UiHelper.toOnOff(value)));
    }

    public void sendShowerTimerDuration(int duration) {
        sendResource(R.string.xmpp_shower_timer_duration, toJson(duration));
    }

    public void sendLoginGetRequest() {
        sendResource(R.string.xmpp_login_get_request, toJson("automatic"));
    }

    public void sendClockUserSwitch1(final String message) {
        sendResource(R.string.xmpp_clock_user_switch1, toJson(message));
    }

    public void sendClockUserSwitch2(final String message) {
        sendResource(R.string.xmpp_clock_user_switch2, toJson(message));
    }

    public void sendRoomTemperatureManual(final SetpointTemperature value) {
        // The path is inline rather than a resource, and the raw float of the setpoint is sent
        // through floatToJson.
        sendPath("/heatingCircuits/hc1/temperatureRoomManual", floatToJson(value.getRawValue()));
    }

    public void sendTempCalibration(final float value) {
        sendResource(R.string.xmpp_settings_temp_calibration_get, floatToJson(value));
    }

    public void sendManualTempOverride(final SetpointTemperature value) {
        sendPath("/heatingCircuits/hc1/manualTempOverride/temperature", floatToJson(value.getRawValue()));
    }

    /**
     * The float widens to double for JSONObject.put; a NaN or infinite value makes put throw, the
     * exception is only printed, and the returned body is "{}". A finite value such as 21.5 gives
     * {"value":21.5}.
     */
    public String floatToJson(final float value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void sendManualTempOverrideStatus(final boolean value) {
        sendPath("/heatingCircuits/hc1/manualTempOverride/status", toJson(UiHelper.toOnOff(value)));
    }


    public void sendTemperatureStep(final String message) {
        sendResource(R.string.xmpp_temperature_step, toJson(message));
    }

    /**
     * Null is rejected before the object is built. A String is quoted and escaped, a Number
     * becomes a JSON number and an Integer such as 5 gives {"value":5}; a non-finite number fails
     * in put, is printed, and leaves "{}".
     */
    public String toJson(final Object message) {
        JSONObject jsonObject = new JSONObject();
        Objects.requireNonNull(message, "Value was null");
        try {
            jsonObject.put("value", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public void setTemperatureUnit(final Temperature.Unit unit, final RrcGatewayManager.ResultCallback callback) {
        // Wraps the caller's callback so the default temperature's unit changes only on success;
        // on failure the stored unit is left alone. The caller's callback must not be null, or
        // firing it throws.
        RrcGatewayManager.ResultCallback internalCallback = new RrcGatewayManager.ResultCallback() {
            @Override
            public void onSuccess() {
                DefaultValues.getDefaultTemperature().setUnit(unit);
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        };

        // Sends true when the chosen unit is Fahrenheit and false for any other unit, as the
        // string produced by UiHelper.toBooleanString.
        final String message = toJson(UiHelper.toBooleanString(unit.equals(Temperature.Unit.FAHRENHEIT)));

        // when the request is not sent, the callback is fired after a fixed delay
        if (client.getFirmware().isKnownRevision() && !client.isDemoMode()) {
            sendResourceWithCallback(R.string.xmpp_fahrenheit, message, internalCallback);
        } else {
            // Runs when the firmware revision is unknown or in demo mode: after 1000 ms the
            // wrapper's onSuccess fires, so the local unit changes even though no request left the
            // app.
            new DelayedCallbackTask(internalCallback, 1000).execute();
        }

    }

    public void sendCurrentTime() {
        // Formats the current instant in the device's default time zone with no offset;
        // Locale.ENGLISH keeps the digits ASCII.
        final String message = toJson(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                        .format(Calendar.getInstance().getTime()));
        sendResource(R.string.xmpp_current_time, message);
    }

    public void sendDhwThermalDesinfectWeekday(String message) {
        sendResource(R.string.xmpp_dhw_thermaldesinfect_weekday, toJson(message));
    }

    public void sendDhwThermalDesinfectState(String message) {
        sendResource(R.string.xmpp_dhw_thermaldesinfect_state, toJson(message));
    }

    public void sendDhwThermalDesinfectTime(int time) {
        // The minute or hour count is widened to float before wrapping, so it is stored as a
        // floating JSON number.
        sendResource(R.string.xmpp_dhw_thermaldesinfect_time, toJson((float) time));
    }

    public void sendTimezone(String timezone) {
        sendResource(R.string.xmpp_timezone, toJson(timezone));
    }

    public void setUserModeClock() {
        sendPath("/heatingCircuits/hc1/usermode", toJson("clock"));
        // Runs after dispatch whether or not the request was sent, so the local state is updated
        // with 2 even in demo mode.
        RrcStateUpdater.setIfConnected(client, 2);
    }

    public void sendDayActive(int day, boolean value) {
        final String message = toJson(UiHelper.toOnOff(value));
        // Locale.US keeps the day number in ASCII digits, e.g. day 3 gives
        // "/ecus/rrc/dayassunday/day3/active"; the day value is not range-checked here.
        sendPath(String.format(Locale.US, "/ecus/rrc/dayassunday/day%d/active", day), message);
    }

    public void setUserModeManual() {
        sendPath("/heatingCircuits/hc1/usermode", toJson("manual"));
        // Same pattern as the clock setter, with the value 1 for manual mode.
        RrcStateUpdater.setIfConnected(client, 1);
    }

    public void sendDayDate(int day, String date) {
        final String message = toJson(date);
        // The date string is sent as given; no format is enforced here.
        sendPath(String.format(Locale.US, "/ecus/rrc/dayassunday/day%d/date", day), message);
    }

    public void sendWeatherDependent(String message) {
        sendResource(R.string.xmpp_weather_dependent, toJson(message));
    }

    public void sendDayMode(int day, String value) {
        final String message = toJson(value);
        // Shares the dayN path scheme of the active and date senders, ending in /mode.
        sendPath(String.format(Locale.US, "/ecus/rrc/dayassunday/day%d/mode", day), message);
    }

    public void sendWeatherDependentType(String message) {
        sendResource(R.string.xmpp_weather_dependent_type, toJson(message));
    }

    public void sendDhwClockMode(final boolean value) {
        sendResource(R.string.xmpp_dhw_clock_mode, toJson(UiHelper.toOnOff(value)));
    }

    public void sendWeatherParamBasepoint(final SetpointTemperature value) {
        // Unlike the inline setpoint senders, the weather parameters pass the raw value through
        // the generic toJson, so it is autoboxed and checked for null there.
        sendResource(R.string.xmpp_weather_param_basepoint, toJson(value.getRawValue()));
    }

    public void sendDhwManualMode(final boolean value) {
        sendResource(R.string.xmpp_dhw_manual_mode, toJson(UiHelper.toOnOff(value)));
    }

    public void sendWeatherParamEndpoint(final SetpointTemperature value) {
        sendResource(R.string.xmpp_weather_param_endpoint, toJson(value.getRawValue()));
    }

    public void sendDhwOffAbsence(final boolean value) {
        // Both DHW-off settings use UiHelper.toBooleanString rather than the on/off form used for
        // the DHW modes.
        sendResource(R.string.xmpp_dhw_off_absence, toJson(UiHelper.toBooleanString(value)));
    }

    public void sendWeatherParamMax(SetpointTemperature temp) {
        sendResource(R.string.xmpp_weather_param_max, toJson(temp.getRawValue()));
    }

    public void sendDhwOffNight(final boolean value) {
        sendResource(R.string.xmpp_dhw_off_night, toJson(UiHelper.toBooleanString(value)));
    }

    public void sendWeatherParamMin(SetpointTemperature temp) {
        sendResource(R.string.xmpp_weather_param_min, toJson(temp.getRawValue()));
    }

    public void sendDhwOperationMode(String message) {
        sendResource(R.string.xmpp_dhw_operation_mode, toJson(message));
    }

    public void sendWeatherParamNight(final String value) {
        sendResource(R.string.xmpp_weather_param_night, toJson(value));
    }

    public void sendDhwOperationType(String message) {
        sendResource(R.string.xmpp_dhw_operation_type, toJson(message));
    }

    public void sendWeatherParamRoom(float value) {
        sendResource(R.string.xmpp_weather_param_room, toJson(value));
    }

    public void sendDhwProgram0(String message) {
        sendResource(R.string.xmpp_dhw_program_0, rawJsonValue(message));
    }

    public void sendWeatherParamSummer(final SetpointTemperature value) {
        sendResource(R.string.xmpp_weather_param_summer, toJson(value.getRawValue()));
    }

    public void sendDhwProgram1(String message) {
        sendResource(R.string.xmpp_dhw_program_1, rawJsonValue(message));
    }

    public void sendWdcForcedSwitchedOff(final boolean value) {
        sendResource(R.string.xmpp_wdc_forced_switched_off, toJson(UiHelper.toOnOff(value)));
    }

    public void sendDhwProgram2(String message) {
        sendResource(R.string.xmpp_dhw_program_2, rawJsonValue(message));
    }

    public void sendFireplace(String state) {
        sendResource(R.string.xmpp_fireplace, toJson(state));
    }

    public void sendHolidayModeActivated(final boolean value) {
        sendResource(R.string.xmpp_holiday_mode_activated, toJson(UiHelper.toOnOff(value)));
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. The instant is formatted in the
     * device's default time zone, not in endTime's own zone, and no offset is written.
     */
    public void sendHolidayModeEnd(Calendar endTime) {
        final String message = toJson(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                        .format(endTime.getTime()));
        sendResource(R.string.xmpp_holiday_mode_end, message);
    }

    /**
     * Same formatting as the end time: English digits and device default time zone, with no offset
     * in the text.
     */
    public void sendHolidayModeStart(Calendar startTime) {
        final String message = toJson(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                        .format(startTime.getTime()));
        sendResource(R.string.xmpp_holiday_mode_start, message);
    }

    public void sendHolidayModeTemperature(final SetpointTemperature value) {
        sendResource(R.string.xmpp_holiday_mode_temperature, toJson(value.getRawValue()));
    }

    public void sendInstallerDetailsModel(ContactInfo contactInfo) {
        // Fails fast on null before any resource lookup; this shares the installer-details path
        // with sendInstallerDetails but takes its body from ContactInfo.toFieldString.
        Objects.requireNonNull(contactInfo);

        sendResource(R.string.xmpp_installer_details, toJson(contactInfo.toFieldString()));
    }

    /**
     * Stands in for a gateway reply: it sleeps on a background thread, then calls onSuccess on the
     * main thread via onPostExecute. It never reports failure; an interrupted sleep is printed and
     * success still follows. With execute(), it runs on AsyncTask's shared serial executor, so
     * other queued tasks can delay it beyond the given time.
     */
    private static class DelayedCallbackTask extends AsyncTask<Void, Void, Void> {
        private final RrcGatewayManager.ResultCallback callback;
        private final long delayMillis;

        private DelayedCallbackTask(RrcGatewayManager.ResultCallback callback, long delayMillis) {
            this.callback = callback;
            this.delayMillis = delayMillis;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Called on the UI thread, so the wrapped callback's unit update and the caller's
            // handler both run there.
            callback.onSuccess();
        }
    }

}
