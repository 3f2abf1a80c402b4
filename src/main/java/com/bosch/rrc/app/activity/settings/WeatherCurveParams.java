/*
 * Holds three temperatures built from plain integers: the first two become fixed temperatures, and
 * the third is wrapped as a setpoint temperature. The settings activity passes the first two to
 * its temperature picker; the setpoint is only exposed through getSettings.
 */
package com.bosch.rrc.app.activity.settings;

import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

public class WeatherCurveParams {
    private final FixedTemperature firstCurve;
    private final FixedTemperature secondCurve;
    private final SetpointTemperature settings;

    public WeatherCurveParams(int temp, int maxTemp, int defTemp) {
        firstCurve = FixedTemperature.ofValue(temp);
        secondCurve = FixedTemperature.ofValue(maxTemp);
        settings = SetpointTemperature.fromTemperature(FixedTemperature.ofValue(defTemp));
    }

    public SetpointTemperature getSettings() {
        return settings;
    }

    public FixedTemperature getSecondCurve() {
        return secondCurve;
    }

    public FixedTemperature getFirstCurve() {
        return firstCurve;
    }
}
