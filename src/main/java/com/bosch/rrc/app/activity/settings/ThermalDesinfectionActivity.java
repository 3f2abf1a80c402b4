/*
 * Manages hot-water thermal disinfection: an action-bar switch turns it on or off, and a settings
 * category, hidden at first, holds day and time rows that open pickers. Each change sends a
 * command and then asks the shared app state to refresh that value; a response listener updates
 * the UI when the reply arrives. The state reply drives the flow. "notSet" is replaced by defaults
 * of on, "Mo" and 60 minutes; "on" requests the weekday and time and shows the category; any other
 * state hides it. The switch stays disabled until the first state reply, and a progress indicator
 * covers each round trip.
 */
package com.bosch.rrc.app.activity.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.TimePickerFragment;
import com.bosch.rrc.app.main.WeekdayDialog;
import com.bosch.rrc.app.util.Weekday;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.tt.bosch.control.R;

/**
 * This class handles the preferences that the user sees. It will open
 * the time and week dialogs.
 */
public class ThermalDesinfectionActivity extends NefitPreferenceActivity {

	/**
	 * Day preference.
	 */
	private Preference dayPreference;

	/**
	 * Time preference.
	 */
	private Preference timePreference;

	/**
	 * Category that can be shown or hidden depending on the Thermal
	 * desinfection mode.
	 */
	private PreferenceCategory settingsCategory;

	/**
	 * Sends the thermal desinfection settings.
	 */
	private RrcCommandSender tdSettings;

	/**
	 * Switch that is shown in the action bar.
	 */
	private SwitchCompat switchCompat;

	/**
	 * Set just before the switch-off confirmation shows, and cleared only by its OK button. If it
	 * is still set when the dialog closes, the switch is turned back on, so cancel or back undoes
	 * the toggle.
	 */
	private boolean switchOffPending = false;

