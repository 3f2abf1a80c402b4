/*
 * Builds a dialog with day, month and year number pickers, shows it right away, and on Save passes
 * the three picker values to an OnDateSetListener. The constructor shows the dialog, so
 * setDayAndMonth, setYear, setSkipFirstDay and setYearVisible change pickers that are already on
 * screen, and show() displays the same dialog again. The day and month wheels are chained.
 * dayListener moves the month when the day wheel wraps and then calls monthListener, which sets
 * the day range for the new month and moves the year when the month wheel wraps. Months use
 * Calendar constants, so January is 0 and December is 11, and the year range comes only from
 * setYear.
 */
package com.bosch.rrc.app.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.tt.bosch.control.R;

import java.util.Calendar;

/**
 * Dialog for picking a day, a month and optionally a year with number pickers.
 */
public class DateDialog {

    private NumberPicker dayPicker;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private OnDateSetListener listener;
    private Dialog dialog;
    /**
     * When true, January's day range starts at 2. monthListener reads it on every month change,
     * and setSkipFirstDay applies it at once only if January is showing.
     */
    private boolean skipFirstDay = false;

    public DateDialog(Context c, String title, OnDateSetListener listener) {
        this.listener = listener;

        MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(c);
        builder.setTitle(title);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_dialog, null);
        builder.setView(layout);

        dayPicker = (NumberPicker) layout.findViewById(R.id.dayPicker);
        monthPicker = (NumberPicker) layout.findViewById(R.id.monthPicker);
        yearPicker = (NumberPicker) layout.findViewById(R.id.yearPicker);

        dayPicker.setMinValue(1);
        // Starts at the widest range. setDayAndMonth sets both values without calling
        // monthListener, so the range stays 1 to 31 until a wheel is moved.
        dayPicker.setMaxValue(31);
        dayPicker.setOnValueChangedListener(dayListener);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setMinValue(Calendar.JANUARY);
        monthPicker.setMaxValue(Calendar.DECEMBER);
        // Displayed names are indexed from the minimum value, so the months array needs 12 entries
        // with January first.
        monthPicker.setDisplayedValues(c.getResources().getStringArray(R.array.months));
        monthPicker.setOnValueChangedListener(monthListener);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.stringSave, okListener);

        // The builder's show() creates and displays the dialog, so constructing a DateDialog is
        // enough to show it.
        dialog = builder.show();
    }

    /**
     * The month is a Calendar constant from 0 to 11. The day is 1-based and must fit the current
     * day range.
     */
    public void setDayAndMonth(int day, int month) {
        dayPicker.setValue(day);
        monthPicker.setValue(month);
    }

    /**
     * Example: with January showing and day 1 selected, the minimum becomes 2 and the day moves to
     * 2. For any other month only the flag is stored, and it takes effect when monthListener next
     * handles January.
     */
    public void setSkipFirstDay(boolean skip) {
        skipFirstDay = skip;
        if (monthPicker.getValue() == Calendar.JANUARY) {
            dayPicker.setMinValue(2);
            dayPicker.setValue(Math.max(2, dayPicker.getValue()));
        }
    }

    /**
     * The range is set before the value so the value falls inside the new limits. monthListener
     * stops stepping the year at these limits.
     */
    public void setYear(int year, int minYear, int maxYear) {
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(year);
    }

    // monthListener takes care of updating dayPicker when number of days is 29, 30 or 31.
    // This listener moves monthPicker by one when dayPicker wraps around and then lets
    // monthListener update the day range and the year.
    private NumberPicker.OnValueChangeListener dayListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Taken before any step so that monthListener receives the old month and can
                    // tell whether December and January were crossed.
                    int currentMonth = monthPicker.getValue();

                    // A jump from the top value to the bottom one, for example 31 to 1, counts as
                    // moving into the next month. The opposite jump counts as moving into the
                    // previous month.
                    if (oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {
                        monthPicker.setValue(monthPicker.getValue() + 1);
                    } else if (oldVal == picker.getMinValue() && newVal == picker.getMaxValue()) {
                        monthPicker.setValue(monthPicker.getValue() - 1);
                    }

                    // Called even when the month did not change, so the day range for the current
                    // month is applied again after every day change.
                    monthListener.onValueChange(monthPicker, currentMonth, monthPicker.getValue());
                }
            };

    // This listener sets the day range for the selected month: February always allows 29 days,
    // January starts at day 2 when skipFirstDay is set. When the month wraps around, the year
    // is increased or decreased, as long as it stays within the yearPicker limits.
    private NumberPicker.OnValueChangeListener monthListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Resetting to 1 first drops the January minimum of 2 when another month is
                    // chosen. The January case raises it again.
                    dayPicker.setMinValue(1);

                    switch (newVal) {
                        case Calendar.JANUARY:
                            // There is no break here: January falls through to the 31-day months.
                            if (skipFirstDay) {
                                dayPicker.setMinValue(2);
                            }
                        case Calendar.MARCH:
                        case Calendar.MAY:
                        case Calendar.JULY:
                        case Calendar.AUGUST:
                        case Calendar.OCTOBER:
                        case Calendar.DECEMBER:
                            dayPicker.setMaxValue(31);
                            break;
                        case Calendar.FEBRUARY:
                            // February always allows 29 days, so a leap day can be picked whatever
                            // the year.
                            dayPicker.setMaxValue(29);
                            break;
                        case Calendar.APRIL:
                        case Calendar.JUNE:
                        case Calendar.SEPTEMBER:
                        case Calendar.NOVEMBER:
                            dayPicker.setMaxValue(30);
                            break;
                    }

                    // picker is monthPicker, from 0 to 11. Going from 11 to 0 (December to
                    // January) adds a year, and going from 0 to 11 subtracts one. At a yearPicker
                    // limit the year stays unchanged.
                    if (oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {
                        if (yearPicker.getValue() != yearPicker.getMaxValue()) {
                            yearPicker.setValue(yearPicker.getValue() + 1);
                        }
                    } else if (oldVal == picker.getMinValue() && newVal == picker.getMaxValue()) {
                        if (yearPicker.getValue() != yearPicker.getMinValue()) {
                            yearPicker.setValue(yearPicker.getValue() - 1);
                        }
                    }

                }
            };

    /**
     * Displays again the dialog that was created in the constructor.
     */
    public void show() {
        dialog.show();
    }

    public void setYearVisible(boolean visible) {
        if (visible) {
            yearPicker.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the year wheel from the layout, but okListener still reports
            // yearPicker's value.
            yearPicker.setVisibility(View.GONE);
        }
    }

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface di, int which) {
            if (listener != null) {
                // The month is 0-based as in Calendar. The day is 1-based.
                listener.onDateSet(dayPicker.getValue(), monthPicker.getValue(),
                        yearPicker.getValue());
            }
        }
    };

    public interface OnDateSetListener {
        void onDateSet(int day, int month, int year);
    }
}
