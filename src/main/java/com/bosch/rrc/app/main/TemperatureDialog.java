/*
 * Builds a dialog whose number picker lists evenly spaced temperature values for a range and step,
 * and passes the chosen one to an OnTemperatureChangedListener. The setters only store
 * configuration. Nothing is built until showWithValue, which generates the labels, preselects the
 * first value not below currentValue and creates a new dialog on each call. On the positive button
 * the selected label is read back, a decimal comma is turned into a point, and the label is passed
 * on together with the string that was given to showWithValue.
 */
package com.bosch.rrc.app.main;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

import java.text.DecimalFormat;
import java.util.Objects;

/**
 * Number picker dialog for temperature fields.
 *
 * Set up by the caller before showing, using
 * <ol>
 * <li>setNegativeButtonText</li>
 * <li>showWithValue</li>
 * <li>setTitleResId</li>
 * <li>setRange</li>
 * <li>setStep</li>
 * <li>setIntegerValues</li>
 * <li>setCurrentValue</li>
 * <li>setHintResId { OPTIONAL }</li>
 * <li>setListener ( should implement OnTemperatureChangedListener to change the values in the parent
 *  from where Dialog is called on their respective onTemperatureChanged method )</li>
 *  </ol>
 */
public class TemperatureDialog {

    private int positiveButtonText = R.string.stringNext;
    private int negativeButtonText = android.R.string.cancel;
    /**
     * Range and step must be set through setRange and setStep before showing, because
     * populatePicker divides the range by step.
     */
    private float maxValue = -1;
    private float minValue = -1;
    private float step = -1;
    /**
     * The string given to showWithValue. It is passed back unchanged as the first listener
     * argument.
     */
    private String pendingValue;
    private boolean integerValues = false;
    private float currentValue = -1;
    private Context context;
    private int titleResId = 0;
    /**
     * Text put into the picker_indicator view shown beside the wheel.
     */
    private String pickerIndicator = "";
    private NumberPicker picker;
    private OnTemperatureChangedListener listener;
    private DialogInterface.OnCancelListener cancelListener;
    private int hintResId = 0;
    private DecimalFormat decimalFormat;
    protected static final String TAG = "j";

    public interface OnTemperatureChangedListener {
        void onTemperatureChanged(String pendingValue, String wantedValue);
    }

    public TemperatureDialog(Context c) {
        context = c;
        decimalFormat = UiHelper.createDecimalFormat(c);
    }

    private NumberPicker setupPicker(
            NumberPicker picker, String values[], float currentValue
    ) {
        picker.setMaxValue(values.length - 1);
        picker.setMinValue(0);

        picker.setDisplayedValues(values);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Wrapping is off, so the wheel stops at the lowest and highest temperature.
        picker.setWrapSelectorWheel(false);

        // The last entry is the default when currentValue is above every label. Example: with
        // labels 5.0, 5.5 and 6.0, a currentValue of 5.2 selects index 1 and a currentValue of 7
        // selects index 2.
        int index = values.length - 1;
        for (int i = 0; i < values.length; i++) {
            // Labels from the locale's decimal format may use a comma. It is replaced with a point
            // so that Float.valueOf can parse the label.
            float number = Float.valueOf(values[i].replace(",", ".")).floatValue();
            if (currentValue <= number) {
                index = i;
                break;
            }
        }

        picker.setValue(index);
        return picker;
    }

    private void populatePicker(View contentView) {
        // The number of steps. Example: min 5, max 30 and step 0.5 give 50, so 51 labels from 5 to
        // 30.
        int range =  (int) ((maxValue - minValue) / step);
        String values[] = new String[range + 1];

        for (int i = 0; i <= (maxValue - minValue) / step; i++) {
            if (integerValues) {
                // Integer mode truncates toward zero. Example: min 10 and step 1 give "10", "11"
                // and so on.
                values[i] = String.valueOf((int)((i * step) + minValue));
            } else {
                // The format comes from UiHelper for this context and decides the decimal
                // separator and digits.
                values[i] = decimalFormat.format((i * step) + minValue);
            }
        }
        picker = (NumberPicker) contentView.findViewById(R.id.number_picker);
        picker = setupPicker(picker, values, currentValue);
    }

    private void setupHint(View contentView) {
        // 0 means no hint, so the hint view keeps what the layout gives it.
        if (hintResId != 0) {
            TextView tx = (TextView) contentView.findViewById(R.id.temperature_hint);
            Objects.requireNonNull(tx, "temperature_hint is not found");
            tx.setText(hintResId);
        }
    }

    public void setCurrentValue(float value) {
        currentValue = value;
    }

    public void setHintResId(int resId) {
        hintResId = resId;
    }

    public void setPickerIndicatorResId(int resId) {
        // The string is resolved at once with the dialog's context.
        pickerIndicator = context.getString(resId);
    }

    public void setPickerIndicator(String text) {
        pickerIndicator = text;
    }

    public void setListener(OnTemperatureChangedListener list) {
        try {
            listener = list;
        } catch (ClassCastException e) {
            throw new ClassCastException(list.toString()
                    + " must implement OnTemperatureChangedListener");
        }
    }

    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max;
    }

    public void setNegativeButtonText(int text) {
        negativeButtonText = text;
    }

    public void setIntegerValues(boolean isInt) {
        integerValues = isInt;
    }

    public void setPositiveButtonText(int text) {
        positiveButtonText = text;
    }

    public void setStep(float stp) {
        step = stp;
    }

    public void setTitleResId(int resId) {
        titleResId = resId;
    }

    public void show() {
        showWithValue(null);
    }

    /**
     * value may be null, and show() passes null.
     */
    public void showWithValue(String value) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.temperature_dialog_fragment, null);

        populatePicker(layout);
        setupHint(layout);

        TextView tx = (TextView) layout.findViewById(R.id.picker_indicator);
        tx.setText(pickerIndicator);

        MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(context);
        builder.setView(layout);
        builder.setTitle(titleResId);
        builder.setNegativeButton(negativeButtonText, negativeListener);
        builder.setPositiveButton(positiveButtonText, positiveListener);

        builder.show();
        // Stored for positiveListener, which runs only when the button is clicked later.
        pendingValue = value;
    }

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int index = picker.getValue();
            // The label rather than the index is used, so the listener receives the value the user
            // saw, with a point as the decimal separator.
            String txt = picker.getDisplayedValues()[ index ];
            Logger.info(TAG, "positiveButton onClick value:" + txt);

            String wantedValue = txt.replace(",", ".");
            listener.onTemperatureChanged(pendingValue, wantedValue);
        }
    };

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button is forwarded only when a cancel listener is present.
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }
    };
}
