/*
 * Holds one user profile: an id, active and scheduled flags, an optional name and a setpoint
 * temperature. A new profile starts with id -1, inactive, with no name and a default setpoint.
 * setTemperature accepts only values within the 5 to 30 bounds; otherwise it throws and leaves the
 * stored setpoint as it was. toString summarises the profile on one line.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;

public class UserProfile {
    public static final String DEFAULT_NAME = null;
    public static final FixedTemperature DEFAULT_TEMPERATURE = FixedTemperature.ofValue(18.0f);
    private static final FixedTemperature MIN_TEMPERATURE = FixedTemperature.ofValue(5.0f);
    private static final FixedTemperature MAX_TEMPERATURE = FixedTemperature.ofValue(30.0f);
    private int id = -1;
    private boolean active = false;
    private boolean scheduled = false;
    private String name = DEFAULT_NAME;
    /**
     * Changed in place by setTemperature and returned directly by getTemperature, so callers share
     * this object.
     */
    private SetpointTemperature temperature = SetpointTemperature.createDefault();

    public int getId() {
        return this.id;
    }

    public String getName() {
        // A missing name reads as an empty string, so callers never get null here.
        return this.name == null ? "" : this.name;
    }

    public SetpointTemperature getTemperature() {
        return this.temperature;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean z) {
        this.active = z;
    }

    public void setScheduled(boolean z) {
        this.scheduled = z;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setTemperature(TemperatureValue temperatureValue) {
        if (temperatureValue.isBetween(MIN_TEMPERATURE, MAX_TEMPERATURE)) {
            this.temperature.setFrom(temperatureValue);
            return;
        }
        throw new IllegalArgumentException("temperature is out of range 5.0-30.0");
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example output for a profile without a name: "id: 3; active: true; name: ; temperature:
        // " followed by the raw setpoint value.
        stringBuilder.append("id: ").append(getId()).append("; ");
        stringBuilder.append("active: ").append(isActive()).append("; ");
        stringBuilder.append("name: ").append(getName()).append("; ");
        stringBuilder.append("temperature: ").append(getTemperature().getRawValue());
        return stringBuilder.toString();
    }
}
