/*
 * Holds a reading's setpoint, its allowed minimum and maximum, and its source and status text;
 * isError reports only the status "error".
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

public class TemperatureReading {
    public float maxValue;
    public float minValue;

    public SetpointTemperature temperature;
    public String source;
    public String status;

    public TemperatureReading() {
        temperature = SetpointTemperature.createDefault();
    }

    public boolean isError() {
        // status is dereferenced directly, so it must be set before this is called.
        if (status.equals("error")) {
            return true;
        } else {
            return false;
        }
    }
}
