/*
 * Lets the user switch between Celsius and Fahrenheit. The radios always mirror DefaultValues'
 * default temperature unit. A radio tap never checks itself: it asks the gateway to change the
 * unit behind a modal dialog, and the radios re-sync when the dialog is dismissed. While the
 * screen is resumed, a 10-second timer requests the home UI status, and timerCallback re-syncs the
 * radios on each status response unless a change is still in progress. progressDialog is shared by
 * the change request, its callbacks and that check.
 */
package com.bosch.rrc.app.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.NefitRadioButtonPreference;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.rrc.wear.library.timer.HandlerTimer;
import com.bosch.tt.bosch.control.R;

public class TempertureUnitActivity extends NefitPreferenceActivity {
	private NefitRadioButtonPreference celsiusPref;
	private NefitRadioButtonPreference fahrenheitPref;
	private ProgressDialog progressDialog;
	private HandlerTimer refreshTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getPreferenceManager().setSharedPreferencesName("settings_select_temperature_unit");
		inflatePreferences(R.xml.temperature_unit);
		
		celsiusPref = (NefitRadioButtonPreference) findPreference("unit_c");
		fahrenheitPref = (NefitRadioButtonPreference) findPreference("unit_f");
		
		updateUnitSelection();
		
		celsiusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isChecked = (Boolean) newValue;
				if (isChecked) {
					changeTemperatureUnit(Temperature.Unit.CELSIUS);
				}
				// Returning false refuses the click's state change. The radios move only through
				// updateUnitSelection, once the gateway's unit is known.
				return false;
			}
		});

		fahrenheitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isChecked = (Boolean) newValue;
				if (isChecked) {
					changeTemperatureUnit(Temperature.Unit.FAHRENHEIT);
				}
				return false;
			}
		});
		
		// Every 10000 ms the timer polls the status, which picks up unit changes made elsewhere.
		refreshTimer = new HandlerTimer(10000L, new HandlerTimer.Callback() {
			@Override
			public void onTick() {
				appState.requestPutWith(R.string.xmpp_home_ui_status, timerCallback);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The timer runs only between onResume and onPause.
		refreshTimer.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshTimer.start();
	}

	private void changeTemperatureUnit(final Temperature.Unit targetUnit) {
		Temperature currentUnit = DefaultValues.getDefaultTemperature();

		// Choosing the unit already in use sends nothing and shows no dialog.
		if (!currentUnit.getUnit().equals(targetUnit)) {
			progressDialog = UiHelper.createProgressDialog(this);
			progressDialog.setMessage(getString(R.string.one_moment_please));
			progressDialog.setCancelable(false);
			progressDialog.show();
			// On dismissal, after success or failure, the radios are re-read from DefaultValues.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					updateUnitSelection();	
				}
			});
			// The dialog is closed from onSuccess and from onFailure.
			helper.setTemperatureUnit(targetUnit, new RrcGatewayManager.ResultCallback() {
				@Override
				public void onSuccess() {
					progressDialog.dismiss();
				}

				@Override
				public void onFailure() {
					progressDialog.dismiss();
				}
			});
		}
	}

	private RrcGatewayManager.ResponseListener timerCallback = new RrcGatewayManager.ResponseListener() {
		@Override
		public void onResponse(int responseTypeId) {
			// Refreshes are skipped while the change dialog is up, so the radios do not flip
			// before the result arrives.
			if (responseTypeId == R.string.xmpp_home_ui_status && !isProgressDialogShowing()) {
				updateUnitSelection();
			}
		}
	};

	private boolean isProgressDialogShowing() {
		// The value is false before any change request and after the dialog is dismissed.
		return progressDialog != null && progressDialog.isShowing();
	}

	private void updateUnitSelection() {
		// Exactly one radio ends up checked if the unit is one of the two known values.
		Temperature.Unit unit = DefaultValues.getDefaultTemperature().getUnit();
		celsiusPref.setChecked(unit.equals(Temperature.Unit.CELSIUS));
		fahrenheitPref.setChecked(unit.equals(Temperature.Unit.FAHRENHEIT));
	}
}
