/*
 * Puts a radio button into the widget frame of an icon preference row and keeps it in step with a
 * stored checked flag. The row view is inflated once and cached, and the radio is looked up and
 * wired once on the first bind. Toggles are reported to the preference change listener as a
 * Boolean, and the icon is recolored to match the state.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.bosch.tt.bosch.control.R;

public class NefitRadioButtonPreference
        extends NefitIconPreference {
    /**
     * The row is cached, so every onCreateView call returns the same view.
     */
    private View customView = null;
    /**
     * Holds the wanted state before any view exists. onBindView applies it to the radio.
     */
    private boolean checked = false;
    private NefitRadioButton radioButton;
    /**
     * The icon is recolored here only when a change listener is set. Without one, only
     * setCheckedAndUpdate with update true recolors.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (NefitRadioButtonPreference.this.getOnPreferenceChangeListener() != null) {
                NefitRadioButtonPreference.this.getOnPreferenceChangeListener().onPreferenceChange(NefitRadioButtonPreference.this, Boolean.valueOf(isChecked));
                updateIconColor();
            }
        }
    };

    public NefitRadioButtonPreference(Context context) {
        super(context);
    }

    /**
     * The icon field and isIconVisible come from the superclass. A disabled state takes precedence
     * over checked: a disabled, checked preference gets the disabled color.
     */
    private void updateIconColor() {
        if ((icon != null) && (isIconVisible())) {
            int color = 0;
            if (!isEnabled()) {
                color = getContext().getResources().getColor(R.color.switch_icon_disabled_color);
            } else if (radioButton.isChecked()) {
                color = getContext().getResources().getColor(R.color.switch_icon_checked_color);
            } else {
                color = getContext().getResources().getColor(R.color.switch_icon_unchecked_color);
            }
            icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    public void setChecked(boolean checked) {
        setCheckedAndUpdate(checked, true);
    }

    /**
     * The flag is stored even when no radio has been bound yet. Changing the radio fires
     * checkListener, so with a change listener set the icon is recolored even when update is
     * false.
     */
    public void setCheckedAndUpdate(boolean checked, boolean update) {
        this.checked = checked;
        RadioButton radioButton = this.radioButton;
        if (radioButton != null) {
            if (checked != radioButton.isChecked()) {
                this.radioButton.setChecked(checked);
                if (update) {
                    updateIconColor();
                }
            }
        }
    }

    @Override
    protected void onBindView(android.view.View view) {
        super.onBindView(view);
        // Wiring happens only on the first bind. The cached row view keeps the same radio, so
        // later binds need nothing new.
        if (radioButton == null) {
            radioButton = (NefitRadioButton) view.findViewById(R.id.radio1);
            radioButton.setOnCheckedChangeListener(checkListener);
            // The listener is attached before the stored state is applied, so a difference from
            // the layout's default is reported to the change listener.
            radioButton.setChecked(checked);
            // The radio is made non-focusable so the row, not the radio, takes focus.
            radioButton.setFocusable(false);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        // A click can only check the radio, never uncheck it. It requires that the view has been
        // bound, since radioButton is dereferenced directly.
        if (!radioButton.isChecked()) {
            setChecked(true);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        if (customView != null) {
            return customView;
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customView = inflater.inflate(getLayoutResource(), parent, false);
        // The radio layout is added only when the row layout has a widget frame. Without one,
        // onBindView finds no radio to use.
        ViewGroup rootView = (ViewGroup) customView.findViewById(android.R.id.widget_frame);
        if (rootView != null) {
            inflater.inflate(R.layout.radio, rootView);
        }
        return customView;
    }

    public NefitRadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NefitRadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
