/*
 * Carries a serializable snapshot of thermostat status, keeping temperatures as plain floats and
 * the unit and decimal separator as single characters. Setters take model types and reduce them to
 * those primitives, while the temperature getters build new model objects on each call, bound to
 * the shared default Temperature from DefaultValues. The unit and separator must be set before
 * their getters are read, since both fields start null. The copy constructor copies every field
 * but shares the clockring list.
 */
package com.bosch.rrc.wear.library;

import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.Temperature.Separator;
import com.bosch.rrc.wear.library.model.temperature.Temperature.Unit;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class WearStatusObject implements Serializable{
	private static final long serialVersionUID = 591449732854252L;

	private static final char DOT_CHAR = '.';
	private static final char COMMA_CHAR = ',';
	private static final char CELSIUS_CHAR = 'C';
	private static final char FAHRENHEIT_CHAR = 'F';

	/**
	 * Captured from the default locale when the object is constructed; the copy constructor then
	 * overwrites it with the source's language.
	 */
	private String mHostLanguage = Locale.getDefault().getLanguage();

	/**
	 * Holds whatever getValue returned; for a SetpointTemperature built with decimal or half steps
	 * that is its encoded value, and the step flags themselves are not stored.
	 */
	private float mSetpointTemperature;
	private float mCurrentTemperature;
	private String mCurrentMode;
	private long mCalendarMillis;//current date time in Millis

	private float mTemperatureStep;
	private float mUITemperatureStep;//ui step

	private boolean mIsPowerSavingActive;
	private boolean mIsFPActive;//Fireplace
	private boolean mIsHolidayActive;
	private boolean mIsDayAsSunday;
	private boolean mIsHedEnabled;
	private boolean mIsHedAtHome;
	private boolean mIsSLEnabled;
	private boolean mIsOperatingCH;
	private boolean mIsTomorrowAsSunday;

	/**
	 * Hold 'C' or 'F' and '.' or ',' once set; both stay null until their setters run, and the
	 * matching getters call equals on them.
	 */
	private Character mTemperatureUnit;
	private Character mDecimalSeparator;

	private ArrayList<ClockringPoint> mClockringPoints;

	public long getCalendarMillis() {
		return mCalendarMillis;
	}

	public ArrayList<ClockringPoint> getClockringPoints() {
		return mClockringPoints;
	}

	public String getCurrentMode() {
		return mCurrentMode;
	}
	/**
	 * Builds a new FixedTemperature per call, so changing the returned object does not touch this
	 * snapshot; its unit comes from the shared default Temperature, not from mTemperatureUnit.
	 */
	public TemperatureValue getCurrentTemperature(){
		return FixedTemperature.ofValue(mCurrentTemperature);
	}

	/**
	 * Any stored character other than '.' reads back as COMMA.
	 */
	public Separator getDecimalSeparator() {
		return mDecimalSeparator.equals(DOT_CHAR) ? Separator.DOT : Separator.COMMA;
	}

	public String getHostLanguage() {
		return mHostLanguage;
	}

	/**
	 * Rebuilds the setpoint with neither decimal nor half step, copying the stored float as its
	 * value; a stored 21.5 gives a setpoint whose getValue and getRawValue are both 21.5.
	 */
	public SetpointTemperature getSetpointTemperature() {
		return SetpointTemperature.fromTemperature(FixedTemperature.ofValue(mSetpointTemperature));
	}

	public float getTemperatureStep() {
		return mTemperatureStep;
	}

	/**
	 * Any stored character other than 'F' reads back as CELSIUS.
	 */
	public Unit getTemperatureUnit() {
		return mTemperatureUnit.equals(FAHRENHEIT_CHAR) ? Unit.FAHRENHEIT : Unit.CELSIUS;
	}

	public float getUITemperatureStep() {
		return mUITemperatureStep;
	}

	public boolean isDayAsSunday() {
		return mIsDayAsSunday;
	}

	/**
	 * Reads the flag written by setFirePlace.
	 */
	public boolean isFPActive() {
		return mIsFPActive;
	}

	public boolean isHedAtHome() {
		return mIsHedAtHome;
	}

	public boolean isHedEnabled() {
		return mIsHedEnabled;
	}

	public boolean isHolidayActive() {
		return mIsHolidayActive;
	}

	public boolean isOperatingCH() {
		return mIsOperatingCH;
	}

	public boolean isPowerSavingActive() {
		return mIsPowerSavingActive;
	}

	/**
	 * Reads the flag written by setSelfLearning.
	 */
	public boolean isSLActive() {
		return mIsSLEnabled;
	}

	public boolean isTomorrowAsSunday() {
		return mIsTomorrowAsSunday;
	}

	public void setCalendarMillis(long millis) {
		mCalendarMillis = millis;
	}

	public void setClockringPoints(ArrayList<ClockringPoint> allClockringPoints) {
		mClockringPoints = allClockringPoints;
	}

	public void setCurrentMode(String currentMode) {
		mCurrentMode = currentMode;
	}

	/**
	 * Keeps only the float value; the Temperature, with its unit and format, attached to the
	 * argument is dropped.
	 */
	public void setCurrentTemperature(TemperatureValue temperature) {
		mCurrentTemperature = temperature.getValue();
	}

	public void setDayAsSunday(boolean dayAsSunday) {
		mIsDayAsSunday = dayAsSunday;
	}

	/**
	 * Every separator other than DOT is stored as ','.
	 */
	public void setDecimalSeparator(Separator separator) {
		mDecimalSeparator = separator.equals(Separator.DOT) ? DOT_CHAR : COMMA_CHAR;
	}

	public void setFirePlace(boolean active) {
		mIsFPActive = active;
	}

	public void setHedAtHome(boolean atHome) {
		mIsHedAtHome = atHome;
	}

	public void setHedEnabled(boolean enableHed) {
		mIsHedEnabled = enableHed;
	}

	public void setHoliday(boolean active) {
		mIsHolidayActive = active;
	}

	public void setOperatingCH(boolean operatingCH) {
		mIsOperatingCH = operatingCH;
	}

	public void setPowerSavingActive(boolean active) {
		mIsPowerSavingActive = active;
	}

	public void setSelfLearning(boolean active) {
		mIsSLEnabled = active;
	}

	public void setSetpointTemperature(TemperatureValue temperature) {
		mSetpointTemperature = temperature.getValue();
	}

	/**
	 * Stored as given; the two step values are independent, and neither is checked against or
	 * derived from the other.
	 */
	public void setTemperatureStep(float temperatureStep) {
		mTemperatureStep = temperatureStep;
	}

	/**
	 * Every unit other than FAHRENHEIT is stored as 'C'.
	 */
	public void setTemperatureUnit(Unit unit) {
		mTemperatureUnit = unit.equals(Unit.FAHRENHEIT) ? FAHRENHEIT_CHAR : CELSIUS_CHAR;
	}

	public void setTomorrowAsSunday(boolean tomorrowAsSunday) {
		mIsTomorrowAsSunday = tomorrowAsSunday;
	}

	public void setUITemperatureStep(float uiTemperatureStep) {
		mUITemperatureStep = uiTemperatureStep;
	}

	@Override
	public String toString() {
		// Lists the raw stored values, with unit and separator as their characters; the clockring
		// points, host language, operating-CH flag and tomorrow-as-Sunday flag are left out.
		final StringBuilder builder = new StringBuilder(WearStatusObject.class.getSimpleName());
		builder.append(" [setpointTemperature=");
		builder.append(mSetpointTemperature);
		builder.append(", currentTemperature=");
		builder.append(mCurrentTemperature);
		builder.append(", currentMode=");
		builder.append(mCurrentMode);
		builder.append(", calendar=");
		builder.append(mCalendarMillis);
		builder.append(", PowerSaving=");
		builder.append(mIsPowerSavingActive);
		builder.append(", Fireplace=");
		builder.append(mIsFPActive);
		builder.append(", Holiday=");
		builder.append(mIsHolidayActive);
		builder.append(", Sunday=");
		builder.append(mIsDayAsSunday);
		builder.append(", HED=");
		builder.append(mIsHedEnabled);
		builder.append(", HEDHome=");
		builder.append(mIsHedAtHome);
		builder.append(", TemperatureStep=");
		builder.append(mTemperatureStep);
		builder.append(", UITemperatureStep=");
		builder.append(mUITemperatureStep);
		builder.append(", SelfLearning=");
		builder.append(mIsSLEnabled);
		builder.append(", TemperatureUnit=");
		builder.append(mTemperatureUnit);
		builder.append(", DecimalSeparator=");
		builder.append(mDecimalSeparator);
		builder.append("]");
		return builder.toString();
	}

	public WearStatusObject() {
	}

	/**
	 * Copies field by field; passing null leaves a default object, whose host language comes from
	 * the current locale.
	 */
	public WearStatusObject(WearStatusObject copyObject) {
		this();
		if (copyObject != null) {
			this.mSetpointTemperature = copyObject.mSetpointTemperature;
			this.mCurrentTemperature = copyObject.mCurrentTemperature;
			this.mCurrentMode = copyObject.mCurrentMode;
			this.mCalendarMillis = copyObject.mCalendarMillis;
			this.mIsPowerSavingActive = copyObject.mIsPowerSavingActive;
			this.mIsFPActive = copyObject.mIsFPActive;
			this.mIsHolidayActive = copyObject.mIsHolidayActive;
			this.mIsDayAsSunday = copyObject.mIsDayAsSunday;
			this.mIsHedEnabled = copyObject.mIsHedEnabled;
			this.mIsHedAtHome = copyObject.mIsHedAtHome;
			this.mIsSLEnabled = copyObject.mIsSLEnabled;
			this.mTemperatureStep = copyObject.mTemperatureStep;
			this.mUITemperatureStep = copyObject.mUITemperatureStep;
			// Both objects share one list, so editing it through either one changes the other's
			// clockring.
			this.mClockringPoints = copyObject.mClockringPoints;
			this.mIsOperatingCH = copyObject.mIsOperatingCH;
			this.mIsTomorrowAsSunday = copyObject.mIsTomorrowAsSunday;
			this.mTemperatureUnit = copyObject.mTemperatureUnit;
			this.mDecimalSeparator = copyObject.mDecimalSeparator;
			this.mHostLanguage = copyObject.mHostLanguage;
		}
	}

}
