/*
 * Shows a dialog with a single number picker listing weekday names, and on Save passes the chosen
 * value, from 1 to 7, to an OnWeekdaySetListener. The dialog is shown from the constructor. setDay
 * preselects a day, and show() displays the same dialog again.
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

/**
 * Dialog for picking a weekday with a number picker.
 */
public class WeekdayDialog {

    private NumberPicker dayPicker;
    private OnWeekdaySetListener listener;
    private Dialog dialog;

    public WeekdayDialog(Context c, String title, OnWeekdaySetListener listener) {
        this.listener = listener;

        MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(c);
        builder.setTitle(title);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.day_dialog, null);
        builder.setView(layout);

        dayPicker = (NumberPicker) layout.findViewById(R.id.dayPicker);

        dayPicker.setMinValue(1);
        // Values run from 1 to 7, so the days_fullname array needs seven names, and its first name
        // is shown for 1.
        dayPicker.setMaxValue(7);
        dayPicker.setDisplayedValues(c.getResources().getStringArray(R.array.days_fullname));
        dayPicker.setOnValueChangedListener(dayListener);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.stringSave, okListener);

        dialog = builder.show();
    }

    public void setDay(int day) {
        // day is from 1 to 7.
        dayPicker.setValue(day);
    }

    private NumberPicker.OnValueChangeListener dayListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Writes the new value back to the same picker.
                    dayPicker.setValue(newVal);
                }
            };

    public void show() {
        dialog.show();
    }

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface di, int which) {
            if (listener != null) {
                // The value is the 1-based position in the days_fullname array.
                listener.onWeekdaySet(dayPicker.getValue());
            }
        }
    };

    public interface OnWeekdaySetListener {
        void onWeekdaySet(int weekday);
    }
}
