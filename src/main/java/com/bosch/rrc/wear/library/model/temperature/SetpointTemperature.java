/*
 * Represents a setpoint whose stored value may be an encoded step count: with decimal steps the
 * display value is divided by 10, and with half steps an offset of five steps is added first.
 * setDisplayValue encodes and getRawValue decodes, while setValueFromDisplay and setFrom bypass
 * the encoding. Instances from createDefault or fromTemperature use neither step and the shared
 * default Temperature.
 */
package com.bosch.rrc.wear.library.model.temperature;

import com.bosch.rrc.wear.library.defaults.DefaultValues;

public final class SetpointTemperature extends TemperatureValue implements Cloneable {

	public SetpointTemperature(final Temperature temperature) {
		this(temperature, false, false);
	}

	public SetpointTemperature(final Temperature temperature, final boolean decimalStep, final boolean halfStep) {
		super(temperature);

		this.decimalStep = decimalStep;
		this.halfStep = halfStep;

		// Starting at 0 means getValue never returns null for a setpoint.
		setValue(0f);
	}

	public static SetpointTemperature createDefault() {
		return new SetpointTemperature(DefaultValues.getDefaultTemperature());
	}

	public static SetpointTemperature fromTemperature(final TemperatureValue temperature) {
		final SetpointTemperature t = createDefault();
		t.setFrom(temperature);
		return t;
	}

	private float getStepSize() {
		return hasDecimalStep() ? 10F : 1f;
	}

	private boolean hasDecimalStep() {
		return decimalStep;
	}

	private final boolean decimalStep;
	private final boolean halfStep;

	private boolean hasHalfStep() {
		return halfStep;
	}
	
	private float getHalfStepOffset(){
		return hasHalfStep() ? 5.0f * getStepSize() : 0f;
	}

	public void setDisplayValue(final float displayTemperature) {
		// With both flags the step is 10 and the offset 50, so 210 stores (210 + 50) / 10 = 26,
		// and getRawValue gives 26 * 10 - 50 = 210 back.
		setValue((displayTemperature + getHalfStepOffset()) / getStepSize());
	}

	public void setValueFromDisplay(final float displayTemperature) {
		setValue(getTemperature().toBaseUnit(displayTemperature));
	}

	public void setFrom(TemperatureValue temperature) {
		setValue(temperature.getValue());
	}

	@Override
	public SetpointTemperature clone() {
		SetpointTemperature clone = new SetpointTemperature(getTemperature(), hasDecimalStep(), hasHalfStep());
		clone.setFrom(this);
		return clone;
	}

	@Override
	public String toString() {
		// Rounded to a tenth; a step of 0 would round every value to 0.
		return formatWithUnit(0.1F);
	}

	public float getRawValue() {
		return (getValue() * getStepSize()) - getHalfStepOffset();
	}

}
