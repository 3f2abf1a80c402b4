/*
 * Seven fixed day constants, each with a two-letter abbreviation, a label string resource and a
 * day number running from Monday 1 to Sunday 7. Each constructor adds itself to a shared list,
 * which both lookups scan in order. A lookup returns null when nothing matches, for example
 * fromDayNumber(0).
 */
package com.bosch.rrc.app.util;

import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

public class Weekday {
    /**
     * Must be declared before the constants: static fields start up in textual order, and each
     * constructor adds to this list.
     */
    private static final List<Weekday> weekdays = new ArrayList<>(7);
    public static final Weekday SUNDAY = new Weekday("Su", R.string.homeWeekSunday, 7);
    public static final Weekday MONDAY = new Weekday("Mo", R.string.homeWeekMonday, 1);
    public static final Weekday TUESDAY = new Weekday("Tu", R.string.homeWeekTuesday, 2);
    public static final Weekday WEDNESDAY = new Weekday("We", R.string.homeWeekWednesday, 3);
    public static final Weekday THURSDAY = new Weekday("Th", R.string.homeWeekThursday, 4);
    public static final Weekday FRIDAY = new Weekday("Fr", R.string.homeWeekFriday, 5);
    public static final Weekday SATURDAY = new Weekday("Sa", R.string.homeWeekSaturday, 6);

    private final String abbreviation;
    private final int labelRes;
    private final int dayNumber;

    private Weekday(String abbreviation, int labelRes, int dayNumber) {
        this.abbreviation = abbreviation;
        this.labelRes = labelRes;
        this.dayNumber = dayNumber;
        weekdays.add(this);
    }

    public static Weekday fromDayNumber(int dayNumber) {
        for (Weekday weekday : weekdays) {
            if (weekday.getDayNumber() == dayNumber) {
                return weekday;
            }
        }
        return null;
    }

    /**
     * The match is case-sensitive, so "mo" returns null.
     */
    public static Weekday fromAbbreviation(String abbreviation) {
        for (Weekday weekday : weekdays) {
            if (weekday.getAbbreviation().equals(abbreviation)) {
                return weekday;
            }
        }
        return null;
    }

    public int getDayNumber() {
        return this.dayNumber;
    }

    public int getLabelRes() {
        return this.labelRes;
    }

    public String getAbbreviation() {
        return this.abbreviation;
    }
}
