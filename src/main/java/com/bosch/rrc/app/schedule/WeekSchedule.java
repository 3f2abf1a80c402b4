/*
 * Holds seven DaySchedules in Sunday-to-Saturday order, routes each point to its day by its minute
 * of week and tracks week-wide temperature extremes. getUpcomingPoints scans the ten-minute slots
 * of today and, past noon, of the next day for a twelve-hour look-ahead.
 */
package com.bosch.rrc.app.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.app.util.UiHelper;

public class WeekSchedule {

    /**
     * Index is the Calendar day code minus 1, so Sunday is 0 and Saturday 6; the constructor fills
     * every slot.
     */
    private DaySchedule[] days = new DaySchedule[7];

    /**
     * The minimum starts at 30 and the maximum at 5, so each added point below 30 lowers one and
     * each above 5 raises the other.
     */
    private SetpointTemperature minTemperature =
            SetpointTemperature.fromTemperature(FixedTemperature.ofValue(0x1E));
    private SetpointTemperature maxTemperature =
            SetpointTemperature.fromTemperature(FixedTemperature.ofValue(0x5));

    public WeekSchedule() {
        for (int x = 0; x < days.length; x++) {
            days[x] = new DaySchedule();
        }
    }

    /**
     * minutes counts from Sunday 00:00 and must lie in 0 to 10079. Example: 3270 selects days[2],
     * Tuesday, and DaySchedule then rewrites it to 390, slot 39.
     */
    public void addPoint(SchedulePoint point) {
        if (point.temperature.compareTo(maxTemperature) > 0) {
            maxTemperature.setFrom(point.temperature);
        }
        if (point.temperature.compareTo(minTemperature) < 0) {
            minTemperature.setFrom(point.temperature);
        }
        days[point.minutes / 1440].addPoint(point);
    }

    public SetpointTemperature getMinTemperature() {
        return minTemperature;
    }

    public SetpointTemperature getMaxTemperature() {
        return maxTemperature;
    }

    public DaySchedule[] getDays() {
        return days;
    }

    /**
     * A new array over the same DaySchedule objects, with Sunday moved to the end.
     */
    public DaySchedule[] getDaysMondayFirst() {
        DaySchedule[] result = new DaySchedule[7];
        result[0] = days[1];
        result[1] = days[2];
        result[2] = days[3];
        result[3] = days[4];
        result[4] = days[5];
        result[5] = days[6];
        result[6] = days[0];
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof WeekSchedule) {
            for (int x = 0; x < days.length; x++) {
                if (!days[x].equals(((WeekSchedule) other).getDays()[x])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same window as WeekProgram.getUpcomingSwitchPoints but with no cap on the count. Points come
     * from slots, so they are in time order with today's first. Example: minutes 1000 returns
     * today's points after 1000 and the next day's before 280.
     */
    public List<SchedulePoint> getUpcomingPoints(boolean useSundayToday, boolean useSundayNext, int
            day, int minutes) {
        List<SchedulePoint> result = new ArrayList<SchedulePoint>();
        int d = useSundayToday ? Calendar.SUNDAY : day;
        DaySchedule s = days[d - 1];
        for (int x = 0; x < s.getPoints().length; x++) {
            SchedulePoint sp = s.getPoint(x);
            if (sp != null && sp.minutes > minutes && sp.minutes < minutes + 720) {
                result.add(sp);
            }
        }

        int next = WeekProgram.nextDay(day);
        if (useSundayNext) {
            next = Calendar.SUNDAY;
        }

        if (minutes > 720) {
            s = days[next - 1];
            SchedulePoint[] arr = s.getPoints();
            for (int x = 0; x < arr.length; x++) {
                SchedulePoint sp = arr[x];
                if (sp != null && sp.minutes < minutes - 720) {
                    result.add(sp);
                }
            }
        }

        return result;
    }

    /**
     * True only when all 144 slots of all seven days hold a point.
     */
    public boolean isFull() {
        for (DaySchedule ds :
                days) {
            if (!ds.isFull()) {
                return false;
            }
        }
        return true;
    }
}
