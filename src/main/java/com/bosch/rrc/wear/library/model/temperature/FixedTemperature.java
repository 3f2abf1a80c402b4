/*
 * Wraps a float in a TemperatureValue tied to a Temperature. Both factories bind to the shared
 * default Temperature; copyOf keeps only the value and drops the source's Temperature.
 */
package com.bosch.rrc.wear.library.model.temperature;

import com.bosch.rrc.wear.library.defaults.DefaultValues;

public final class FixedTemperature extends TemperatureValue {

	public FixedTemperature(final Temperature temperature, final float value) {
		super(temperature);
		setValue(value);
	}

	public static FixedTemperature ofValue(float displayValue) {
		return new FixedTemperature(DefaultValues.getDefaultTemperature(), displayValue);
	}

	public static FixedTemperature copyOf(final TemperatureValue temperature) {
		return new FixedTemperature(DefaultValues.getDefaultTemperature(), temperature.getValue());
	}
}
