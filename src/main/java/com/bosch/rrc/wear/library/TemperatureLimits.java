/*
 * Holds the shared lower and upper temperature bounds, 5 and 30, as FixedTemperature constants.
 */
package com.bosch.rrc.wear.library;

import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;

public class TemperatureLimits {
	public final static FixedTemperature minTemperature = FixedTemperature.ofValue(5.0F);
	public final static FixedTemperature maxTemperature = FixedTemperature.ofValue(30.0F);
}
