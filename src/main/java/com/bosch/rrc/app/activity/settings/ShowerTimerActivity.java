/*
 * Shows the shower-timer settings: an action-bar switch turns the timer on or off, and a duration
 * row opens a numeric picker. Each change is sent to the device through a command sender and
 * stored in the shared app state. The duration row's summary is always rebuilt from that stored
 * value. Preferences use the "shower" shared-preferences name, which is set before the XML is
 * inflated.
 */
package com.bosch.rrc.app.activity.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.main.TemperatureDialog;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class ShowerTimerActivity extends NefitPreferenceActivity {

	private RrcCommandSender settingsController;
	private Preference durationPreference;

	/**
	 * Opens the picker for whole minutes from 6 to 60 in steps of 1, starting at the stored
	 * duration. Its result goes to durationSelectedListener.
	 */
	private Preference.OnPreferenceClickListener durationClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			TemperatureDialog dialog = new TemperatureDialog(ShowerTimerActivity.this);

			dialog.setListener(durationSelectedListener);
			dialog.setTitleResId(R.string.showerTimerLimitedDuration);
			dialog.setPickerIndicatorResId(R.string.stringMinuteShort);
			dialog.setCurrentValue(appState.getShowerTimerDuration());
			dialog.setRange(6.0F, 60.0F);
			dialog.setIntegerValues(true);
			dialog.setStep(1.0F);
			dialog.setPositiveButtonText(R.string.stringSave);
			dialog.setNegativeButtonText(android.R.string.cancel);
			dialog.show();

			return true;
		}
	};

	private TemperatureDialog.OnTemperatureChangedListener durationSelectedListener = new TemperatureDialog.OnTemperatureChangedListener() {
		@Override
		public void onTemperatureChanged(String key, String value) {
			// The picker returns text: for example "15.0" is parsed as a float and truncated to 15
			// before it is sent and stored. The summary refresh runs last because it reads the
			// stored value back.
			int showerTimerValue = Float.valueOf(value).intValue();
			settingsController.sendShowerTimerDuration(showerTimerValue);
			appState.setShowerTimerDuration(showerTimerValue);
			updateDurationSummary();
		}
	};

	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton switchCompat, boolean isChecked) {
			// The duration row can only be edited while the timer is on.
			durationPreference.setEnabled(isChecked);
			settingsController.sendShowerTimer(isChecked);
			appState.setShowerTimer(isChecked);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before inflatePreferences so the inflated preferences bind to this preferences
		// name.
		getPreferenceManager().setSharedPreferencesName("shower");
		inflatePreferences(R.xml.shower_timer);

		// The row is looked up with the same string resource that titles the picker, so that text
		// must match the key in the shower_timer XML.
		durationPreference = findPreference(getString(R.string.showerTimerLimitedDuration));
		durationPreference.setOnPreferenceClickListener(durationClickListener);
		settingsController = new RrcCommandSender(this);

		TextView tv = new TextView(getApplicationContext());
		tv.setText(R.string.shower_timer_msg);
		// Footer text is padded 5dp at the sides and 10dp on top.
		tv.setPadding(UiHelper.dpToPx(5), UiHelper.dpToPx(10), UiHelper.dpToPx(5), 0);
		tv.setTextColor(getResources().getColor(R.color.preference_enabled_text));
		addFooterView(tv, null, false);

		// Fills the summary once at start-up; after that only a saved duration refreshes it.
		updateDurationSummary();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.switch_menu, menu);

		MenuItem item = menu.findItem(R.id.action_switch);
		RelativeLayout actionView = null;
		SwitchCompat switchCompat = null;
		if (item != null) {
			actionView = (RelativeLayout) item.getActionView();
		}
		if (actionView != null) {
			switchCompat = (SwitchCompat) actionView.getChildAt(0);
		}

		if (switchCompat != null) {
			// The listener is attached before the stored state is applied. If that state differs
			// from the switch's current one, setChecked calls switchListener, which sends the
			// state again and sets the duration row's enabled flag.
			switchCompat.setOnCheckedChangeListener(switchListener);
			switchCompat.setChecked(UiHelper.parseOnOff(appState.getShowerTimer()));
		}
		return true;
	}

	private void updateDurationSummary() {
		// Builds the summary as the number, a space and the short minute unit, for example 15
		// followed by that unit.
		durationPreference.setSummary((appState.getShowerTimerDuration() + " " + getString(R.string.stringMinuteShort)));
	}
}
