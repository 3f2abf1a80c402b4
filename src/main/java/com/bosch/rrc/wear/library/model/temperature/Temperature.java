/*
 * Describes how temperatures are shown: a unit, a separator and a NumberFormat. Values are kept in
 * Celsius; toDisplayUnit and toBaseUnit convert to and from the chosen unit, and the format
 * methods print numbers with a fixed count of decimals followed by the unit symbol.
 */
package com.bosch.rrc.wear.library.model.temperature;

import java.text.NumberFormat;

public class Temperature {

	public static enum Unit {
		CELSIUS, FAHRENHEIT
	}

	public static enum Separator {
		DOT, COMMA
	}

	private Unit unit;
	private Separator separator;
	private NumberFormat format;

	public Temperature(final Unit unit, final Separator separator, final NumberFormat format) {
		setUnit(unit);
		setSeparator(separator);
		setFormat(format);
	}

	/**
	 * Sets the format's minimum and maximum fraction digits on every call, so the change carries
	 * over to all later users of this NumberFormat; 21.456 with one digit prints 21.5 or 21,5
	 * depending on the format's locale.
	 */
	public final String formatNumber(final float value, final int decimalDigits) {
		format.setMinimumFractionDigits(decimalDigits);
		format.setMaximumFractionDigits(decimalDigits);

		return format.format(value);
	}

	public final String formatWithUnit(final float value, final int decimalDigits) {
		return formatNumber(value, decimalDigits) + " " + getUnitSymbol();
	}

	public Separator getSeparator() {
		return this.separator;
	}

	public String getUnitSymbol() {
		char c;
		switch (getUnit()) {
		case CELSIUS:
			c = 'C';
			break;
		case FAHRENHEIT:
			c = 'F';
			break;
		default:
			c = '?';
			break;
		}
		return "°" + c;
	}

	public Unit getUnit() {
		return this.unit;
	}

	public float toDisplayUnit(float nativeUnitValue) {
		float activeUnitValue;
		switch (getUnit()) {
		case CELSIUS:
			// handle temperature as same as celsius
			activeUnitValue = nativeUnitValue;
			break;
		case FAHRENHEIT:
			// Example: 20 Celsius gives 20 * 9 / 5 + 32 = 68.
			activeUnitValue = celsiusToFahrenheit(nativeUnitValue);
			break;
		default:
			activeUnitValue = nativeUnitValue;
			break;
		}
		return activeUnitValue;
	}

	public float toBaseUnit(float activeUnitValue) {
		float nativeUnitValue;
		switch (getUnit()) {
		case CELSIUS:
			// handle temperature as same as celsius
			nativeUnitValue = activeUnitValue;
			break;
		case FAHRENHEIT:
			// Example: 68 Fahrenheit gives (68 - 32) * 5 / 9 = 20.
			nativeUnitValue = fahrenheitToCelsius(activeUnitValue);
			break;
		default:
			nativeUnitValue = activeUnitValue;
			break;
		}
		return nativeUnitValue;
	}

	private float celsiusToFahrenheit(final float degreeInCelsius) {
		return degreeInCelsius * 9.0f / 5.0f + 32.0f;
	}

	private float fahrenheitToCelsius(final float degreeInFahrenheit) {
		return (degreeInFahrenheit - 32.0f) * 5.0f / 9.0f;
	}

	public void setSeparator(Separator separator) {
		this.separator = separator;
	}

	public void setFormat(final NumberFormat format) {
		this.format = format;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

}
