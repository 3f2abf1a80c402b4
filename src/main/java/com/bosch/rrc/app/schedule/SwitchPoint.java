/*
 * Holds one schedule switch point: a weekday, a time in minutes since midnight and a setpoint
 * temperature, plus display fields such as a colour resource, priority, index and an enabled flag.
 * It turns the weekday into a localized name or into the label WeekProgram supplies, splits the
 * time into hours and minutes, and serializes itself as JSON.
 */
package com.bosch.rrc.app.schedule;

import android.content.Context;

import com.bosch.tt.bosch.control.R;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

public class SwitchPoint  {
    public int index;
    /**
     * Minutes since midnight, e.g. 450 for 07:30, for which getHours gives 7 and getMinutes gives
     * 30; no range check is made.
     */
    public int minutesOfDay;
    public boolean enabled;

    /**
     * Numbered 1 for Sunday through 7 for Saturday, as in java.util.Calendar; the default 2 is
     * Monday.
     */
    private int weekday = 2;
    public final SetpointTemperature temperature = SetpointTemperature.createDefault();

    public int colorRes = android.R.color.white;
    public int priority;

    public int getWeekday() {
        return weekday;
    }

    public String getWeekdayName(final Context context) {
        // Values outside 1 to 7 yield an empty string.
        switch (weekday) {
            case 1:
                return context.getResources().getString(R.string.homeWeekSunday);
            case 2:
                return context.getResources().getString(R.string.homeWeekMonday);
            case 3:
                return context.getResources().getString(R.string.homeWeekTuesday);
            case 4:
                return context.getResources().getString(R.string.homeWeekWednesday);
            case 5:
                return context.getResources().getString(R.string.homeWeekThursday);
            case 6:
                return context.getResources().getString(R.string.homeWeekFriday);
            case 7:
                return context.getResources().getString(R.string.homeWeekSaturday);
        }
        return "";
    }

    public String getDayLabel() {
        return WeekProgram.getDayName(weekday);
    }

    public int getHours() {
        return minutesOfDay / 60;
    }

    public int getMinutes() {
        return minutesOfDay % 60;
    }

    /**
     * String.format uses the default locale, which may write a decimal comma; replacing it keeps
     * the JSON number valid. Example: 450 minutes at 21.5 gives
     * {"value":{"d":"<label>","t":450,"T":21.5}}.
     */
    public String toJson() {
        return "{\"value\":{\"d\":\"" + getDayLabel() + "\",\"t\":" + minutesOfDay + ",\"T\":" + String
                .format("%.1f", temperature.getRawValue())
                .replace(",", ".") + "}}";
    }

    public void setWeekday(final int weekday) {
        this.weekday = weekday;
    }

    /**
     * The stored number is whatever WeekProgram.parseDayCode returns, so it must follow the 1-to-7
     * scheme used above.
     */
    public void setWeekdayByName(final String weekday) {
        this.weekday = WeekProgram.parseDayCode(weekday);
    }
}
