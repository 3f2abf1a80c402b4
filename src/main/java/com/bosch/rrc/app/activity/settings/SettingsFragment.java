/*
 * Shows the thermostat settings as a preference list and keeps each entry in step with values read
 * from and written to the device through dataManager and dataHelper. onCreate inflates the
 * entries, wires one shared click listener and one shared change listener, removes unsupported
 * entries and disables the rest. startRefreshing then requests each parameter, and xmppListener
 * re-enables and fills in each entry as its response arrives. updateSwitchStates recomputes
 * enabled state and summaries from firmware and boiler checks after every response and on resume,
 * while onPause disables everything and detaches the response listener. Logout disconnects in a
 * background task and returns to Login.
 */
package com.bosch.rrc.app.activity.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.bosch.rrc.app.config.prefs.FcmPrefs;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitSwitchPreference;
import com.bosch.rrc.app.activity.PreferenceListFragment;
import com.bosch.rrc.app.common.RrcGatewayManager.ResponseListener;
import com.bosch.rrc.app.common.RrcGatewayManager.ResultCallback;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.fcm.FcmAlarmRegistrar;
import com.bosch.rrc.app.fcm.FcmRegistrationStore;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.TempertureUnitActivity;
import com.bosch.rrc.app.main.TemperatureDialog;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.tt.bosch.control.R;

public class SettingsFragment extends PreferenceListFragment {

	protected static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * thermostatCategory is where step size and temperature unit are added or removed at runtime;
	 * hotWaterCategory loses the hot water switch on newer firmware.
	 */
	private PreferenceCategory thermostatCategory;
	private PreferenceCategory hotWaterCategory;
	private ListPreference stepSizePreference;
	private ListPreference distancePreference;
	private NefitSwitchPreference preHeatingPreference;
	private NefitSwitchPreference hotWaterPreference;
	private NefitSwitchPreference showerTimerPreference;
	private NefitSwitchPreference thermalDisinfectionPreference;
	/**
	 * True while the switch-off confirmation dialog is open and not yet confirmed; the dialog's
	 * dismiss listener re-checks the switch if it is still true, which undoes the toggle on cancel
	 * or back.
	 */
	private boolean thermalDisinfectionPending;
	private NefitSwitchPreference weatherDependentPreference;
	private NefitSwitchPreference lockInterfacePreference;
	private NefitSwitchPreference selfLearningPreference;
	private Preference calibrationPreference;
	private Preference temperatureUnitPreference;
	private Preference homeEntranceDetectionPreference;
	/**
	 * Starts true and is only recomputed in updateFeatureSupport once firmware is known;
	 * updateSwitchStates and updateWeatherDependent read it to disable the weather-dependent
	 * switch.
	 */
	private boolean weatherDependentAllowed = true;
	/**
	 * Shown during logout while the device is unregistered from the alarm server; the unregister
	 * callbacks start logout only if it is still showing, so a cancel and a late callback do not
	 * both log out.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Holds the id from the most recent watchParameter call; -1 matches no app resource id, since
	 * those are positive. When the response with this id arrives, the refresh indicator is turned
	 * off.
	 */
	private int pendingXmppParameter = -1;

