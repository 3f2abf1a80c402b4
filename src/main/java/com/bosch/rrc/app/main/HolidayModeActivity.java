/*
 * Edits and switches the thermostat's holiday mode: a start, an end and a fixed temperature held
 * in the gateway state's holiday ThermostatState. Preference rows open date, time and temperature
 * pickers. Their listeners write into that state, keep the end after the start, send the changed
 * values through the command sender and refresh the row summaries. On session start the activity
 * takes one of three paths. It shows the local state when opened with the justenabled extra,
 * issues requests for the stored values when the mode is active, or resets to defaults otherwise.
 * In every case it then requests the temperature step, whose reply ends the progress indicator.
 * The menu switch toggles activation, and the static activateHolidayMode turns the mode on with
 * default values.
 */
package com.bosch.rrc.app.main;

import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.app.schedule.ThermostatState;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.tt.bosch.control.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HolidayModeActivity extends NefitPreferenceActivity {

    /**
     * Bounds of the temperature picker; DEFAULT_TEMPERATURE is what initHolidayDefaults applies.
     */
    private static final FixedTemperature MIN_TEMPERATURE = FixedTemperature.ofValue(5f);
    private static final FixedTemperature MAX_TEMPERATURE = FixedTemperature.ofValue(30f);
    private static final FixedTemperature DEFAULT_TEMPERATURE = FixedTemperature.ofValue(10f);

    /**
     * Sends each holiday value to the thermostat; created in onCreate.
     */
    private RrcCommandSender holidayStore;

    private Preference fromDatePref;
    private Preference fromTimePref;
    private Preference tillDatePref;
    private Preference tillTimePref;
    private Preference temperaturePref;
    /**
     * Switch from the options menu; stays null until onCreateOptionsMenu finds it.
     */
    private SwitchCompat holidaySwitch;
    /**
     * Read from the justenabled extra. When true, onSessionReady shows the local state without
     * requesting it, and the menu switch stays usable.
     */
    private boolean justEnabled = false;

    /**
     * Resets start, end and temperature to defaults and marks the mode valid. It sends the three
     * values before the activation flag.
     */
    public static void activateHolidayMode(RrcGatewayManager appState, RrcCommandSender holidayStore) {
        initHolidayDefaults(appState);
        appState.getHolidayMode().startValid = true;
        holidayStore.sendHolidayModeStart(appState.getHolidayMode().startTime);
        holidayStore.sendHolidayModeEnd(appState.getHolidayMode().endTime);
        holidayStore.sendHolidayModeTemperature(appState.getHolidayMode().temperature);
        holidayStore.sendHolidayModeActivated(appState.getHolidayMode().startValid);
    }

    /**
     * Enables or disables the rows with the switch. Through saveHolidayToStore, turning on sends
     * the whole period, while turning off sends only the activation flag.
     */
    private CompoundButton.OnCheckedChangeListener switchCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    setPreferencesEnabled(checked);
                    appState.getHolidayMode().startValid = checked;
                    saveHolidayToStore();
                }
            };

    private void setPreferencesEnabled(boolean enable) {
        fromDatePref.setEnabled(enable);
        fromTimePref.setEnabled(enable);
        tillDatePref.setEnabled(enable);
        tillTimePref.setEnabled(enable);
        // The temperature row is toggled here only when the step is above zero; otherwise it keeps
        // its state until updateTemperatureSummary sets it from startValid.
        if (appState.getTemperatureStep() > 0.0d)
            temperaturePref.setEnabled(enable);
    }

    /**
     * Routes by object identity to the picker for the tapped row. Returns true when a dialog
     * opened and false for any other preference.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ThermostatState uiState = appState.getHolidayMode();
            // The date dialogs offer the thermostat clock's year and the next one.
            int year = appState.getUiStatus().getClock().get(Calendar.YEAR);
            if (preference == fromDatePref) {
                DateDialog dlg = new DateDialog(HolidayModeActivity.this, getString(R.string.home_holiday_date_title), fromDateListener);
                dlg.setDayAndMonth(uiState.startTime.get(Calendar.DAY_OF_MONTH), uiState.startTime.get(Calendar.MONTH));
                dlg.setYear(appState.getHolidayMode().startTime.get(Calendar.YEAR), year, year + 1);
                dlg.setYearVisible(true);
                dlg.show();
                return true;
            } else if (preference == fromTimePref) {
                // Both time rows share timeListener; the tag passed to show tells it which time to
                // update.
                TimePickerFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.setListener(timeListener);
                timePickerFragment.setTitleResId(R.string.home_holiday_time_title);
                timePickerFragment.setHourOfDay(uiState.startTime.get(Calendar.HOUR_OF_DAY));
                timePickerFragment.setMinute(uiState.startTime.get(Calendar.MINUTE));
                // Minutes move in 5-minute steps; clock mode 1 is used for a 24-hour default
                // format and 2 otherwise.
                timePickerFragment.setMinuteInterval(5);
                if (DefaultValues.getDefaultTime().isFormat24Hour())
                    timePickerFragment.setClockMode(1);
                else
                    timePickerFragment.setClockMode(2);
                timePickerFragment.setPositiveButtonTextResId(R.string.stringSave);
                timePickerFragment.show(getSupportFragmentManager(), "fromTimeDialog");
                return true;

            } else if (preference == tillDatePref) {
                DateDialog dlg = new DateDialog(HolidayModeActivity.this, getString(R.string.home_holiday_date_title), tillDateListener);
                dlg.setDayAndMonth(uiState.endTime.get(Calendar.DAY_OF_MONTH), uiState.endTime.get(Calendar.MONTH));
                dlg.setYear(appState.getHolidayMode().endTime.get(Calendar.YEAR), year, year + 1);
                dlg.setYearVisible(true);
                dlg.show();
                return true;

            } else if (preference == tillTimePref) {
                TimePickerFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.setListener(timeListener);
                timePickerFragment.setTitleResId(R.string.home_holiday_time_title);
                timePickerFragment.setHourOfDay(uiState.endTime.get(Calendar.HOUR_OF_DAY));
                timePickerFragment.setMinute(uiState.endTime.get(Calendar.MINUTE));
                timePickerFragment.setMinuteInterval(5);
                if (DefaultValues.getDefaultTime().isFormat24Hour())
                    timePickerFragment.setClockMode(1);
                else
                    timePickerFragment.setClockMode(2);
                timePickerFragment.setPositiveButtonTextResId(R.string.stringSave);
                timePickerFragment.show(getSupportFragmentManager(), "tillTimeDialog");
                return true;

            } else if (preference == temperaturePref) {
                // The picker is limited to 5 to 30 degrees in the gateway's temperature step.
                TemperaturePickerDialog tempPicker = new TemperaturePickerDialog(
                        HolidayModeActivity.this,
                        uiState.temperature,
                        MIN_TEMPERATURE,
                        MAX_TEMPERATURE,
                        appState.getTemperatureStep());
                tempPicker.setTitle(R.string.home_holiday_temperature_title);
                tempPicker.setPositiveButton(R.string.stringSave, null);
                tempPicker.setNegativeButton(android.R.string.cancel, null);
                tempPicker.addListener(new TemperaturePickerDialog.SelectionListener() {
                    @Override
                    public void onTemperaturesSelected(FixedTemperature low, FixedTemperature high) {
                        // Only the high value is kept, and it is sent at once whether or not the
                        // mode is active.
                        appState.getHolidayMode().setTemperature(high);
                        holidayStore.sendHolidayModeTemperature(appState.getHolidayMode().temperature);
                        updateTemperatureSummary();
                    }
                });
                tempPicker.show();
                return true;
            }
            return false;
        }
    };

    /**
     * Changes only the start's day, month and year, keeping its time. A start after the end goes
     * to adjustEndToStart, which does its own sending; otherwise the start and the activation flag
     * are sent here.
     */
    private DateDialog.OnDateSetListener fromDateListener = new DateDialog.OnDateSetListener() {
        @Override
        public void onDateSet(int day, int month, int year) {
            appState.getHolidayMode().startTime.set(Calendar.DAY_OF_MONTH, day);
            appState.getHolidayMode().startTime.set(Calendar.MONTH, month);
            appState.getHolidayMode().startTime.set(Calendar.YEAR, year);
            if (appState.getHolidayMode().startTime.getTimeInMillis() > appState.getHolidayMode().endTime.getTimeInMillis()) {
                adjustEndToStart();
            } else {
                holidayStore.sendHolidayModeStart(appState.getHolidayMode().startTime);
                holidayStore.sendHolidayModeActivated(appState.getHolidayMode().startValid);
            }
            updateFromSummary();
        }
    };

    private DateDialog.OnDateSetListener tillDateListener = new DateDialog.OnDateSetListener() {
        @Override
        public void onDateSet(int day, int month, int year) {
            // The candidate keeps the current end's hour and minute in the default time zone and
            // is accepted only if strictly after the start.
            Calendar newTime = new GregorianCalendar(year, month, day);
            newTime.set(Calendar.HOUR_OF_DAY, appState.getHolidayMode().endTime.get(Calendar.HOUR_OF_DAY));
            newTime.set(Calendar.MINUTE, appState.getHolidayMode().endTime.get(Calendar.MINUTE));
            if (appState.getHolidayMode().startTime.before(newTime)) {
                appState.getHolidayMode().endTime.set(Calendar.DAY_OF_MONTH, day);
                appState.getHolidayMode().endTime.set(Calendar.MONTH, month);
                appState.getHolidayMode().endTime.set(Calendar.YEAR, year);
                holidayStore.sendHolidayModeEnd(appState.getHolidayMode().endTime);
                holidayStore.sendHolidayModeActivated(appState.getHolidayMode().startValid);
                updateTillSummary();
            } else {
                // On rejection nothing is stored, and the end-date dialog reopens after the
                // message.
                CustomToast.makeText(HolidayModeActivity.this, R.string.home_holiday_before_start, Toast.LENGTH_LONG).show();
                preferenceClickListener.onPreferenceClick(tillDatePref);
            }
        }
    };

    private TimePickerFragment.OnTimeDialogDismissedListener timeListener = new TimePickerFragment.OnTimeDialogDismissedListener() {
        @Override
        public void onTimeSet(String tag, int hourOfDay, int minute) {
            // Tags match those given to show in preferenceClickListener; any other tag is ignored.
            if (tag.equals("fromTimeDialog")) {
                appState.getHolidayMode().startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                appState.getHolidayMode().startTime.set(Calendar.MINUTE, minute);

                // Same rule as for the start date: a start past the end moves the end to the
                // following midnight.
                if (appState.getHolidayMode().startTime.getTimeInMillis() > appState.getHolidayMode().endTime.getTimeInMillis()) {
                    adjustEndToStart();
                } else {
                    holidayStore.sendHolidayModeStart(appState.getHolidayMode().startTime);
                    holidayStore.sendHolidayModeActivated(appState.getHolidayMode().startValid);
                }
                updateFromSummary();

            } else if (tag.equals("tillTimeDialog")) {
                // Works on a copy so endTime changes only once the new time is known to lie after
                // the start.
                Calendar newTime = (Calendar) appState.getHolidayMode().endTime.clone();
                newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newTime.set(Calendar.MINUTE, minute);

                if (appState.getHolidayMode().startTime.before(newTime)) {
                    appState.getHolidayMode().endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    appState.getHolidayMode().endTime.set(Calendar.MINUTE, minute);
                    holidayStore.sendHolidayModeEnd(appState.getHolidayMode().endTime);
                    holidayStore.sendHolidayModeActivated(appState.getHolidayMode().startValid);
                    updateTillSummary();
                } else {
                    CustomToast.makeText(HolidayModeActivity.this, R.string.home_holiday_before_start, Toast.LENGTH_LONG).show();
                    // A rejected time reopens the end-time picker with the unchanged end.
                    preferenceClickListener.onPreferenceClick(tillTimePref);
                }
            }
        }

        // Cancelling either picker leaves the holiday state as it was.
        @Override
        public void onTimeCancelled(String tag) {

        }
    };

    /**
     * Long date style of the default locale, used for the date row summaries.
     */
    private String formatDate(Calendar date) {
        DateFormat fmt = DateFormat.getDateInstance(DateFormat.LONG);
        return fmt.format(date.getTime());
    }

    /**
     * Start, end and temperature are sent only while the mode is valid; the activation flag is
     * always sent, last.
     */
    private void saveHolidayToStore() {
        if (appState.getHolidayMode().startValid) {
            holidayStore.sendHolidayModeStart(appState.getHolidayMode().startTime);
            holidayStore.sendHolidayModeEnd(appState.getHolidayMode().endTime);
            holidayStore.sendHolidayModeTemperature(appState.getHolidayMode().temperature);
        }

        holidayStore.sendHolidayModeActivated(appState.getHolidayMode().startValid);
    }

    private RrcGatewayManager.ResponseListener xmppListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int responseResId) {
            // Each reply refreshes the row it belongs to. The temperature-step reply, requested
            // last in onSessionReady, also hides the progress indicator.
            switch (responseResId) {
                case R.string.xmpp_holiday_mode_start:
                    updateFromSummary();
                    break;
                case R.string.xmpp_holiday_mode_end:
                    updateTillSummary();
                    break;
                case R.string.xmpp_temperature_step:
                    updateTemperatureSummary();
                    NefitActivity.setActivityProgress(HolidayModeActivity.this, false);
                    break;
                case R.string.xmpp_holiday_mode_temperature:
                    updateTemperatureSummary();
                    break;
                case R.string.xmpp_holiday_mode_activated:
                    // Sets the switch to the reported state before attaching the listener and
                    // enabling it. This makes the switch usable even when onCreateOptionsMenu left
                    // it disabled for an active mode.
                    holidaySwitch.setChecked(appState.getHolidayMode().startValid);
                    holidaySwitch.setOnCheckedChangeListener(switchCheckedListener);
                    holidaySwitch.setEnabled(true);
                    setPreferencesEnabled(appState.getHolidayMode().startValid);
                    break;
            }
        }
    };

    /**
     * Start becomes the thermostat clock with seconds cleared, and end becomes 00:00:00 of the
     * next day. For example, a clock at 21:47:33 gives 21:47:00 until the coming midnight. Both
     * are clones, so the shared clock is untouched.
     */
    private static void initHolidayDefaults(RrcGatewayManager appState) {
        Calendar current = appState.getUiStatus().getClock();

        appState.getHolidayMode().startTime = (Calendar) current.clone();
        appState.getHolidayMode().startTime.set(Calendar.SECOND, 0);
        appState.getHolidayMode().endTime = (Calendar) current.clone();
        appState.getHolidayMode().endTime.add(Calendar.DAY_OF_YEAR, 1);
        appState.getHolidayMode().endTime.set(Calendar.HOUR_OF_DAY, 0);
        appState.getHolidayMode().endTime.set(Calendar.MINUTE, 0);
        appState.getHolidayMode().endTime.set(Calendar.SECOND, 0);
        appState.getHolidayMode().temperature.setFrom(DEFAULT_TEMPERATURE);
    }

    private void updateFromSummary() {
        ThermostatState uiState = appState.getHolidayMode();
        fromDatePref.setSummary(formatDate(uiState.startTime));
        fromTimePref.setSummary(DefaultValues.getDefaultTime().formatCalendarTime(uiState.startTime));
    }

    private void updateTillSummary() {
        ThermostatState uiState = appState.getHolidayMode();
        tillDatePref.setSummary(formatDate(uiState.endTime));
        tillTimePref.setSummary(DefaultValues.getDefaultTime().formatCalendarTime(uiState.endTime));
    }

    private void updateTemperatureSummary() {
        temperaturePref.setSummary(
                appState.getHolidayMode().temperature.formatWithUnit(
                        appState.getTemperatureStep()));
        // This overrides the step check in setPreferencesEnabled: the row is enabled only while
        // the mode is valid.
        temperaturePref.setEnabled(appState.getHolidayMode().startValid);
    }

    /**
     * Changes only the local state and the summaries; nothing is sent to the thermostat.
     */
    private void resetHolidayState() {
        initHolidayDefaults(appState);
        updateFromSummary();
        updateTillSummary();
        updateTemperatureSummary();
    }

    @Override
    protected void onSessionReady() {
        super.onSessionReady();
        // Progress stays visible until the temperature-step reply reaches xmppListener.
        NefitActivity.setActivityProgress(HolidayModeActivity.this, true);

        // Opened right after enabling, so the local state is shown as it is, without asking the
        // thermostat.
        if (justEnabled) {
            updateFromSummary();
            updateTillSummary();
            updateTemperatureSummary();
            setPreferencesEnabled(appState.getHolidayMode().startValid);
        } else {
            if (appState.getHolidayMode().startValid) {
                // Each reply reaches xmppListener, which refreshes the matching summary or, for
                // the activation flag, the switch.
                appState.requestPutWith(R.string.xmpp_holiday_mode_start, xmppListener);
                appState.requestPutWith(R.string.xmpp_holiday_mode_end, xmppListener);
                appState.requestPutWith(R.string.xmpp_holiday_mode_temperature, xmppListener);
                appState.requestPutWith(R.string.xmpp_holiday_mode_activated, xmppListener);

            } else {
                // An inactive mode shows the default period and temperature instead.
                resetHolidayState();
            }
        }
        appState.requestPutWith(R.string.xmpp_temperature_step, xmppListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps these rows' stored values in a shared-preferences file of their own.
        getPreferenceManager().setSharedPreferencesName("holiday_mode_prefs");

        inflatePreferences(R.xml.holiday_mode);
        fromDatePref = findPreference("from_date");
        fromTimePref = findPreference("from_time");
        tillDatePref = findPreference("till_date");
        tillTimePref = findPreference("till_time");
        temperaturePref = findPreference("temperature");

        // One listener serves all five rows and tells them apart by identity.
        fromDatePref.setOnPreferenceClickListener(preferenceClickListener);
        fromTimePref.setOnPreferenceClickListener(preferenceClickListener);
        tillDatePref.setOnPreferenceClickListener(preferenceClickListener);
        tillTimePref.setOnPreferenceClickListener(preferenceClickListener);
        temperaturePref.setOnPreferenceClickListener(preferenceClickListener);

        holidayStore = new RrcCommandSender(this);

        justEnabled = getIntent().getBooleanExtra("justenabled", false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        MenuItem item = menu.findItem(R.id.action_switch);
        RelativeLayout swLayout = (RelativeLayout) (item != null ? item.getActionView() : null);
        if (swLayout != null)
            holidaySwitch = (SwitchCompat) swLayout.getChildAt(0);
        if (holidaySwitch != null) {

            // set switch value according to thermostat value
            holidaySwitch.setChecked(appState.getHolidayMode().startValid);
            // An active mode locks the switch until xmppListener reports the activation state,
            // unless the screen was opened right after enabling. The listener is attached under
            // the same condition.
            holidaySwitch.setEnabled(!appState.getHolidayMode().startValid || justEnabled);
            // and set a listener for user actions
            if (!appState.getHolidayMode().startValid || justEnabled)
                holidaySwitch.setOnCheckedChangeListener(switchCheckedListener);
        }
        return true;
    }

    /**
     * Replaces endTime with a new Calendar at 00:00 of the day after the start; for example, a
     * start at 14:00 gives an end ten hours later. When startValid is false, saveHolidayToStore
     * sends only the activation flag.
     */
    private void adjustEndToStart() {

        appState.getHolidayMode().endTime = (Calendar) appState.getHolidayMode().startTime.clone();
        appState.getHolidayMode().endTime.add(Calendar.DAY_OF_YEAR, 1);
        appState.getHolidayMode().endTime.set(Calendar.HOUR_OF_DAY, 0);
        appState.getHolidayMode().endTime.set(Calendar.MINUTE, 0);
        saveHolidayToStore();
        updateTillSummary();
    }


}
