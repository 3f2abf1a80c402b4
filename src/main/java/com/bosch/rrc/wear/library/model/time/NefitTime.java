package com.bosch.rrc.wear.library.model.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Clock format shared by the screens: 24-hour or 12-hour (AM/PM). NefitActivity sets it from the
 * system setting on every resume through DefaultValues.setFormat24Hour.
 */
public class NefitTime {

	private boolean format24Hour;

	public NefitTime(boolean format24Hour) {
		this.format24Hour = format24Hour;
	}

	public void setFormat24Hour(boolean format24Hour) {
		this.format24Hour = format24Hour;
	}

	/** True for the 24-hour clock, false for the 12-hour clock. */
	public boolean isFormat24Hour() {
		return format24Hour;
	}

	/** For example 17:05 gives "17:05", or "5:05 PM" on the 12-hour clock. */
	public String formatTime(int hours, int minutes) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hours);
		time.set(Calendar.MINUTE, minutes);
		return formatCalendarTime(time);
	}

	public String formatCalendarTime(Calendar time) {
		return new SimpleDateFormat(format24Hour ? "HH:mm" : "h:mm a", Locale.getDefault()).format(time.getTime());
	}
}
