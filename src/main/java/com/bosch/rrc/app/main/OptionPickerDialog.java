/*
 * Shows a dialog with a single number picker that displays the given entries, and on Save passes
 * the chosen entry's index to an OnOptionSelectedListener. The dialog is shown from the
 * constructor. setValue preselects an index, and show() displays the same dialog again.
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
 * Dialog for picking one of the given entries with a number picker.
 */
public class OptionPickerDialog {

    private NumberPicker picker;
    private OnOptionSelectedListener listener;
    private Dialog dialog;

    public OptionPickerDialog(Context c, String title, String[] entries, OnOptionSelectedListener listener) {

        this.listener = listener;

        MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(c);
        builder.setTitle(title);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.day_dialog, null);
        builder.setView(layout);

        picker = (NumberPicker) layout.findViewById(R.id.dayPicker);

        picker.setMinValue(0);
        // The value range 0 to length minus 1 makes the picker value the index into entries, so
        // entries needs at least one element.
        picker.setMaxValue(entries.length - 1);
        picker.setDisplayedValues(entries);
        picker.setOnValueChangedListener(valueListener);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.stringSave, okListener);

        dialog = builder.show();
    }

    /**
     * n is an index into the entries passed to the constructor.
     */
    public void setValue(int n) {
        picker.setValue(n);
    }

    private NumberPicker.OnValueChangeListener valueListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Writes the new value back to the same picker.
                    OptionPickerDialog.this.picker.setValue(newVal);
                }
            };

    public void show() {
        dialog.show();
    }

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface di, int which) {
            if (listener != null) {
                // The value is the index into the entries array, not the entry text.
                listener.onOptionSelected(picker.getValue());
            }
        }
    };

    public interface OnOptionSelectedListener {
        void onOptionSelected(int option);
    }
}
