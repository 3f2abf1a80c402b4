/*
 * Keeps one day of schedule points in 144 ten-minute slots and tracks the highest and lowest point
 * temperature added; WeekSchedule owns seven of these and feeds them through addPoint.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

public class DaySchedule {

    /**
     * Slot i covers minutes 10*i to 10*i+9 of the day; slots without a point stay null, which
     * isFull and equals rely on.
     */
    private SchedulePoint points[] = new SchedulePoint[24 * 6];

    /**
     * The maximum starts at 5 and the minimum at 30, so each added point above 5 raises the
     * maximum and each below 30 lowers the minimum; with no points the minimum exceeds the
     * maximum.
     */
    private SetpointTemperature maxTemperature =
            SetpointTemperature.fromTemperature(FixedTemperature.ofValue(0x5));
    private SetpointTemperature minTemperature =
            SetpointTemperature.fromTemperature(FixedTemperature.ofValue(0x1E));

    public void addPoint(SchedulePoint p) {
        if (p.temperature.compareTo(maxTemperature) > 0) {
            maxTemperature.setFrom(p.temperature);
        }

        if (p.temperature.compareTo(minTemperature) < 0) {
            minTemperature.setFrom(p.temperature);
        }
        // Rewrites the caller's point in place to a minute of day; 1450 becomes 10 and lands in
        // slot 1. Minutes must not be negative, and a later point in the same slot replaces the
        // earlier one.
        p.minutes %= 1440;
        points[p.minutes / 10] = p;
    }

    public SchedulePoint[] getPoints() {
        return points;
    }

    public SetpointTemperature getMaxTemperature() {
        return maxTemperature;
    }

    public SetpointTemperature getMinTemperature() {
        return minTemperature;
    }

    public boolean isFull() {
        for (SchedulePoint p : points) {
            if (p == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object another) {
        if (another instanceof DaySchedule) {
            for (int x = 0; x < points.length; x++) {
                if (points[x] == null ? ((DaySchedule) another).getPoints()[x] != null
                        : points[x].equals(((DaySchedule) another).getPoints()[x]) == false) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public SchedulePoint getPoint(int x) {
        return points[x];
    }
}
