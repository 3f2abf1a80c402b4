/*
 * Serves as the base for temperature values: a Float in the base unit, null until setValue runs,
 * paired with a Temperature that decides the display unit and formatting. Comparison, equality and
 * isBetween use only the stored value, so values of different subclasses or Temperatures are equal
 * when their floats match.
 */
package com.bosch.rrc.wear.library.model.temperature;

public abstract class TemperatureValue implements Comparable<TemperatureValue>, Cloneable {
	private final Temperature temperature;

	private Float value;

	public TemperatureValue(final Temperature temperature) {
		this.temperature = temperature;
	}

	@Override
	public boolean equals(final Object other) {
		if (other instanceof TemperatureValue) {
			return compareTo((TemperatureValue) other) == 0;
		}
		return super.equals(other);
	}

	@Override
	public int compareTo(final TemperatureValue other) {
		return getValue().compareTo(other.getValue());
	}

	public final String format(final float step) {
		float value = roundTo(step);
		return getTemperature().formatNumber(value, getDecimalDigits(step));
	}

	public final String formatWithUnit(final float step) {
		float value = roundTo(step);
		return getTemperature().formatWithUnit(value, getDecimalDigits(step));
	}

	public final float roundToTenth() {
		return roundTo(0.1f);
	}

	/**
	 * Rounds the display value, not the stored one, to the nearest multiple of unit: 21.37 with
	 * 0.5 gives 0.5 * round(42.74) = 21.5.
	 */
	public final float roundTo(final double unit) {
		final double nativeUnitValue = getDisplayValue();
		return (float) (unit * Math.round(nativeUnitValue / unit));
	}

	public Temperature getTemperature() {
		return temperature;
	}

	public final float getDisplayValue() {
		return temperature.toDisplayUnit(getValue());
	}

	public final Float getValue() {
		return value;
	}

	/**
	 * The bounds may come in either order, and both are inclusive.
	 */
	public boolean isBetween(TemperatureValue t1, TemperatureValue t2) {
		TemperatureValue min = t1;
		TemperatureValue max = t2;

		if (min.compareTo(max) > 0) {
			min = t2;
			max = t1;
		}

		return compareTo(min) >= 0 && compareTo(max) <= 0;
	}

	public final void setValue(final float nativeUnitValue) {
		value = nativeUnitValue;
	}

	/**
	 * Whole steps print no decimals and fractional steps print one: a step of 1 gives 0 digits,
	 * 0.5 gives 1.
	 */
	private int getDecimalDigits(final float value) {
		return (value % 1) == 0 ? 0 : 1;
	}

}
