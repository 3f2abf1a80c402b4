/*
 * Mutable holder for a lower and an upper setpoint, both starting from the default, plus a slot
 * starting at 0.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

public class TemperatureRange {

    public SetpointTemperature lowerBound = SetpointTemperature.createDefault();
    public SetpointTemperature upperBound = SetpointTemperature.createDefault();
    public int slot = 0;
}
