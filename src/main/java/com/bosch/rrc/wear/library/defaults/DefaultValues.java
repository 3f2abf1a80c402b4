/*
 * Provides process-wide defaults: one Celsius Temperature with DOT separator and a NumberFormat
 * for the locale current when the class loads, plus one NefitTime. Getters return those same
 * instances, so setFormat24Hour and any setter called on them change the defaults for every
 * caller.
 */
package com.bosch.rrc.wear.library.defaults;

import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.rrc.wear.library.model.time.NefitTime;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class DefaultValues {

	private static final Temperature defaultTemperature = new Temperature(Temperature.Unit.CELSIUS,
			Temperature.Separator.DOT, NumberFormat.getInstance(Locale.getDefault()));

	private static final NefitTime defaultTime = new NefitTime(true);

	public static char getDecimalSeparator2(){
		return DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
	}

	public static final NefitTime getDefaultTime() {
		return defaultTime;
	}

	public static final Temperature getDefaultTemperature() {
		return defaultTemperature;
	}

	public static final void setFormat24Hour(final boolean format24Hour) {
		getDefaultTime().setFormat24Hour(format24Hour);
	}
}
