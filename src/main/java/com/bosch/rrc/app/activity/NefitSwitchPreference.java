/*
 * Shows a switch preference that wires its own listener to a framework or appcompat switch in the
 * row. Moving the switch goes through the change listener and is reverted when that listener
 * rejects it. Row clicks go only to a separately stored click listener and never toggle the value.
 * The summary view is shown only when a state-specific or general summary text exists.
 */
package com.bosch.rrc.app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class NefitSwitchPreference extends SwitchPreference {
	private final CheckedChangeListener changeListener = new CheckedChangeListener();
	private Preference.OnPreferenceClickListener clickListener;

	public NefitSwitchPreference(final Context context) {
		super(context, null);
	}

	public NefitSwitchPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public NefitSwitchPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public NefitSwitchPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	@Override
	public void setOnPreferenceClickListener(final Preference.OnPreferenceClickListener onPreferenceClickListener) {
		clickListener = onPreferenceClickListener;
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		final View toggleSwitch = view.findViewById(android.R.id.toggle);
		// The instanceof test already rules out null. Checkables that are neither switch type get
		// only their checked state set.
		if (toggleSwitch != null && toggleSwitch instanceof Checkable) {
			final boolean isSwitch = toggleSwitch instanceof Switch;

			// The old listener is removed first, so syncing the view to the stored value cannot
			// fire a change callback.
			if (isSwitch) {
				((Switch) toggleSwitch).setOnCheckedChangeListener(null);
			} else if (toggleSwitch instanceof SwitchCompat) {
				((SwitchCompat) toggleSwitch).setOnCheckedChangeListener(null);
			}

			((Checkable) toggleSwitch).setChecked(isChecked());

			if (isSwitch) {
				((Switch) toggleSwitch).setTextOn(getSwitchTextOn());
				((Switch) toggleSwitch).setTextOff(getSwitchTextOff());
				((Switch) toggleSwitch).setOnCheckedChangeListener(changeListener);
			} else if (toggleSwitch instanceof SwitchCompat) {
				((SwitchCompat) toggleSwitch).setTextOn(getSwitchTextOn());
				((SwitchCompat) toggleSwitch).setTextOff(getSwitchTextOff());
				((SwitchCompat) toggleSwitch).setOnCheckedChangeListener(changeListener);
			}
		}

		updateSummaryView(view);
	}

	@Override
	protected void onClick() {
		// The superclass onClick is not called, so tapping the row never toggles the value; it
		// only notifies the stored click listener.
		if (clickListener != null) clickListener.onPreferenceClick(this);
	}

	/**
	 * The state-specific summary is used when it is non-empty, otherwise the general summary. For
	 * example, when checked with an empty summaryOn and a summary of "x", the view shows "x". With
	 * no text at all, the view is hidden.
	 */
	void updateSummaryView(final View preferenceView) {
		final TextView summaryView = (TextView) preferenceView.findViewById(android.R.id.summary);
		if (summaryView != null) {
			boolean useDefaultSummary = true;
			if (isChecked() && !TextUtils.isEmpty(getSummaryOn())) {
				summaryView.setText(getSummaryOn());
				useDefaultSummary = false;
			} else if (!isChecked() && !TextUtils.isEmpty(getSummaryOff())) {
				summaryView.setText(getSummaryOff());
				useDefaultSummary = false;
			}

			if (useDefaultSummary) {
				final CharSequence summary = getSummary();
				if (summary != null) {
					summaryView.setText(summary);
					useDefaultSummary = false;
				}
			}

			int newVisibility = View.GONE;
			if (!useDefaultSummary) {
				// Someone has written to it
				newVisibility = View.VISIBLE;
			}
			// Visibility is written only when it differs, which avoids needless layout passes.
			if (newVisibility != summaryView.getVisibility()) {
				summaryView.setVisibility(newVisibility);
			}
		}
	}
	private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
			// The listener is detached while a rejected change is reverted, so the old value does
			// not go through callChangeListener again.
			if (!callChangeListener(isChecked)) {
				compoundButton.setOnCheckedChangeListener(null);
				compoundButton.setChecked(!isChecked);
				compoundButton.setOnCheckedChangeListener(this);
			} else {
				// An accepted value is recorded in the preference through setChecked, which keeps
				// isChecked in line with the switch.
				NefitSwitchPreference.this.setChecked(isChecked);
			}
		}
	}
}
