/*
 * A DialogFragment that shows hour, minute and optional AM/PM number pickers, kept in step with a
 * Calendar that holds the selected time. The setters store the start time, clock mode, minute
 * interval, title and button texts. onCreateDialog builds the pickers from the calendar, so the
 * setters must be called before the dialog is created, and setMinuteInterval needs a nonzero
 * divisor of 60. Every wheel change goes through one listener, which updates the calendar and
 * carries changes into the hour and AM/PM when a wheel wraps. The buttons report the calendar's
 * hour of day and minute, together with the fragment's tag, to an OnTimeDialogDismissedListener.
 */
package com.bosch.rrc.app.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time picker dialog with hour and minute pickers and, in 12 hour mode, an AM/PM picker.
 */
public class TimePickerFragment extends DialogFragment {

    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;
    private NumberPicker amPmPicker = null;
    /**
     * Holds the selected time. The pickers only display it, and okListener reads the result from
     * here, not from the pickers.
     */
    private Calendar calendar;
    /**
     * Minute wheel entries are multiples of this value. A picker index times the interval gives
     * the minute.
     */
    private int minuteInterval;
    // 1: 24 hour clock, 2: 12 hour clock with AM/PM picker
    private int clockMode = 1;
    private int titleResId;
    private int positiveButtonTextResId = R.string.stringNext;
    private int negativeButtonTextResId = android.R.string.cancel;
    private OnTimeDialogDismissedListener listener;

    private static final String TAG = TimePickerFragment.class.getSimpleName();

    public interface OnTimeDialogDismissedListener {
        void onTimeSet(String tag, int hourOfDay, int minute);
        void onTimeCancelled(String tag);
    }

    public TimePickerFragment() {
        calendar = Calendar.getInstance();
    }

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            // AM/PM wheel index 0 and 1 line up with Calendar.AM and Calendar.PM.
            if (picker.equals(amPmPicker)) {
                calendar.set(Calendar.AM_PM, newVal);
            }