	/**
	 * One listener handles the state, time and weekday replies, told apart by the resource id
	 * passed in.
	 */
	private RrcGatewayManager.ResponseListener stateListener = new RrcGatewayManager.ResponseListener() {
		@Override
		public void onResponse(int whoans) {
			switch (whoans) {
			case R.string.xmpp_dhw_thermaldesinfect_state:
				// A "notSet" state gets defaults: on, weekday "Mo", and 60 minutes after midnight
				// (1:00, because times are hour*60+minute). Recording "on" locally sends the next
				// check into the on branch.
				if (appState.getThermalDesinfectState().equals("notSet")) {
					tdSettings.sendDhwThermalDesinfectState("on");
					tdSettings.sendDhwThermalDesinfectWeekday("Mo");
					tdSettings.sendDhwThermalDesinfectTime(60);
					appState.setThermalDesinfectState("on");
				}
				if (appState.getThermalDesinfectState().equals("on")) {
					// Both refresh replies come back to this listener. Only the time reply clears
					// the progress indicator; the weekday reply does not.
					appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_weekday, stateListener);
					appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_time, stateListener);
					getPreferenceScreen().addPreference(settingsCategory);
				} else {
					getPreferenceScreen().removePreference(settingsCategory);
					// The off branch clears progress here because no follow-up request is made.
					NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, false);
					dayPreference.setEnabled(false);
					timePreference.setEnabled(false);
				}
				// The switch listener is already attached, so if the checked state changes here,
				// switchChangeListener runs just as it would for a user toggle.
				setSwitchChecked(appState.getThermalDesinfectState().equals("on"));
				setSwitchEnabled(true);
				break;
			case R.string.xmpp_dhw_thermaldesinfect_time:
				updateTimeSummary();
				// Re-enables the time row, which is disabled while a change is pending.
				timePreference.setEnabled(true);
				NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, false);
				break;
			case R.string.xmpp_dhw_thermaldesinfect_weekday:
				updateDaySummary();
				dayPreference.setEnabled(true);
				break;
			}
		}
	};

	/**
	 * Used to set the switch to a certain state.
	 *
	 * @param checked
	 *            Whether it should be on or not.
	 */
	private void setSwitchChecked(boolean checked) {
		// switchCompat stays null until onCreateOptionsMenu finds it, so calls made before then
		// have no effect.
		if (switchCompat != null) {
			switchCompat.setChecked(checked);
		}
	}

	/**
	 * Used to set the switch enabled mode.
	 * 
	 * @param enabled
	 *            Whether it should be able to interact with or not.
	 */
	private void setSwitchEnabled(boolean enabled) {
		if (switchCompat != null) {
			switchCompat.setEnabled(enabled);
		}
	}

	private CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Turning on sends at once and shows progress until the state reply arrives.
			if (isChecked) {
				helper.sendDhwThermalDesinfectState("on");
				NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, true);
				appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_state, stateListener);
			} else {
				// Turning off asks for confirmation first; only OK sends "off" and requests the
				// state again.
				MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(ThermalDesinfectionActivity.this);
				builder.setTitle(R.string.td_switchoff_title);
				builder.setMessage(R.string.td_switchoff_msg);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared before sending so that the dismiss which follows OK does not
						// re-check the switch.
						switchOffPending = false;
						helper.sendDhwThermalDesinfectState("off");
						NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, true);
						appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_state, stateListener);
					}
				});
				AlertDialog alert = builder.create();
				alert.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Dialog d = (Dialog) dialog;
						// Looks up the platform dialog's title, divider and message views by name
						// at runtime. Any view not found gives null, and that styling step is
						// skipped.
						TextView tv1 = (TextView) d.findViewById(android.content.res.Resources.getSystem().getIdentifier("alertTitle", "id", "android"));
						if (tv1 != null) {
							tv1.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							tv1.setTextColor(getResources().getColor(R.color.theme_color));
						}
						View line = d.findViewById(android.content.res.Resources.getSystem().getIdentifier("titleDivider", "id", "android"));
						if (line != null) {
							line.setBackgroundColor(getResources().getColor(R.color.theme_color));
						}
						TextView tv = (TextView) d.findViewById(android.content.res.Resources.getSystem().getIdentifier("message", "id", "android"));
						if (tv != null) {
							tv.setMovementMethod(LinkMovementMethod.getInstance());
							tv.setLinksClickable(true);
							tv.setAutoLinkMask(Linkify.ALL);
						}
					}
				});
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (switchOffPending) {
							// Re-checking calls this listener with true, which sends "on" and
							// requests the state.
							switchCompat.setChecked(true);
						}
					}
				});
				// Set before show, so every way of closing the dialog except OK restores the
				// switch.
				switchOffPending = true;
				alert.show();
			}
		}
	};

	/**
	 * The OnClick listener used for the day and time preferences.
	 */
	Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference == dayPreference) {
				WeekdayDialog dialog = new WeekdayDialog(ThermalDesinfectionActivity.this, getString(R.string.settings_td_day_title), weekdaySelectedListener);
				// The picker starts at the stored weekday's day number.
				dialog.setDay(appState.getThermalDesinfectDay().getDayNumber());
				dialog.show();
				return true;
			} else if (preference == timePreference) {
				TimePickerFragment dialog = new TimePickerFragment();
				dialog.setListener(timeSelectedListener);
				dialog.setTitleResId(R.string.settings_td_time_title);
				// The stored time is minutes since midnight: for example 90 opens the picker at 1
				// hour (90/60) and 30 minutes (90%60).
				dialog.setHourOfDay(appState.getThermalDesinfectTime() / 60);
				dialog.setMinute(appState.getThermalDesinfectTime() % 60);
				// Minutes move in 5-minute steps. Clock mode 1 is chosen when the default time
				// format is 24-hour, and 2 otherwise.
				dialog.setMinuteInterval(5);

				if (DefaultValues.getDefaultTime().isFormat24Hour()) {
					dialog.setClockMode(1);
				} else {
					dialog.setClockMode(2);
				}

				dialog.setPositiveButtonTextResId(R.string.stringSave);
				dialog.show(getSupportFragmentManager(), "TimeDialog");
				return true;
			}
			return false;
		}
	};

	/**
	 * Sends the selected weekday and refreshes the day summary.
	 */
	WeekdayDialog.OnWeekdaySetListener weekdaySelectedListener = new WeekdayDialog.OnWeekdaySetListener() {
		@Override
		public void onWeekdaySet(int weekday) {
			NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, true);
			dayPreference.setEnabled(false);
			// The picker's day number is turned into its abbreviation before sending. The row
			// stays disabled until the refresh reply re-enables it.
			tdSettings.sendDhwThermalDesinfectWeekday(Weekday.fromDayNumber(weekday).getAbbreviation());
			appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_weekday, new RrcGatewayManager.ResponseListener() {
				@Override
				public void onResponse(int whoans) {
					updateDaySummary();
					dayPreference.setEnabled(true);
					NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, false);
				}
			});
		}
	};

	TimePickerFragment.OnTimeDialogDismissedListener timeSelectedListener = new TimePickerFragment.OnTimeDialogDismissedListener() {
		@Override
		public void onTimeCancelled(String tag) {
		}

		@Override
		public void onTimeSet(String tag, int hourOfDay, int minute) {
			NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, true);
			timePreference.setEnabled(false);
			// Converted back to minutes since midnight: 1:30 becomes 1*60+30 = 90.
			tdSettings.sendDhwThermalDesinfectTime(hourOfDay * 60 + minute);
				appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_time, new RrcGatewayManager.ResponseListener() {
					@Override
					public void onResponse(int whoans) {
						updateTimeSummary();
						timePreference.setEnabled(true);
						NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, false);
					}
				});
		}
	};

	/**
	 * Method for updating the day preference's summary.
	 */
	private void updateDaySummary() {
		// The label comes from the stored weekday's string resource, so it follows the device
		// language.
		String s = getResources().getString(appState.getThermalDesinfectDay().getLabelRes());
		dayPreference.setSummary(s);
	}

	/**
	 * Method for updating the time preference's summary.
	 */
	private void updateTimeSummary() {
		// Splits the stored minutes into hour and minute and formats them with the app's default
		// time style.
		timePreference.setSummary(DefaultValues.getDefaultTime().formatTime(appState.getThermalDesinfectTime() / 60, appState.getThermalDesinfectTime() % 60));
	}

	@Override
	protected void onSessionReady() {
		super.onSessionReady();
		// Progress starts as soon as the session is ready; the state, time or off replies clear
		// it.
		NefitActivity.setActivityProgress(ThermalDesinfectionActivity.this, true);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before inflatePreferences so the inflated preferences use the
		// "holiday_mode_prefs" name.
		getPreferenceManager().setSharedPreferencesName("holiday_mode_prefs");
		inflatePreferences(R.xml.thermal_desinfection);
		dayPreference = findPreference("day");
		timePreference = findPreference("time");
		settingsCategory = (PreferenceCategory) findPreference("Settings");
		dayPreference.setOnPreferenceClickListener(preferenceClickListener);
		timePreference.setOnPreferenceClickListener(preferenceClickListener);
		tdSettings = new RrcCommandSender(this);
		// Hidden until a state reply reports "on".
		getPreferenceScreen().removePreference(settingsCategory);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.switch_menu, menu);

		MenuItem item = menu.findItem(R.id.action_switch);
		RelativeLayout actionView = null;
		if (item != null) {
			actionView = (RelativeLayout) item.getActionView();
		}
		if (actionView != null) {
			switchCompat = (SwitchCompat) actionView.getChildAt(0);
		}
		if (switchCompat != null) {
			// Disabled until the state reply enables it, so the user cannot toggle before the
			// state is known.
			switchCompat.setEnabled(false);
			switchCompat.setOnCheckedChangeListener(switchChangeListener);
		}

		// Requested after the switch is looked up, so the reply can set its checked and enabled
		// state. A state request is made each time the menu is built.
		appState.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_state, stateListener);
		return true;
	}
}
