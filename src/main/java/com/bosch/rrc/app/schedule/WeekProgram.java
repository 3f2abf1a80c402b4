/*
 * Holds the whole week as one flat list of switch points, each tagged with weekday, priority,
 * enabled flag, minute of day, temperature and mode index. Per-day queries filter that list by
 * weekday and sort enabled points first, then by time. Edits go through replacePoint, which copies
 * fields into the existing entry with the same priority, so entries keep their identity and place.
 * Day codes are Calendar constants 1 to 7, and nextDay and previousDay wrap between Saturday and
 * Sunday. applyColors ranks each day's temperatures into colour resources, and the day and night
 * temperature getters recompute from mode-1 and mode-0 points.
 */
package com.bosch.rrc.app.schedule;

import android.content.Context;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeekProgram {

    /**
     * Sunday-first order used by every per-day loop here, so toJson emits Sunday's points first.
     */
    public static final int[] DAY_CODES = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
    /**
     * Each entry is the day after the DAY_CODES entry at the same position.
     */
    public static final int[] NEXT_DAY_CODES = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    /**
     * Fallbacks when no enabled point of the day or night mode exists, and the values resetProgram
     * writes.
     */
    public static final FixedTemperature DEFAULT_DAY_TEMPERATURE = FixedTemperature.ofValue(17f);
    public static final FixedTemperature DEFAULT_NIGHT_TEMPERATURE = FixedTemperature.ofValue(15f);
    private static final String TAG = "l";

    /**
     * Averages the values each rounded to a tenth; 15.0 and 21.0 give 18.0.
     */
    private static FixedTemperature averageTemperature(List<TemperatureValue> list) {
        float sum = 0f;
        for (TemperatureValue temperatureValue : list) {
            sum += temperatureValue.roundToTenth();
        }
        return FixedTemperature.ofValue(sum / list.size());
    }

    /**
     * Accepts the two-letter labels produced by getDayName; any other string gives 0, for which
     * nextDay and previousDay also return 0.
     */
    public static int parseDayCode(String s) {
        if (s.equals("Su")) {
            return Calendar.SUNDAY;
        } else if (s.equals("Mo")) {
            return Calendar.MONDAY;
        } else if (s.equals("Tu")) {
            return Calendar.TUESDAY;
        } else if (s.equals("We")) {
            return Calendar.WEDNESDAY;
        } else if (s.equals("Th")) {
            return Calendar.THURSDAY;
        } else if (s.equals("Fr")) {
            return Calendar.FRIDAY;
        } else if (s.equals("Sa")) {
            return Calendar.SATURDAY;
        }
        return 0;
    }

    /**
     * A lone point is judged against the 18.0 threshold. Otherwise the day's distinct temperatures
     * are sorted and coloured in pairs from the outside in: lowest/highest first, then
     * lowest_2/highest_2, then lowest_3/highest_3 for any further pairs. A single middle value
     * left over gets highest_3 if above the average, else lowest_3. Example 15, 17, 19, 21, 22
     * with average 18.8: 15 and 22 get the outer colours, 17 and 21 the second pair, and 19 is
     * above 18.8 so it gets highest_3. An empty list changes no point.
     */
    private static void applyTemperatureColors(Context context, List<SwitchPoint> pointList) {

        FixedTemperature threshold = FixedTemperature.ofValue(18.0f);

        if (pointList.size() == 1) {

            SwitchPoint point = pointList.get(0);
            if (point.temperature.compareTo(threshold) < 0)
                point.colorRes = R.color.lowest_temp;
            else
                point.colorRes = R.color.highest_temp;
        } else {

            List<TemperatureValue> distinctTemperatures = new ArrayList<TemperatureValue>();
            for (SwitchPoint point :
                    pointList) {
                // contains relies on the temperatures' equals, so equal values from different
                // points count once.
                if (!distinctTemperatures.contains(point.temperature)) {
                    distinctTemperatures.add(point.temperature);
                }
            }
            java.util.Collections.sort(distinctTemperatures);
            FixedTemperature avg = averageTemperature(distinctTemperatures);

            if (distinctTemperatures.size() == 1) {
                if (distinctTemperatures.get(0).compareTo(threshold) < 0) {
                    setColorForTemperature(context, pointList, distinctTemperatures.get(0),
                            R.color.lowest_temp);
                } else {
                    setColorForTemperature(context, pointList, distinctTemperatures.get(0),
                            R.color.highest_temp);
                }
                return;
            }

            /* colour the coldest and warmest remaining temperatures pairwise, from the outside in */
            int x = 0;
            TemperatureValue min;
            TemperatureValue max;
            // Each pass removes two different entries, because the list holds distinct values, so
            // the loop ends within half the list's size plus one pass.
            while (distinctTemperatures.size() > 0) {
                if (distinctTemperatures.size() == 1) {
                    if (distinctTemperatures.get(0).compareTo(avg) > 0) {
                        setColorForTemperature(context, pointList, distinctTemperatures.get(0), R
                                .color.highest_3_temp);
                        break;
                    } else {
                        setColorForTemperature(context, pointList, distinctTemperatures.get(0), R
                                .color.lowest_3_temp);
                        break;
                    }
                }
                min = distinctTemperatures.get(0);
                max = distinctTemperatures.get(distinctTemperatures.size() - 1);

                int minColor = R.color.lowest_3_temp;
                int maxColor = R.color.highest_3_temp;
                if (x == 0) {
                    minColor = R.color.lowest_temp;
                    maxColor = R.color.highest_temp;
                } else if (x == 1) {
                    minColor = R.color.lowest_2_temp;
                    maxColor = R.color.highest_2_temp;
                }

                setColorForTemperature(context, pointList, min, minColor);
                setColorForTemperature(context, pointList, max, maxColor);

                distinctTemperatures.remove(min);
                distinctTemperatures.remove(max);
                x++;
            }
        }
    }

    /**
     * Cached results that updateTemperatureRanges overwrites in place with setFrom; the getters
     * return these same objects, so a reference a caller holds changes on every later recompute.
     */
    private SetpointTemperature nightTemperatures = SetpointTemperature.fromTemperature(FixedTemperature.ofValue(0.0f));
    private SetpointTemperature dayTemperatures = SetpointTemperature.fromTemperature(FixedTemperature.ofValue(0.0f));

    /**
     * Scans days from Sunday and each day's enabled points in time order. Every index-0 point met
     * overwrites the night value and every index-1 point the day value, and scanning stops as soon
     * as both kinds have been seen. Example: Sunday points at 06:00 index 1 at 21, 08:00 index 1
     * at 20 and 22:00 index 0 at 15 give day 20 and night 15.
     */
    private void updateTemperatureRanges() {
        boolean foundNightTemperature = false;
        boolean foundDayTemperature = false;

        for (int d : WeekProgram.DAY_CODES) {
            List<SwitchPoint> points = getEnabledPointsForDay(d);
            if (points.size() == 0) {
                continue;
            }
            for (SwitchPoint point : points) {
                if (point.index == 0) {
                    nightTemperatures.setFrom(point.temperature);
                    foundNightTemperature = true;
                    if (foundDayTemperature) {
                        /* we found all temperature values, so we can abort */
                        break;
                    }
                }
                if (point.index == 1) {
                    dayTemperatures.setFrom(point.temperature);
                    foundDayTemperature = true;
                    if (foundNightTemperature) {
                        /* we found all temperature values, so we can abort */
                        break;
                    }
                }
            }
            /* we found all temperature values, so we can abort */
            if (foundDayTemperature && foundNightTemperature) {
                break;
            }
        }

        // A kind never seen on any day falls back to its default.
        if (!foundNightTemperature) {
            nightTemperatures.setFrom(DEFAULT_NIGHT_TEMPERATURE);
        }

        if (!foundDayTemperature) {
            dayTemperatures.setFrom(DEFAULT_DAY_TEMPERATURE);
        }
    }

    /**
     * Sets the colour on every point whose temperature equals temp, so points sharing a
     * temperature always share a colour.
     */
    private static void setColorForTemperature(Context context, List<SwitchPoint> pointList,
                                               TemperatureValue temp, int
                                                       colorRes) {
        for (SwitchPoint point :
                pointList) {
            if (point.temperature.equals(temp)) {
                point.colorRes = colorRes;
            }
        }
    }

    /**
     * isFull treats exactly 42 entries as a full program; entries are matched by priority, not by
     * list position.
     */
    public List<SwitchPoint> switchPoints = new ArrayList<SwitchPoint>();

    /**
     * Source points are taken in list order, not time order, and the n-th target point receives
     * the fields of the n-th source point through replacePoint. Day label and priority are not
     * copied, so the target keeps its own. The target day must have no more points than the
     * source, or get throws IndexOutOfBoundsException. replacePoint only calls set, which is no
     * structural change, so this iteration does not throw ConcurrentModificationException.
     */
    public void copyDaySwitchPoints(String sourceDay, String targetDay) {
        List<SwitchPoint> sourcePoints = new ArrayList<SwitchPoint>();
        for (SwitchPoint s : switchPoints) {
            if (s.getDayLabel().equals(sourceDay)) {
                sourcePoints.add(s);
            }
        }

        int index = 0;
        for (SwitchPoint point : switchPoints) {
            if (point.getDayLabel().equals(targetDay)) {
                SwitchPoint x = sourcePoints.get(index);
                replacePoint(x, point.priority);
                index++;
            }
        }
    }

    /**
     * Matches by priority, so every entry carrying that priority is disabled and moved to minute
     * 0.
     */
    public void disablePoint(int index) {
        for (SwitchPoint point : switchPoints) {
            if (point.priority == index) {
                point.enabled = false;
                point.minutesOfDay = 0;
            }
        }
    }

    public SetpointTemperature getDayTemperatures() {
        updateTemperatureRanges();
        return dayTemperatures;
    }

    public List<SwitchPoint> getDisabledPointsForDay(int day) {
        List<SwitchPoint> list = new ArrayList<SwitchPoint>();
        for (SwitchPoint point : switchPoints) {
            if (point.getWeekday() == day && point.enabled == false) {
                list.add(point);
            }
        }
        return list;
    }

    /**
     * Walks at most seven days from selectedDay. On the first day only points strictly after
     * totalMinutes count, and on later days the earliest enabled point is taken. The Sunday flags
     * swap the first or second day for Sunday, while the walk itself still advances from
     * selectedDay. Example: Wednesday at 600 with no later Wednesday point returns Thursday's
     * earliest point.
     */
    public SwitchPoint findNextSwitchPoint(int selectedDay, int totalMinutes, boolean
            useSundayToday, boolean useSundayNext) {
        int day = selectedDay;
        for (int x = 0; x < DAY_CODES.length; x++) {
            int pointDay;
            if (x == 0 && useSundayToday) {
                pointDay = Calendar.SUNDAY;
            } else if (x == 1 && useSundayNext) {
                pointDay = Calendar.SUNDAY;
            } else {
                pointDay = day;
            }
            List<SwitchPoint> pL = getEnabledPointsForDay(pointDay);
            for (SwitchPoint point : pL) {
                if (point.enabled && (point.minutesOfDay > totalMinutes || x != 0)) {
                    return point;
                }
            }
            day = WeekProgram.nextDay(day);
        }
        // Reached when no day in the walk had a match; wraps to selectedDay's earliest enabled
        // point, or null if that day has none.
        List<SwitchPoint> pointsForDay = getEnabledPointsForDay(selectedDay);
        if (pointsForDay.size() > 0) {
            return pointsForDay.get(0);
        }
        return null;
    }

    public SetpointTemperature getNightTemperatures() {
        updateTemperatureRanges();
        return nightTemperatures;
    }

    /**
     * Steps back one day at a time, at most seven steps, so the seventh step checks day itself.
     * Example: Monday with an empty Sunday and points on Saturday returns 7; -1 means no day has
     * enabled points.
     */
    public int findPreviousDayWithPoints(int day) {
        for (int i = 0; i < DAY_CODES.length; i++) {
            int pd = previousDay(day);
            List<SwitchPoint> prevDayPoints = getEnabledPointsForDay(pd);
            if (prevDayPoints.size() == 0) {
                day = pd;
                continue;
            }
            return pd;
        }
        return -1;
    }

    /**
     * Emits one object per point, disabled points included, in the order of getSortedPointsForDay:
     * "d" day label, "t" minute of day, "T" raw temperature, "active" from UiHelper.toOnOff,
     * "name" the mode index.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String f;
        String activ;
        for (int d : DAY_CODES) {
            List<SwitchPoint> prg = getSortedPointsForDay(d, false);
            for (SwitchPoint point :
                    prg) {
                String tm = point.minutesOfDay + "";
                String temp = point.temperature.getRawValue() + "";
                String weekDay = point.getDayLabel() + "";
                activ = UiHelper.toOnOff(point.enabled);
                f = point.index + "";
                sb.append("{\"d\":");
                sb.append("\"").append(weekDay).append("\",");
                sb.append("\"t\":").append(tm).append(",");
                sb.append("\"T\":").append(temp).append(",");
                sb.append("\"active\":").append("\"").append(activ).append("\",");
                sb.append("\"name\":").append(f);
                sb.append("},");
            }
        }
        // Drops the trailing comma after the last object; with no points the builder holds only
        // "[" and the result is "[]".
        if (sb.length() > 1) sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }

    public List<SwitchPoint> getEnabledPointsForDay(int day) {
        return getSortedPointsForDay(day, true);
    }

    public List<SwitchPoint> getSortedPointsForDay(int day, boolean onlyEnabled) {
        List<SwitchPoint> list = new ArrayList<SwitchPoint>();
        for (SwitchPoint switchPoint : switchPoints) {
            if (switchPoint.getWeekday() == day && (!onlyEnabled || switchPoint.enabled)) {
                list.add(switchPoint);
            }
        }
        // Enabled points come before disabled ones, then ascending minute of day; Collections.sort
        // is stable, so ties keep their list order.
        Collections.sort(list, new Comparator<SwitchPoint>() {
            @Override
            public int compare(SwitchPoint lhs, SwitchPoint rhs) {

                if (lhs.enabled && !rhs.enabled) {
                    return -1;
                } else if (!lhs.enabled && rhs.enabled) {
                    return 1;
                } else if (lhs.minutesOfDay < rhs.minutesOfDay) {
                    return -1;
                } else if (lhs.minutesOfDay > rhs.minutesOfDay) {
                    return 1;
                }
                return 0;
            }
        });
        return list;
    }

    /**
     * Collects up to five enabled points in the twelve hours after minutes, today's first. Today's
     * points must lie strictly between minutes and minutes + 720. Past noon the window crosses
     * midnight, so the next day's points before minutes - 720 are added. Example: minutes 1000
     * takes today's points after 1000 and the next day's before 280. The Sunday flags swap today
     * or the next day for Sunday.
     */
    public List<SwitchPoint> getUpcomingSwitchPoints(boolean useSundayToday, boolean useSundayNext, int
            day, int minutes) {
        List<SwitchPoint> result = new ArrayList();
        List<SwitchPoint> testList = getEnabledPointsForDay(useSundayToday ? Calendar.SUNDAY : day);

        for (int x = 0; x < testList.size(); x++) {
            SwitchPoint p = testList.get(x);
            if (p.minutesOfDay > minutes && p.minutesOfDay < minutes + 720 && result.size() < 5) {
                result.add(p);
            }
        }
        int next = WeekProgram.nextDay(day);
        if (useSundayNext) {
            next = Calendar.SUNDAY;
        }

        if (minutes > 720) {
            List<SwitchPoint> nb = getEnabledPointsForDay(next);
            for (int x = 0; x < nb.size(); x++) {
                SwitchPoint p = nb.get(x);
                if (p.minutesOfDay < minutes - 720 && result.size() < 5) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    /**
     * Colours each day on its own from enabled points only; disabled points keep whatever colorRes
     * they had.
     */
    public void applyColors(Context commandReceiver) {
        for (int day : DAY_CODES) {
            List<SwitchPoint> pointList = getEnabledPointsForDay(day);
            applyTemperatureColors(commandReceiver, pointList);
        }
    }

    /**
     * Initialized means at least one enabled point, and only the basic day/night modes in use.
     */
    public boolean isInitialized() {
        // True only with at least one enabled point and every enabled point in mode 0 or 1.
        for (SwitchPoint p : switchPoints) {
            if (p.enabled) {
                return usesOnlyBasicModes();
            }
        }
        return false;
    }

    public boolean isFull() {
        return switchPoints.size() == 42;
    }

    /**
     * Also true when no point is enabled.
     */
    public boolean usesOnlyBasicModes() {
        for (SwitchPoint p :
                switchPoints) {
            if (p.enabled && p.index != 1 && p.index != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * First disables the entries with priorities 0 to size-1, moving them to minute 0. Then each
     * day's first two sorted points become a 07:00 day point and a 23:00 night point with the
     * default temperatures. Every day needs at least two points, or get throws
     * IndexOutOfBoundsException.
     */
    public void resetProgram() {
        com.bosch.rrc.app.util.Logger.info(TAG, "resetProgramWithHEDClock");
        for (int i = 0; i < switchPoints.size(); i++) {
            disablePoint(i);
        }
        for (int d : DAY_CODES) {
            List<SwitchPoint> points = getSortedPointsForDay(d, false);
            SwitchPoint p = points.get(0);
            p.temperature.setFrom(DEFAULT_DAY_TEMPERATURE);
            p.enabled = true;
            p.minutesOfDay = 7 * 60;
            p.index = 1;

            applyPoint(p);

            p = points.get(1);
            p.temperature.setFrom(DEFAULT_NIGHT_TEMPERATURE);
            p.enabled = true;
            p.minutesOfDay = 23 * 60;
            p.index = 0;
            applyPoint(p);
        }
    }

    public void applyPoint(SwitchPoint point) {
        replacePoint(point, point.priority);
    }

    /**
     * Updates only the first entry with a matching priority and does nothing when none matches.
     * The temperature is copied with setFrom, so the stored entry keeps its own temperature
     * object.
     */
    public void replacePoint(SwitchPoint sp, int index) {
        for (int i = 0; i < switchPoints.size(); i++) {
            SwitchPoint point = switchPoints.get(i);
            if (point.priority != index) {
                continue;
            }

            point.enabled = sp.enabled;
            point.index = sp.index;
            point.minutesOfDay = sp.minutesOfDay;
            point.temperature.setFrom(sp.temperature);

            switchPoints.set(i, point);
            break;
        }
    }

    /**
     * Inverse of parseDayCode for Calendar codes 1 to 7; any other value gives an empty string.
     */
    public static String getDayName(int day) {
        String weekDay = "";
        switch (day) {
            case 1:
                weekDay = "Su";
                break;
            case 2:
                weekDay = "Mo";
                break;
            case 3:
                weekDay = "Tu";
                break;
            case 4:
                weekDay = "We";
                break;
            case 5:
                weekDay = "Th";
                break;
            case 6:
                weekDay = "Fr";
                break;
            case 7:
                weekDay = "Sa";
                break;
        }
        return weekDay;
    }

    /**
     * Saturday (7) wraps to Sunday (1); a value outside 1 to 7 gives 0.
     */
    public static int nextDay(int day) {
        int d = 0;
        switch (day) {
            default:
                break;
            case 1:
                d = 2;
                break;
            case 2:
                d = 3;
                break;
            case 3:
                d = 4;
                break;
            case 4:
                d = 5;
                break;
            case 5:
                d = 6;
                break;
            case 6:
                d = 7;
                break;
            case 7:
                d = 1;
                break;
        }
        return d;
    }

    /**
     * Sunday (1) wraps to Saturday (7); a value outside 1 to 7 gives 0.
     */
    public static int previousDay(int day) {
        int d = 0;
        switch (day) {
            default:
                break;
            case 1:
                d = 7;
                break;
            case 2:
                d = 1;
                break;
            case 3:
                d = 2;
                break;
            case 4:
                d = 3;
                break;
            case 5:
                d = 4;
                break;
            case 6:
                d = 5;
                break;
            case 7:
                d = 6;
                break;
        }
        return d;
    }
}