	/**
	 * The key check matches the string passed to showWithValue in the click listener, so any other
	 * key is ignored.
	 */
	private TemperatureDialog.OnTemperatureChangedListener calibrationListener = new TemperatureDialog.OnTemperatureChangedListener() {
		@Override
		public void onTemperatureChanged(String key, String newValue) {
			if ("tempCalibDialog".equals(key)) {
				try {
					// Unparseable input is printed and dropped, leaving the stored calibration and
					// its summary unchanged.
					float newTempCalib = Float.parseFloat(newValue);
					dataManager.setTemperatureCalibration(newTempCalib);
					// Sends the value read back from dataManager rather than the raw text, so the
					// device and the summary both use the stored value.
					dataHelper.sendTempCalibration(dataManager.getTemperatureCalibration());
					updateCalibrationSummary();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Taps are matched against the stored fields by identity, and the holiday and logout entries,
	 * which have no field, by key. Branches that open a detail activity or dialog mostly return
	 * true to mark the click handled; the final return false lets the preference screen continue
	 * its own click handling.
	 */
	private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference == calibrationPreference) {
				TemperatureDialog dialog = new TemperatureDialog(getActivity());
				dialog.setListener(calibrationListener);
				dialog.setTitleResId(R.string.settingsTableCalibration);
				dialog.setCurrentValue(dataManager.getTemperatureCalibrationDisplay());
				// Celsius allows -2.0 to 2.0 in 0.1 steps, 41 values; Fahrenheit allows -3.6 to
				// 3.6 in 0.2 steps, 37 values. The Fahrenheit bound follows from a 2-degree
				// Celsius difference being 2 × 1.8 = 3.6 Fahrenheit degrees.
				if (DefaultValues.getDefaultTemperature().getUnit()
						.equals(Temperature.Unit.CELSIUS)) {
					dialog.setRange(-2.0f, 2.0f);
				} else {
					dialog.setRange(-3.6f, 3.6f);
				}
				dialog.setStep(
						DefaultValues.getDefaultTemperature().getUnit()
								.equals(Temperature.Unit.CELSIUS) ? 0.1f : 0.2f);
				dialog.setPickerIndicator(DefaultValues
						.getDefaultTemperature().getUnitSymbol());
				dialog.setHintResId(R.string.calibrationInformationLabel);
				dialog.setPositiveButtonText(R.string.stringSave);
				dialog.setNegativeButtonText(android.R.string.cancel);
				// The key passed here comes back as the first argument to calibrationListener,
				// which acts only on this exact string.
				dialog.showWithValue("tempCalibDialog");
				return true;
			} else if (preference == lockInterfacePreference) {
				Intent intent = new Intent(getActivity(), ChildLockActivity.class);
				startActivity(intent);
				return true;
			} else if (preference == selfLearningPreference) {
				// The detail screen gets the switch's current state under "value"; pre-heating and
				// thermal disinfection pass their state the same way.
				Intent intent = new Intent(getActivity(), SelfLearningActivity.class);
				intent.putExtra("value",
						selfLearningPreference.isChecked());
				startActivity(intent);
				return true;
			} else if (preference == temperatureUnitPreference) {
				Intent intent = new Intent(getActivity(), TempertureUnitActivity.class);
				startActivity(intent);
			} else if(preference == homeEntranceDetectionPreference){
				Intent intent = new Intent(getActivity(), HomeEntranceDetectionActivity.class);
				startActivity(intent);
				return true;
			}
			else if (preference == preHeatingPreference) {
				Intent intent = new Intent(getActivity(),
						PreHeatingActivity.class);
				intent.putExtra("value",
						preHeatingPreference.isChecked());
				startActivity(intent);
				return true;
			} else if (preference == hotWaterPreference) {
				Intent intent = new Intent(getActivity(),
						HotWaterActivity.class);
				startActivity(intent);
				return true;
			} else if (preference == showerTimerPreference) {
				Intent intent = new Intent(getActivity(),
						ShowerTimerActivity.class);
				startActivity(intent);
				return true;
			} else if (preference == thermalDisinfectionPreference) {
				Intent intent = new Intent(getActivity(),
						ThermalDesinfectionActivity.class);
				intent.putExtra("value",
						thermalDisinfectionPreference.isChecked());
				startActivity(intent);
				return true;
			} else if (preference == weatherDependentPreference) {
				Intent intent = new Intent(getActivity(),
						WeatherDependentActivity.class);
				startActivity(intent);
				return true;
			} else if (preference.getKey().equals(
					getString(R.string.mainSettings_pref_holidayAsSunday))) {
				Intent holidayAsSunday = new Intent(getActivity(),
						HolidayActivity.class);
				startActivity(holidayAsSunday);
				return true;
			} else if (preference.getKey().equals(
					getString(R.string.mainSettings_pref_logout))) {
				MultiChoiceDialogBuilder alertBuilder = new MultiChoiceDialogBuilder(
						getActivity());

				// Demo mode only changes the dialog's title, message and button label; the
				// positive action below checks demo mode again on its own.
				final boolean isPlazaMode = dataManager.isDemoMode();

				int positiveLabelResID = R.string.logout_close;

				if (isPlazaMode) {
					alertBuilder.setTitle(R.string.logout_close);
					alertBuilder.setMessage(R.string.logout_demo);
					positiveLabelResID = R.string.logout_close;
				} else {
					alertBuilder.setTitle(R.string.settings_logoff_dialog_Title);
					alertBuilder.setMessage(R.string.settings_logoff_dialog_msg_strng);
					positiveLabelResID = R.string.settings_logoff_dialog_logoff_strng;
				}
				alertBuilder.setNegativeButton(android.R.string.cancel, null);
				alertBuilder.setPositiveButton(positiveLabelResID,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// When the location setting is on, the current profile is replaced
								// by one built from two empty strings before logging out.
								if (SettingsDefaults.isLocationEnabled())
									ProfileManager.getInstance(getActivity())
									.setCurrentProfile(
											new Profile("", ""));

								Login.setDemoDisabled(
										getActivity(), false);

								// Unregistering from the alarm server is attempted only for a
								// connected, non-demo session with push enabled; otherwise logout
								// starts at once.
								if (!dataManager.isDemoMode() && FcmPrefs.isPushEnabled()
										&& dataManager.isXmppConnected()) {
									progressDialog = UiHelper
											.createProgressDialog(getActivity());
									progressDialog
									.setMessage(getString(R.string.one_moment_please));
									progressDialog
									.setCancelable(true);
									progressDialog
									.setCanceledOnTouchOutside(false);
									// Cancelling the progress dialog, for example with the back
									// key, stops waiting for the unregister result and logs out
									// immediately.
									progressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											new LogoutTask()
											.execute();
										}
									});
									progressDialog.show();

									String currentRegistrationId = FcmRegistrationStore
											.getRegistrationId(getContext());
									// An empty stored registration id means there is nothing to
									// unregister, so the dialog is closed and logout runs without
									// a server call.
									if (!currentRegistrationId
											.equals("")) {
										Logger.info(
												TAG,
												"Unregistering device from alarm server");

										FcmAlarmRegistrar
										.unregisterDeviceGroup(
												dataManager,
												currentRegistrationId,
												new ResultCallback() {
													// Success and failure both lead to logout, so a
													// failed unregister never keeps the user logged in.
													// If the dialog was cancelled, logout has already started.
													@Override
													public void onSuccess() {
														if (progressDialog != null
																&& progressDialog
																.isShowing()) {
															progressDialog
															.dismiss();
															new LogoutTask()
															.execute();
														}
													}

													@Override
													public void onFailure() {

														if (progressDialog != null
																&& progressDialog
																.isShowing()) {
															progressDialog
															.dismiss();
															new LogoutTask()
															.execute();
														}
													}
												});
									} else {

										if (progressDialog != null
												&& progressDialog
												.isShowing())
											progressDialog
											.dismiss();
										new LogoutTask().execute();
									}

								} else {
									new LogoutTask().execute();
								}
							}
						});
				alertBuilder.show();
			}
			return false;
		}
	};

	/**
	 * Disconnects off the UI thread, then reopens Login on the UI thread. The result is always
	 * true and is not read by onPostExecute.
	 */
	private class LogoutTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... arg0) {
			// Locking dataManager makes the connected check and the disconnect a single step with
			// respect to any other code that also locks it.
			synchronized (dataManager) {
				if (dataManager.isXmppConnected())
					dataManager.disconnectXmppManager();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// CLEAR_TOP removes activities above an existing Login instance, and autoconnect is
			// passed as false; finishing the host activity then closes this settings screen.
			Intent intent = new Intent(getActivity(), Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("autoconnect", false);
			startActivity(intent);
			getActivity().finish();
		}
	}

	/**
	 * Called once per parameter response. Each case re-enables its entry and copies the new value
	 * from dataManager into it, and list values are also written to the shared preferences. After
	 * the switch the editor is committed even when no case matched, and updateSwitchStates
	 * reapplies firmware and boiler limits, which can disable an entry just enabled here.
	 */
	private ResponseListener xmppListener = new ResponseListener() {
		@Override
		public void onResponse(int parameterId) {
			// Returns before any preference is touched when getActivity() yields null.
			if (getActivity() == null)
				return;

			SharedPreferences.Editor preferencesEditor = getPreferenceManager()
					.getSharedPreferences().edit();
			switch (parameterId) {
			case R.string.xmpp_settings_temp_calibration_get:
				updateCalibrationSummary();
				calibrationPreference.setEnabled(true);
				break;
			case R.string.xmpp_temperature_step:
				String stepsize = String.valueOf(dataManager
						.getTemperatureStep());
				updateStepSizeSummary(stepsize);
				preferencesEditor.putString("stepsize", stepsize);
				stepSizePreference.setEnabled(true);
				stepSizePreference.setValue(stepsize);
				break;
			case R.string.xmpp_pir_sensitivity:
				String distance = String.valueOf(dataManager
						.getPirSensitivity());
				// A reported "medium" is replaced by the high string before the lookup, so
				// updateDistanceSummary shows the entry whose raw value equals that string; with
				// no match the summary stays at the dots placeholder.
				if (distance.equals("medium")) {
					distance = getString(R.string.high);
				}
				updateDistanceSummary(distance);
				preferencesEditor.putString("distance", distance);
				distancePreference.setEnabled(true);
				distancePreference.setValue(distance);
				break;
			case R.string.xmpp_weather_dependent:
				updateWeatherDependent();
				break;

			case R.string.xmpp_pre_heating:
				preHeatingPreference.setEnabled(true);
				updatePreHeatingSwitch();
				break;

			case R.string.xmpp_shower_timer:
				String showerTimerState = dataManager
						.getShowerTimer();
				showerTimerPreference
				.setChecked(UiHelper.parseOnOff(showerTimerState));
				break;

			case R.string.xmpp_shower_timer_duration:
				updateShowerTimerSummary();
				break;

			// When isHedEnabled is true, self-learning is forced off by sending auto mode through
			// applySelfLearningMode(false); otherwise the switch mirrors the stored self-learning
			// flag.
			case R.string.xmpp_operation_mode:
				boolean hedActive = dataManager
						.getUiStatus().isHedEnabled();
				boolean storedSelfLearningMode = dataManager
						.getUiStatus().isSelfLearning();
				if (hedActive) {
					applySelfLearningMode(false);
				} else {
					selfLearningPreference.setEnabled(true);
					selfLearningPreference.setChecked(storedSelfLearningMode);
				}
				break;
			case R.string.xmpp_lock_user_interface:
				lockInterfacePreference.setEnabled(true);
				lockInterfacePreference
				.setChecked(dataManager
						.isLockUserInterface());
				break;
			case R.string.xmpp_dhw_operation_mode:
				updateHotWaterSwitch();
				break;
			// The switch counts as on for both "on" and "notSet"; any other state, such as "off",
			// leaves it unchecked. updateSwitchStates may disable it again straight after.
			case R.string.xmpp_dhw_thermaldesinfect_state:
				thermalDisinfectionPreference.setEnabled(dataManager.isHotWaterSystem34());
				thermalDisinfectionPreference
				.setChecked(dataManager.getThermalDesinfectState()
						.equals("on")
						|| dataManager.getThermalDesinfectState()
						.equals("notSet"));
				break;
			// When supported, the timer state and duration are requested with requestPutWith
			// directly, not watchParameter, so they do not change which response ends the refresh.
			case R.string.xmpp_shower_timer_supported:
				if (dataManager.isShowerTimerSupported()) {
					dataManager.requestPutWith(
							R.string.xmpp_shower_timer,
							xmppListener);
					dataManager.requestPutWith(
							R.string.xmpp_shower_timer_duration,
							xmppListener);
				} else {
					showerTimerPreference.setEnabled(false);
					showerTimerPreference.setChecked(false);
				}
				break;
			}
			preferencesEditor.commit();

			// Only the response to the last watched parameter clears the refresh indicator; it
			// does not wait for responses to the earlier ones.
			if (pendingXmppParameter == parameterId) {
				setRefreshing(false);
			}
			updateSwitchStates();
		}
	};

	/**
	 * Sends user edits to the device and updates dataManager. Every branch returns true, so the
	 * new value is always accepted; switches whose feature needs more input open a detail activity
	 * after the change. The early returns skip sending when the chosen value already matches the
	 * device.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference == stepSizePreference) {
				String newStepSize = (String) newValue;
				// The comparison is on exact float values: choosing "0.5" while dataManager
				// already holds 0.5f sends nothing.
				if (dataManager.getTemperatureStep() == Float
						.parseFloat(newStepSize)) {
					return true;
				}
				dataHelper.sendTemperatureStep(newStepSize);
				updateStepSizeSummary(newStepSize);
			} else if (preference == distancePreference) {
				String newDistance = (String) newValue;
				if (dataManager.getPirSensitivity()
						.equals(newDistance)) {
					return true;
				}
				dataHelper.sendPirSensitivity(newDistance);
				// The list stays disabled until the re-read requested next returns, which
				// re-enables it and sets the summary from the device's value.
				distancePreference.setEnabled(false);
				dataManager.requestPutWith(R.string.xmpp_pir_sensitivity,
						xmppListener);
			} else if (preference == preHeatingPreference) {
				Boolean preHeatingStatus = (Boolean) newValue;

				dataHelper.sendPreHeating(preHeatingStatus);
				preHeatingPreference.setChecked(preHeatingStatus);
				dataManager.setPreheating(
						UiHelper.toOnOff(preHeatingStatus));

				if (preHeatingStatus) {
					Intent intent = new Intent(getActivity(),
							PreHeatingActivity.class);
					intent.putExtra("value",
							preHeatingPreference.isChecked());
					startActivity(intent);
				}
			} else if (preference == hotWaterPreference) {
				Boolean hotWaterStatus = (Boolean) newValue;
				// The raw active string here is the same one updateHotWaterSwitch compares with,
				// so the switch reads back the state that was sent.
				String hotWaterStateString = getString(R.string.hotwater_inactive_raw);
				if (hotWaterStatus) {
					hotWaterStateString = getString(R.string.hotwater_active_raw);
				}
				dataManager.setHotWaterMode(hotWaterStateString);
				dataHelper.sendDhwOperationMode(hotWaterStateString);

				if (hotWaterStatus) {
					Intent intent = new Intent(getActivity(),
							HotWaterActivity.class);
					startActivity(intent);
				}
			} else if (preference == showerTimerPreference) {
				Boolean showerTimerStatus = (Boolean) newValue;
				dataManager.setShowerTimer(showerTimerStatus);
				dataHelper.sendShowerTimer(showerTimerStatus);
				updateShowerTimerSummary();

				if (showerTimerStatus) {
					Intent intent = new Intent(getActivity(),
							ShowerTimerActivity.class);
					startActivity(intent);
				}
			} else if (preference == thermalDisinfectionPreference) {
				// Turning on sends "on" at once and opens the detail screen. Turning off asks
				// first: only the OK button sends "off", and any other close lets the dismiss
				// listener restore the check.
				Boolean thermalDesinfectionState = (Boolean) newValue;
				if (thermalDesinfectionState) {

					Intent intent = new Intent(getActivity(),
							ThermalDesinfectionActivity.class);
					intent.putExtra("value",
							thermalDesinfectionState);
					startActivity(intent);
					dataManager
					.setThermalDesinfectState("on");
					dataHelper.sendDhwThermalDesinfectState("on");

				} else {

					AlertDialog.Builder thermalDesinfectionSwitchOff = new MultiChoiceDialogBuilder(
							getActivity());
					thermalDesinfectionSwitchOff
					.setTitle(R.string.td_switchoff_title);
					thermalDesinfectionSwitchOff
					.setMessage(R.string.td_switchoff_msg);
					thermalDesinfectionSwitchOff.setNegativeButton(
							android.R.string.cancel, null);
					thermalDesinfectionSwitchOff.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									thermalDisinfectionPending = false;
									dataManager
									.setThermalDesinfectState("off");
									dataHelper.sendDhwThermalDesinfectState("off");
								}
							});

					AlertDialog thermalDesinfectionSwitchOffDialog = thermalDesinfectionSwitchOff
							.create();

					thermalDesinfectionSwitchOffDialog
					.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface dialog) {

							// Restyles the dialog's title, divider and message by looking up the
							// platform's own view ids by name; a lookup can find no view, hence
							// the null checks. The message gets clickable links so any link-like
							// text in it can be opened.
							Dialog mDialog = (Dialog) dialog;

							// code to access theme color of dialog
							TextView tv = (TextView) mDialog
									.findViewById(Resources
											.getSystem()
											.getIdentifier(
													"alertTitle",
													"id",
													"android"));
							if (tv != null) {
								tv.setTypeface(Typeface.create(
										"sans-serif", 0));
								tv.setTextColor(getResources().getColor(
										R.color.theme_color));
							}

							View v = (View) mDialog
									.findViewById(Resources
											.getSystem()
											.getIdentifier(
													"titleDivider",
													"id",
													"android"));
							if (v != null) {
								v.setBackgroundColor(getResources()
										.getColor(
												R.color.theme_color));
							}

							TextView tvMessage = (TextView) mDialog
									.findViewById(Resources
											.getSystem()
											.getIdentifier(
													"message",
													"id",
													"android"));
							if (tvMessage != null) {
								tvMessage
								.setMovementMethod(LinkMovementMethod
										.getInstance());
								tvMessage
								.setLinksClickable(true);
								tvMessage
								.setAutoLinkMask(Linkify.ALL);
							}
						}
					});

					// Runs after every close, including OK, cancel, back and outside touch.
					// Because the OK handler clears the pending flag before the dialog is
					// dismissed, only an unconfirmed close re-checks the switch.
					thermalDesinfectionSwitchOffDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (thermalDisinfectionPending) {
								thermalDisinfectionPreference
								.setChecked(true);
							}
						}
					});
					// Set before show so the flag is true for the whole time the dialog is open.
					thermalDisinfectionPending = true;
					thermalDesinfectionSwitchOffDialog.show();
				}
			} else if (preference == weatherDependentPreference) {
				Boolean weatherDependentStatus = (Boolean) newValue;
				// Turning on only opens the detail screen with its information popup and sends
				// nothing here; turning off sends the room-control mode directly.
				if (weatherDependentStatus) {
					Intent weatherDependentIntent = new Intent(getActivity(),
							WeatherDependentActivity.class);
					weatherDependentIntent.putExtra(
							"informationPopup", true);
					startActivity(weatherDependentIntent);
				} else {
					dataManager
					.setWeatherDependent(getString(R.string.control_room));
					dataHelper.sendWeatherDependent(getString(R.string.control_room));
				}
			} else if (preference == selfLearningPreference) {
				applySelfLearningMode((Boolean) newValue);
			} else if (preference == lockInterfacePreference) {
				dataHelper.sendLockUserInterface((Boolean) newValue);
				dataManager.setLockUserInterface((Boolean) newValue);
				// The child lock value is sent before the detail screen opens, and only switching
				// it on opens that screen.
				if ((Boolean) newValue) {
					Intent intent = new Intent(getActivity(), ChildLockActivity.class);
					startActivity(intent);
				}
			}
			return true;
		}
	};

	/**
	 * Finds newValue among the raw entry values and shows the display entry at the same index;
	 * with no match the dots placeholder stays, and with duplicates the last match wins. The casts
	 * need both arrays to be String[], as they are after updateFeatureSupport sets them from
	 * string-array resources.
	 */
	private void updateDistanceSummary(String newValue) {
		String[] entryValues = (String[]) distancePreference
				.getEntryValues();
		String[] entries = (String[]) distancePreference.getEntries();

		String summary = getString(R.string.dots);
		for (int i = 0; i < entryValues.length; i++) {
			if (newValue.equals(entryValues[i])) {
				summary = entries[i];
			}
		}
		distancePreference.setSummary(summary);
	}

	/**
	 * Formats the step with UiHelper's decimal format and appends the unit symbol, so "0.5" gives
	 * the formatted 0.5 followed by the default temperature's symbol. It also stores the parsed
	 * step in dataManager, so both the response path and the change path update it.
	 */
	private void updateStepSizeSummary(String stepSize) {
		try {
			float stepSizeFloat = Float.valueOf(stepSize);
			String formattedFloat = UiHelper
					.createDecimalFormat(getActivity())
					.format(stepSizeFloat);
			stepSizePreference.setSummary(formattedFloat + DefaultValues
					.getDefaultTemperature().getUnitSymbol());
			dataManager.setTemperatureStep(
					stepSizeFloat);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the display form of the calibration with one decimal and the unit, using the default
	 * temperature's formatWithUnit.
	 */
	private void updateCalibrationSummary() {
		calibrationPreference
		.setSummary(DefaultValues.getDefaultTemperature()
				.formatWithUnit(
						dataManager.getTemperatureCalibrationDisplay(),
						1));
	}

	private void updateHotWaterSwitch() {
		String hotWaterState = dataManager.getHotWaterMode();
		// An empty mode means no value has arrived yet; the switch is then left as it is, disabled
		// if disableAllPreferences ran.
		if (!hotWaterState.equals("")) {
			hotWaterPreference.setEnabled(true);
			hotWaterPreference.setChecked(hotWaterState.equals(getString(R.string.hotwater_active_raw)));
		}
	}

	/**
	 * Also stores the parsed flag under "aanwarmvervroeging" in the settings file.
	 * updateSwitchStates runs even when the value is empty and may override both the enabled and
	 * the checked state set here.
	 */
	private void updatePreHeatingSwitch() {
		String preHeatingValue = dataManager.getPreheating();
		if (!preHeatingValue.equals("")) {
			boolean preHeatingStatus = UiHelper.parseOnOff(preHeatingValue);
			SharedPreferences.Editor preferencesEditor = getPreferenceManager()
					.getSharedPreferences().edit();
			preferencesEditor.putBoolean("aanwarmvervroeging",
					preHeatingStatus);
			preferencesEditor.commit();
			preHeatingPreference.setEnabled(true);
			preHeatingPreference.setChecked(preHeatingStatus);
		}
		updateSwitchStates();
	}

	/**
	 * In each block the checks run in order and the first failing one sets the summary, so a
	 * boiler mismatch is reported before old firmware. It reads only dataManager state and
	 * weatherDependentAllowed, so it can run after every response and on resume. A block whose
	 * branches do not set an entry leaves it as earlier code set it.
	 */
	private void updateSwitchStates() {

		// --- Shower Timer ---

		if (!dataManager.getBoilerRecognizer().isNotOnOffMode()) {
			showerTimerPreference.setEnabled(false);
			showerTimerPreference
			.setSummary(R.string.showerTimerNotSupportedBySystem);
		} else if (!dataManager.getFirmware().isAtLeast21101Alt()) {
			showerTimerPreference.setEnabled(false);
			showerTimerPreference.setSummary(R.string.firmware_not_up_to_date);
		} else if (!dataManager.isShowerTimerSupported()) {
			showerTimerPreference.setEnabled(false);
			showerTimerPreference
			.setSummary(R.string.showerTimerNotSupportedBySystem);
		} else {
			showerTimerPreference.setEnabled(true);
			// This branch, where the shower timer is usable, also disables thermal disinfection;
			// the thermal checks below only ever disable it, never enable it.
			thermalDisinfectionPreference.setEnabled(false);
			thermalDisinfectionPreference
			.setSummary(R.string.thermal_desinfection_not_available_msg);
		}

		// --- Thermal Desinfection ---

		if (!dataManager.getBoilerRecognizer().isNotOnOffControl()) {
			thermalDisinfectionPreference.setEnabled(false);
			thermalDisinfectionPreference
			.setSummary(R.string.thermal_desinfection_not_available_msg);
		} else if (!dataManager.getFirmware().isAtLeast21101Second()) {
			thermalDisinfectionPreference.setEnabled(false);
			thermalDisinfectionPreference
			.setSummary(R.string.firmware_not_up_to_date);
		} else if (!dataManager.isHotWaterSystem34()) {
			thermalDisinfectionPreference.setEnabled(false);
			thermalDisinfectionPreference
			.setSummary(R.string.thermal_desinfection_not_available_msg);
		}

		// --- Self Learning ---

		if (!dataManager.getFirmware().isAtLeast20702()) {
			selfLearningPreference.setEnabled(false);
			selfLearningPreference.setSummary(R.string.firmware_not_up_to_date);
		} else {
			if (dataManager.getUiStatus().isHedEnabled()) {
				selfLearningPreference.setEnabled(false);
				selfLearningPreference
				.setSummary(R.string.selfLearningHedActiveMessage);
			} else {
				selfLearningPreference.setEnabled(true);
				selfLearningPreference.setSummary(null);
			}
		}

		// --- Child Lock ---

		if (!dataManager.getFirmware().isAtLeast20702Alt()) {
			lockInterfacePreference.setEnabled(false);
			lockInterfacePreference.setSummary(R.string.firmware_not_up_to_date);
		} else {
			lockInterfacePreference.setEnabled(true);
			lockInterfacePreference.setSummary(null);
		}

		// --- Home Entrance Detection ---

		if (!dataManager.getFirmware().isAtLeast21400()) {
			homeEntranceDetectionPreference.setEnabled(false);
			homeEntranceDetectionPreference
					.setSummary(R.string.firmware_not_up_to_date);
		} else if(!isSimReady()){
			homeEntranceDetectionPreference.setEnabled(false);
			homeEntranceDetectionPreference
					.setSummary(R.string.settings_hed_no_sim_message);
		} else {
			if (dataManager.getUiStatus().isSelfLearning()) {
				homeEntranceDetectionPreference.setEnabled(false);
				homeEntranceDetectionPreference
						.setSummary(R.string.hedSelfLearningDisabled);
			} else {
				homeEntranceDetectionPreference.setEnabled(true);
				homeEntranceDetectionPreference.setSummary(null);
			}
		}

		// --- Optimization ---
		if (dataManager.getFirmware().isAtLeast20702()
				&& dataManager.getUiStatus().isSelfLearning()) {
			// Self-learning blocks pre-heating only on firmware passing isAtLeast20702; otherwise
			// the switch mirrors dataManager's on/off value.
			preHeatingPreference.setEnabled(false);
			preHeatingPreference.setChecked(false);
			preHeatingPreference
			.setSummary(R.string.aanwarmvervroeging_blocked_self_learning_active_message);
		} else {
			preHeatingPreference.setEnabled(true);
			preHeatingPreference.setChecked(UiHelper
					.parseOnOff(dataManager.getPreheating()));
			preHeatingPreference.setSummary(null);
		}

		// --- Weather Dependent ---

		if (!dataManager.getBoilerRecognizer().isNotOpenthermOrOnOff()) {
			// The boiler check comes first, so an unsupported boiler shows its own warning even
			// when weatherDependentAllowed is also false.
			weatherDependentPreference.setEnabled(false);
			weatherDependentPreference.setChecked(false);
			weatherDependentPreference
			.setSummary(R.string.unsupportedWarningWDC);
		} else if (!weatherDependentAllowed) {
			weatherDependentPreference.setEnabled(false);
			weatherDependentPreference.setChecked(false);
			weatherDependentPreference
			.setSummary(getString(R.string.weatherDepNotAllowedMessage, getString(R.string.connect_adapter)));
		} else {
			weatherDependentPreference.setEnabled(true);
			weatherDependentPreference
			.setChecked(dataManager
					.getWeatherDependent().equals(
							getString(R.string.control_weather)));
			weatherDependentPreference.setSummary(null);
		}

		// --- Hot Water ---

		if (!dataManager.getBoilerRecognizer().isNotOnOffSupport()) {
			hotWaterPreference.setEnabled(false);
			hotWaterPreference.setChecked(false);
			hotWaterPreference
			.setSummary(R.string.unsupportedWarningFollowHeatingProgram);
		} else {
			hotWaterPreference.setEnabled(true);
		}
	}

	/**
	 * Activating picks the self-learning mode, sends "Basic" as the self-learning mode and opens
	 * the detail screen; deactivating picks auto mode. Either way the mode is sent and stored in
	 * dataManager and the UI status before updatePreHeatingSwitch, whose call to
	 * updateSwitchStates reads the UI status for the pre-heating and home entrance detection
	 * blocks.
	 */
	private void applySelfLearningMode(boolean activated) {
		String newMode = getString(R.string.hc1_operationMode_auto);
		if (activated) {
			newMode = getString(R.string.hc1_operationMode_selflearning);
			dataHelper.sendSelfLearningMode("Basic");

			Intent intent = new Intent(getActivity(),
					SelfLearningActivity.class);
			intent.putExtra("value",
					activated);
			startActivity(intent);
		}
		dataHelper.sendOperationMode(newMode);
		dataManager.setOperationMode(newMode);
		dataManager.getUiStatus().setControlMode(newMode);
		updatePreHeatingSwitch();
	}

	/**
	 * For example, an "on" state with a duration of 10 gives the summary "10 " plus the short
	 * minute string, while off clears it. An empty state means no value yet and changes nothing.
	 */
	private void updateShowerTimerSummary() {
		String showerTimerState = dataManager
				.getShowerTimer();
		if (!showerTimerState.equals("")) {
			boolean showerTimerStatus = UiHelper
					.parseOnOff(showerTimerState);

			if (showerTimerStatus) {
				showerTimerPreference.setSummary(dataManager
						.getShowerTimerDuration()
						+ " "
						+ getString(R.string.stringMinuteShort));
			} else {
				showerTimerPreference.setSummary(null);
			}
			showerTimerPreference.setChecked(showerTimerStatus);
			showerTimerPreference.setEnabled(true);
		}
	}

	/**
	 * Narrower than the weather-dependent block of updateSwitchStates: enablement follows only
	 * weatherDependentAllowed, and the switch is on when the mode equals the control_weather
	 * string.
	 */
	private void updateWeatherDependent() {
		weatherDependentPreference.setEnabled(weatherDependentAllowed);
		weatherDependentPreference
		.setChecked(dataManager
				.getWeatherDependent().equals(
						getString(R.string.control_weather)));
	}

	/**
	 * Does nothing until firmware is known, so weatherDependentAllowed keeps its previous value,
	 * true at first, and the distance arrays stay as inflated.
	 */
	private void updateFeatureSupport() {

		if (dataManager.getFirmware() != null) {
			if (dataManager.getFirmware().isAtLeast21101()
					&& dataManager.getFirmware().isAtLeast21604()) {
				// On firmware passing both checks the hot water switch is removed from its
				// category; the field keeps the removed object, which updateSwitchStates goes on
				// updating.
				hotWaterCategory.removePreference(hotWaterPreference);
			}

			// Firmware passing isAtLeast21101Third gets the distance arrays that include an off
			// choice.
			if (dataManager.getFirmware().isAtLeast21101Third()) {
				distancePreference.setEntries(getResources().getStringArray(
						R.array.settings_distance_inclu_off));
				distancePreference.setEntryValues(getResources().getStringArray(
						R.array.settings_distance_raw_inclu_off));
			} else {
				distancePreference.setEntries(getResources().getStringArray(
						R.array.settings_distance));
				distancePreference.setEntryValues(getResources().getStringArray(
						R.array.settings_distance_raw));
			}

			switch (dataManager.getBoilerRecognizer()
					.getBoilerType()) {
			// An IRT boiler allows weather control only when the appliance version is above 1.6,
			// so 1.7 passes and 1.6 fails; which version is read depends on isAtLeast21209.
			case IRT_BOILER:
				float versionMinor;
				if (dataManager.getFirmware().isAtLeast21209()) {
					versionMinor = dataManager.getApplianceVersion();
				} else {
					versionMinor = dataManager.getApplianceCmVersion();
				}
				weatherDependentAllowed = (versionMinor > 1.6f);
				break;
			case EMS_BOILER:
			case OPENTHERM_BOILER:
			case NEFIT_OPENTHERM_BOILER:
				weatherDependentAllowed = true;
				break;
			default:
				weatherDependentAllowed = false;
				break;
			}
			// The boiler check is applied last, so no boiler type allows weather control when
			// isNotOpenthermOrOnOff is false.
			weatherDependentAllowed = weatherDependentAllowed
					&& dataManager
					.getBoilerRecognizer().isNotOpenthermOrOnOff();
		}
	}

	/**
	 * Puts every entry into its waiting state, and the three value entries also show the dots
	 * placeholder. Each entry is enabled again by its own response in xmppListener or by
	 * updateSwitchStates.
	 */
	private void disableAllPreferences() {
		calibrationPreference.setEnabled(false);
		calibrationPreference.setSummary(R.string.dots);
		stepSizePreference.setEnabled(false);
		stepSizePreference.setSummary(R.string.dots);
		distancePreference.setEnabled(false);
		distancePreference.setSummary(R.string.dots);
		weatherDependentPreference.setEnabled(false);
		selfLearningPreference.setEnabled(false);
		preHeatingPreference.setEnabled(false);
		homeEntranceDetectionPreference.setEnabled(false);
		hotWaterPreference.setEnabled(false);
		showerTimerPreference.setEnabled(false);
		thermalDisinfectionPreference.setEnabled(false);
		lockInterfacePreference.setEnabled(false);
	}

	/**
	 * A SIM counts as present when it is ready or only locked by PIN or PUK; absent, unknown and
	 * all other states return false.
	 */
	private boolean isSimReady() {
		TelephonyManager manager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
		int SimState = manager.getSimState();
		return (SimState == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
				SimState == TelephonyManager.SIM_STATE_PUK_REQUIRED ||
				SimState == TelephonyManager.SIM_STATE_READY);
	}

	/**
	 * Runs once from onCreate. The holiday, thermal disinfection and home entrance detection
	 * entries are removed according to the build defaults, and a category left empty is hidden.
	 * Step size is kept only when enabled and the unit is Celsius; the temperature unit entry
	 * needs its default flag and firmware passing isAtLeast21400Alt.
	 */
	private void removeUnsupportedPreferences() {

		if (!FcmPrefs.isHolidayAsSundayEnabled()) {
			PreferenceCategory category = (PreferenceCategory) findPreference2(getString(R.string.mainSettings_prefcat_heating));
			category.removePreference(findPreference2(getString(R.string.mainSettings_pref_holidayAsSunday)));
			UiHelper.hideIfEmpty(category);
		}
		if (!SettingsDefaults.isThermalDisinfectionEnabled()) {
			PreferenceCategory category = (PreferenceCategory) findPreference2(getString(R.string.mainSettings_prefcat_hotWater));
			category.removePreference(thermalDisinfectionPreference);
			UiHelper.hideIfEmpty(category);
		}
		if (!SettingsDefaults.isHedEnabled()) {
			PreferenceCategory category = (PreferenceCategory) findPreference2(getString(R.string.mainSettings_prefcat_heating));
			category.removePreference(homeEntranceDetectionPreference);
			UiHelper.hideIfEmpty(category);
		}

		if (SettingsDefaults.isStepSizeEnabled()
				&& DefaultValues.getDefaultTemperature().getUnit()
				.equals(Temperature.Unit.CELSIUS)) {
			thermostatCategory.addPreference(stepSizePreference);
		} else {
			thermostatCategory.removePreference(stepSizePreference);
		}

		if (SettingsDefaults.isTemperatureUnitEnabled() && dataManager.getFirmware().isAtLeast21400Alt()) {
			thermostatCategory.addPreference(temperatureUnitPreference);
		} else {
			thermostatCategory.removePreference(temperatureUnitPreference);
		}
	}

	/**
	 * Records the parameter as the one whose response ends the refresh, then requests it; each
	 * call replaces the recorded id.
	 */
	private void watchParameter(int parameter, ResponseListener responseListener) {
		pendingXmppParameter = parameter;
		dataManager.requestPutWith(parameter, responseListener);
	}

	/**
	 * Same as onPause: blanks the settings and stops receiving responses until the next refresh.
	 */
	public void reload() {
		disableAllPreferences();
		dataManager
		.removeResponseListener(xmppListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		disableAllPreferences();
		dataManager
		.removeResponseListener(xmppListener);
	}

	@Override
	public void onResume() {
		// Reapplies the limits from current dataManager state after onPause disabled every entry.
		// Calibration, step size and distance stay disabled until their responses arrive after a
		// refresh.
		super.onResume();
		updateSwitchStates();
	}

	@Override
	public void startRefreshing() {
		super.startRefreshing();

		// Runs before any request so weatherDependentAllowed and the distance arrays are set
		// before responses are handled.
		updateFeatureSupport();

		setRefreshing(true);

		temperatureUnitPreference.setSummary(getText(DefaultValues
				.getDefaultTemperature().getUnit()
				.equals(Temperature.Unit.CELSIUS) ? R.string.temperatureUnitCelsius
						: R.string.temperatureUnitFahrenheit));

		// The requests go out in a fixed order and the last one issued decides when the indicator
		// stops: the thermal disinfection state when its conditions hold, else shower-timer
		// support, and so on back to pre-heating when no optional request applies.
		watchParameter(R.string.xmpp_settings_temp_calibration_get,
				xmppListener);
		watchParameter(R.string.xmpp_temperature_step, xmppListener);
		watchParameter(R.string.xmpp_pir_sensitivity, xmppListener);
		watchParameter(R.string.xmpp_weather_dependent, xmppListener);
		watchParameter(R.string.xmpp_pre_heating, xmppListener);

		// Home entrance detection is enabled here without checks; the next updateSwitchStates can
		// disable it again.
		homeEntranceDetectionPreference.setEnabled(true);

		if (dataManager.getFirmware() != null
				&& dataManager
				.getFirmware().isAtLeast20702Alt()) {
			watchParameter(R.string.xmpp_lock_user_interface, xmppListener);
		}

		if (dataManager.getFirmware().isAtLeast20702()) {
			watchParameter(R.string.xmpp_operation_mode, xmppListener);
		}
		if (!dataManager.getFirmware().isAtLeast21604()
				&& dataManager
				.getFirmware().isAtLeast21101()) {
			watchParameter(R.string.xmpp_dhw_operation_mode, xmppListener);
		}

		if (dataManager.getBoilerRecognizer()
				.isNotOnOffMode()
				&& (dataManager.getFirmware() != null
				&& dataManager
				.getFirmware().isAtLeast21101Alt())) {
			watchParameter(R.string.xmpp_shower_timer_supported, xmppListener);
		}
		if (dataManager.getBoilerRecognizer()
				.isNotOnOffControl()
				&& (dataManager.getFirmware() != null
				&& dataManager
				.getFirmware().isAtLeast21101Second())) {
			// xmppListener has no case for the dhw system response, so its arrival only commits
			// the editor and runs updateSwitchStates.
			watchParameter(R.string.xmpp_dhw_system, xmppListener);
			watchParameter(R.string.xmpp_dhw_thermaldesinfect_state,
					xmppListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name is set before inflating so the inflated entries and the editors in this
		// class all use the "settings" file.
		getPreferenceManager().setSharedPreferencesName(
				"settings");
		inflatePreferences(R.xml.settings);

		thermostatCategory = (PreferenceCategory) findPreference2(getString(R.string.mainSettings_prefcat_thermostat));

		hotWaterCategory = (PreferenceCategory) findPreference2(getString(R.string.mainSettings_prefcat_hotWater));
		stepSizePreference = (ListPreference) findPreference2(getString(R.string.mainSettings_pref_stepSize));
		stepSizePreference.setOnPreferenceChangeListener(preferenceChangeListener);

		distancePreference = (ListPreference) findPreference2(getString(R.string.mainSettings_pref_distance));
		distancePreference.setOnPreferenceChangeListener(preferenceChangeListener);

		preHeatingPreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_optimization));
		preHeatingPreference.setOnPreferenceClickListener(preferenceClickListener);
		preHeatingPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		hotWaterPreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_hotWater));
		hotWaterPreference.setOnPreferenceClickListener(preferenceClickListener);
		hotWaterPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		showerTimerPreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_showerTimer));
		showerTimerPreference.setOnPreferenceClickListener(preferenceClickListener);
		showerTimerPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		thermalDisinfectionPreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_thermalDesinfection));
		thermalDisinfectionPreference.setOnPreferenceClickListener(preferenceClickListener);
		thermalDisinfectionPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		weatherDependentPreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_wDC));
		weatherDependentPreference.setOnPreferenceClickListener(preferenceClickListener);
		weatherDependentPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		lockInterfacePreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_lockInterface));
		lockInterfacePreference.setOnPreferenceClickListener(preferenceClickListener);
		lockInterfacePreference.setOnPreferenceChangeListener(preferenceChangeListener);

		selfLearningPreference = (NefitSwitchPreference) findPreference2(getString(R.string.mainSettings_pref_selfLearning));
		selfLearningPreference.setOnPreferenceClickListener(preferenceClickListener);
		selfLearningPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		// Calibration and temperature unit need only clicks. Home entrance detection also gets the
		// change listener, which has no branch for it and simply accepts the change.
		calibrationPreference = findPreference2(getString(R.string.mainSettings_pref_calibration));
		calibrationPreference.setOnPreferenceClickListener(preferenceClickListener);

		temperatureUnitPreference = findPreference2(getString(R.string.mainSettings_pref_temperatureUnit));
		temperatureUnitPreference.setOnPreferenceClickListener(preferenceClickListener);

		homeEntranceDetectionPreference = findPreference2(getString(R.string.mainSettings_pref_hPD));
		homeEntranceDetectionPreference.setOnPreferenceClickListener(preferenceClickListener);
		homeEntranceDetectionPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		findPreference2(getString(R.string.mainSettings_pref_holidayAsSunday)).setOnPreferenceClickListener(preferenceClickListener);
		findPreference2(getString(R.string.mainSettings_pref_logout)).setOnPreferenceClickListener(preferenceClickListener);

		// Unsupported entries are removed first, then the remaining ones are disabled until
		// startRefreshing brings in values.
		removeUnsupportedPreferences();
		disableAllPreferences();
	}

}
