/*
 * A schedule entry pairing a setpoint temperature with a minute count; WeekSchedule reads the
 * count as minute of week and DaySchedule reduces it to minute of day.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

public class SchedulePoint implements Cloneable {

    public SetpointTemperature temperature =
            new SetpointTemperature(DefaultValues.getDefaultTemperature(), true, true);
    public int minutes;

    @Override
    public SchedulePoint clone() {
        SchedulePoint p = new SchedulePoint();
        // The temperature is copied through its own clone, so the copy and the original do not
        // share that object.
        p.temperature = this.temperature.clone();
        p.minutes = this.minutes;
        return p;
    }

    @Override
    public boolean equals(Object another) {
        if (another instanceof SchedulePoint) {
            SetpointTemperature other = ((SchedulePoint) another).temperature;
            return (this.temperature == null ? other == null : this.temperature.equals(other)) && ((SchedulePoint) another).minutes == this.minutes;
        }
        return false;
    }
}