            if (picker.equals(hourPicker)) {
                if (clockMode == 1) {
                    calendar.set(Calendar.HOUR_OF_DAY, newVal);
                } else {
                    Logger.debug(TAG, "newval: " + newVal + " oldval: " + oldVal);

                    // In 12-hour mode, index 0 shows "01", so the hour is the index plus 1.
                    calendar.set(Calendar.HOUR, newVal + 1);

                    // The half-day flips when the wheel goes from "01" down to "12" (index 0 to
                    // 11) or from "12" down to "11" (index 11 to 10).
                    if ((oldVal == picker.getMinValue() && newVal == picker.getMaxValue())
                            || (oldVal == picker.getMaxValue() && newVal == (picker.getMaxValue() - 1))) {
                                if ((calendar.get(Calendar.AM_PM)) == Calendar.AM) {
                                    calendar.set(Calendar.AM_PM, Calendar.PM);
                                } else {
                                    calendar.set(Calendar.AM_PM, Calendar.AM);
                                }
                    }
                }
                // Runs in both clock modes. In 24-hour mode the AM/PM picker is hidden but is
                // still updated.
                amPmPicker.setValue(calendar.get(Calendar.AM_PM));
            }
            if (picker.equals(minutePicker)) {
                // Example: index 3 with a 15-minute interval sets minute 45.
                calendar.set(Calendar.MINUTE, newVal * minuteInterval);

                // A jump from index 0 to above 1 is taken as going back past the full hour, so the
                // hour drops by one, with 0 becoming 23. A jump from above 1 to 0 moves the hour
                // forward. Example at 15-minute steps: 10:00 moved to 45 becomes 9:45. With a
                // 30-minute interval the wheel has two entries, so newVal > 1 never holds and the
                // hour never carries.
                if (oldVal == 0 && newVal > 1) {
                    if ((calendar.get(Calendar.HOUR_OF_DAY)) == 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, (calendar.get(Calendar.HOUR_OF_DAY) - 1));
                    }
                    // Maps the calendar back to a wheel index. In 24-hour mode the index equals
                    // the hour of day. In 12-hour mode it is Calendar.HOUR minus 1, matching the
                    // labels "01" to "12".
                    hourPicker.setValue((clockMode == 1) ?
                            calendar.get(Calendar.HOUR_OF_DAY) :
                            calendar.get(Calendar.HOUR) - 1);
                    amPmPicker.setValue(calendar.get(Calendar.AM_PM));
                } else if (newVal == 0 && oldVal > 1) {
                    if ((calendar.get(Calendar.HOUR_OF_DAY)) == 23) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, (calendar.get(Calendar.HOUR_OF_DAY) + 1));
                    }
                    hourPicker.setValue((clockMode == 1) ?
                            calendar.get(Calendar.HOUR_OF_DAY) :
                            calendar.get(Calendar.HOUR) - 1);
                    amPmPicker.setValue(calendar.get(Calendar.AM_PM));
                }
            }

            Logger.debug(TAG, calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)
                    + ", AM_PM: " + calendar.get(Calendar.AM_PM) + " Pickers: "
                    + hourPicker.getValue() + ":" + minutePicker.getValue());
        }
    };

    private NumberPicker setupPicker(
            NumberPicker picker, String displayedValues[], int value, boolean pickAmpm) {

        picker.setMaxValue(displayedValues.length - 1);
        picker.setMinValue(0);

        picker.setDisplayedValues(displayedValues);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Wrapping is on, which makes possible the wrap jumps that valueChangeListener handles.
        picker.setWrapSelectorWheel(true);

        picker.setOnValueChangedListener(valueChangeListener);

        // Without a matching entry the value itself is used as index
        int index = value;

        if (!pickAmpm) {
            for (int i = 0; i < displayedValues.length; i++) {
                // Labels such as "07" parse as numbers. The first label not below value is chosen.
                // Example: in 12-hour mode an hour of 12 matches "12" at index 11.
                float pickerValue = Float.valueOf(displayedValues[ i ]).floatValue();
                if (value <= pickerValue) {
                    index = i;
                    break;
                }
            }
        }

        picker.setValue(index);

        return picker;
    }

    private void setupAmPmPicker(View layout, int clockMode, int amPm) {

        amPmPicker = (NumberPicker) layout.findViewById(R.id.am_pm_numberpicker);

        if (clockMode == 2) {
            // The fixed labels line up with Calendar.AM (0) and Calendar.PM (1), so the passed-in
            // amPm is used directly as the index.
            final String[] values = { "AM", "PM" };
            amPmPicker = setupPicker(amPmPicker, values, amPm, true);
        } else {
            amPmPicker.setVisibility(View.GONE);
        }

    }

    private void setupHourPicker(View layout, int hourOfDay) {

        // 24 labels "00" to "23", or 12 labels "01" to "12".
        int total = (clockMode == 1) ? 24 : 12;
        String values[] = new String[ total ];

        if (clockMode == 1) {
            int index = 0;
            for (int i = 0; i < 24; i += 1) {
                // "%02.0f" on a float gives zero-padded whole numbers, such as "07".
                values[ index++ ] = String.format(Locale.US, "%02.0f", i * 1f);
            }
        } else {
            int index = 0;
            for (int i = 1; i <= 12; i++) {
                values[ index++ ] = String.format(Locale.US, "%02.0f", i * 1f);
            }
        }

        hourPicker = (NumberPicker) layout.findViewById(R.id.hours_numberpicker);

        hourPicker = setupPicker(hourPicker, values, hourOfDay, false);
    }

    private void setupMinutePicker(View layout, int minute) {

        // Example: an interval of 15 gives the 4 labels 00, 15, 30 and 45. Because this divides by
        // minuteInterval, setMinuteInterval must be called before the dialog is created.
        int total = 60 / minuteInterval;
        String values[] = new String[ total ];

        for (int i = 0; i < (60 / minuteInterval); i++) {
            values[ i ] = String.format(Locale.US, "%02.0f", i * ((float) minuteInterval));
        }

        minutePicker = (NumberPicker) layout.findViewById(R.id.minutes_numberpicker);
        // The minute is rounded down to the interval so the wheel and calendar show the same time.
        minute = minute - (minute % minuteInterval);
        calendar.set(Calendar.MINUTE, minute);
        minutePicker = setupPicker(minutePicker, values, minute, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new MultiChoiceDialogBuilder(getActivity());
        builder.setTitle(titleResId);

        View layout = layoutInflater.inflate(R.layout.time_dialog_fragment, null);
        builder.setView(layout);

        builder.setNegativeButton(negativeButtonTextResId, cancelListener);
        builder.setPositiveButton(positiveButtonTextResId, okListener);

        if (clockMode == 1) {
            setupHourPicker(layout, calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            // Calendar.HOUR is 0 at midnight and noon, and it is mapped to 12 so that it matches
            // the label "12". Example: 00:30 gives hour 12 and index 11.
            int hour = calendar.get(Calendar.HOUR);
            setupHourPicker(layout, hour == 0 ? 12 : hour);
        }

        // setupMinutePicker also writes the rounded minute back into the calendar.
        setupMinutePicker(layout, calendar.get(Calendar.MINUTE));
        setupAmPmPicker(layout, clockMode, calendar.get(Calendar.AM_PM));

        AlertDialog dialog = builder.create();
        // Applies the shared dialog style to the dialog created from the builder.
        MultiChoiceDialogBuilder.applyDialogStyle(getActivity(), dialog);
        return dialog;
    }

    /**
     * Writes straight into the calendar. It must be called before onCreateDialog for the wheels to
     * start at this hour.
     */
    public void setHourOfDay(int hourOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    }

    public void setListener(OnTimeDialogDismissedListener list) {
        try {
            listener = list;
        } catch(ClassCastException e) {
            throw new ClassCastException(list.toString() + " must implement OnTimeDialogDismissedListener");
        }
    }

    public void setMinute(int minute) {
        calendar.set(Calendar.MINUTE, minute);
    }

    public void setClockMode(int clockMode) {
        this.clockMode = clockMode;
    }

    public void setNegativeButtonTextResId(int resId) {
        negativeButtonTextResId = resId;
    }

    public void setPositiveButtonTextResId(int resId) {
        positiveButtonTextResId = resId;
    }

    private DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Read from the calendar, so any hour or AM/PM change carried over by minute or hour
            // wraps is included.
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            Logger.info(TAG, "positiveButton onClick hourOfDay:" + hourOfDay + " minute:" + minute);
            // The fragment tag lets one listener tell several time dialogs apart. There is no null
            // check here, so setListener must be called before the buttons can be used.
            listener.onTimeSet(getTag(), hourOfDay, minute);
        }
    };

    private DialogInterface.OnClickListener cancelListener =
            new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Logger.info(TAG, "negativeButton onClick");

            // The tag lets the listener know which time dialog was cancelled.
            listener.onTimeCancelled(getTag());
        }
    };

    public void setMinuteInterval(int minuteInterval2) {
        minuteInterval = minuteInterval2;
    }

    public void setTitleResId(int resId) {
        titleResId = resId;
    }
}
