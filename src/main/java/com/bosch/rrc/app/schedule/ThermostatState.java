/*
 * Describes a time window for a thermostat setting: start and end times parsed from text, an
 * on/off validity flag for each end, and a setpoint temperature created at construction. The time
 * and flag setters are independent of each other, so they can be filled in any order.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ThermostatState {
    private static final String TAG;
    public boolean startValid;
    public boolean endValid;
    public Calendar startTime;
    public Calendar endTime;
    public SetpointTemperature temperature;

    static {
        TAG = "h";
    }

    public void setStartValid(String fieldValue) {
        startValid = UiHelper.parseOnOff(fieldValue);
    }

    /**
     * Returns false for text that does not match yyyy-MM-dd'T'HH:mm:ss and then keeps the earlier
     * endTime. On success, endTime is replaced with a new Calendar in the default time zone.
     */
    public boolean parseEndTime(String value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date parsedDate = dateFormat.parse(value);
            endTime = Calendar.getInstance();
            endTime.setTime(parsedDate);
            return true;
        } catch (ParseException e) {
            Logger.debug(TAG, "Parse error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Follows the same rules as parseEndTime, applied to startTime.
     */
    public boolean parseStartTime(String value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date parsedDate = dateFormat.parse(value);
            startTime = Calendar.getInstance();
            startTime.setTime(parsedDate);
            return true;
        } catch (ParseException e) {
            Logger.debug(TAG, "Parse error: " + e.getMessage());
            return false;
        }
    }

    public void setEndValid(String fieldValue) {
        endValid = UiHelper.parseOnOff(fieldValue);
    }

    public ThermostatState() {
        temperature = SetpointTemperature.createDefault();
    }

    /**
     * Copies into the existing setpoint object instead of replacing it, so held references to
     * temperature stay current; it returns true on every call.
     */
    public boolean setTemperature(TemperatureValue value) {
        temperature.setFrom(value);
        return true;
    }
}
