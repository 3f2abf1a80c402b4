/*
 * Shows an alert dialog whose number picker lists setpoint temperatures from the minimum to the
 * maximum in fixed steps, and reports the chosen value when the positive button is pressed. show()
 * inflates the layout, sets the unit label and fills the picker. Picker index i maps to the
 * minimum rounded to the step, plus i times the step. setPositiveButton keeps the caller's
 * listener and installs this object as the button handler. On a press, onClick clamps the pick for
 * the listeners, may write it into the current temperature, notifies every SelectionListener with
 * the old and new values, and then forwards the click to the kept listener.
 */
package com.bosch.rrc.app.main.temperature;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

public class TemperaturePickerDialog extends MultiChoiceDialogBuilder implements DialogInterface.OnClickListener {
    private NumberPicker numberPicker;
    private DialogInterface.OnClickListener positiveListener = null;
    private final SetpointTemperature currentTemperature;
    private final TemperatureValue minTemperature;
    private final TemperatureValue maxTemperature;
    private final float step;
    private final Context context;

    private final List<SelectionListener> listeners;

    private boolean persistSelection;

    public TemperaturePickerDialog(Context context, SetpointTemperature currentTemperature, FixedTemperature minTemperature, FixedTemperature maxTemperature, float step) {
        super(context);
        this.currentTemperature = currentTemperature;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.step = step;
        this.listeners = new ArrayList<>();
        this.context = context;

        // Defaults to true, so onClick copies the pick into currentTemperature while this flag
        // stays set.
        this.persistSelection = true;
    }

    private int getStepCount() {
        // Counts steps between the bounds after both are rounded to the step, truncated to an int.
        // Example: min 5, max 30, step 0.5 gives (30 - 5) / 0.5 = 50 steps, so the picker has
        // indices 0 to 50.
        return (int) ((getMaxTemperature().roundTo(getStep()) - getMinTemperature().roundTo(getStep())) / getStep());
    }

    private SetpointTemperature getCurrentTemperature() {
        return currentTemperature;
    }

    private DialogInterface.OnClickListener getPositiveListener() {
        return this.positiveListener;
    }

    private List<SelectionListener> getListeners() {
        return this.listeners;
    }

    private TemperatureValue getMaxTemperature() {
        return maxTemperature;
    }

    private TemperatureValue getMinTemperature() {
        return minTemperature;
    }

    private float getStep() {
        return step;
    }

    private SetpointTemperature temperatureAt(int index) {
        SetpointTemperature temperature = SetpointTemperature.createDefault();
        // Inverse of the picker index. With min 5 and step 0.5, index 0 gives 5.0 and index 50
        // gives 30.0.
        temperature.setValueFromDisplay(index * getStep() + getMinTemperature().roundTo(getStep()));
        return temperature;
    }

    private boolean shouldPersist() {
        return this.persistSelection;
    }

    private boolean hasPositiveListener() {
        return getPositiveListener() != null;
    }

    private void setupPicker(View view) {
        numberPicker = view.findViewById(R.id.number_picker);
        final List<String> temperatureSteps = new ArrayList<>(getStepCount());
        // The bound is inclusive, so the list gets getStepCount() + 1 labels, one per index from 0
        // to the maximum.
        for (int i = 0; i <= getStepCount(); i++) {
            String nextStep = temperatureAt(i).format(getStep());
            temperatureSteps.add(nextStep);
        }
        numberPicker.setMaxValue(getStepCount());
        numberPicker.setMinValue(0);
        // The list holds one more element than the array passed in, so toArray returns a new array
        // sized to the list. Every label, including the last, reaches the picker.
        numberPicker.setDisplayedValues(temperatureSteps.toArray(new String[getStepCount()]));
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are chosen only by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);
        // Finds the current value by matching its formatted label against the list. If no label
        // matches, indexOf returns -1, which is outside the picker's 0..count range.
        numberPicker.setValue(temperatureSteps.indexOf(getCurrentTemperature().format(getStep())));
    }

    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SetpointTemperature nextTemperature = temperatureAt(numberPicker.getValue());
        // The previous value is copied before setFrom below can overwrite currentTemperature, so
        // listeners still receive the old value.
        final FixedTemperature previousTemperaturePoint = FixedTemperature.copyOf(getCurrentTemperature());
        FixedTemperature nextTemperaturePoint = FixedTemperature.copyOf(nextTemperature);

        // Clamping changes only the value sent to listeners. The value persisted below is the
        // unclamped nextTemperature.
        if (nextTemperaturePoint.compareTo(getMinTemperature()) < 0) {
            nextTemperaturePoint = FixedTemperature.copyOf(getMinTemperature());
        } else if (nextTemperaturePoint.compareTo(getMaxTemperature()) > 0) {
            nextTemperaturePoint = FixedTemperature.copyOf(getMaxTemperature());
        }

        if (shouldPersist()) {
            getCurrentTemperature().setFrom(nextTemperature);
        }

        for (SelectionListener listener : getListeners()) {
            listener.onTemperaturesSelected(previousTemperaturePoint, nextTemperaturePoint);
        }

        // The caller's own listener runs last, after the value is stored and all
        // SelectionListeners are notified.
        if (hasPositiveListener()) {
            getPositiveListener().onClick(dialog, which);
        }
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        // Registers this dialog rather than the caller's listener, so the button press always goes
        // through onClick first.
        return super.setPositiveButton(text, this);
    }

    @Override
    public AlertDialog show() {
        // The view is inflated anew on each show, so the picker is rebuilt from the current
        // temperature every time.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.temperature_dialog_fragment, null);
        TextView currentTemp = view.findViewById(R.id.picker_indicator);
        currentTemp.setText(getCurrentTemperature().getTemperature().getUnitSymbol());
        setupPicker(view);
        setView(view);

        return super.show();
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
        return super.setPositiveButton(textId, this);
    }

    public interface SelectionListener {
        void onTemperaturesSelected(FixedTemperature previousTemperature, FixedTemperature nextTemperature);
    }
}
