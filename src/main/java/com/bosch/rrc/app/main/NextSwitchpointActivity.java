/*
 * Edits the day, time and temperature of the next switch point of the self-learning program. Once
 * the session is ready, and only when the firmware revision is known, the switch point is
 * requested from the gateway; its response fills schedule, writes the three summaries and enables
 * the three preferences. Each dialog writes its choice straight into schedule and refreshes one
 * summary. onPause pushes the edited schedule to appState and sends it, but only once a response
 * has loaded it.
 */
package com.bosch.rrc.app.main;

import android.os.Bundle;
import android.preference.Preference;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.tt.bosch.control.R;

public class NextSwitchpointActivity extends NefitPreferenceActivity {

    /**
     * Range offered by the temperature dialog, together with the step from appState.
     */
    private static final FixedTemperature MIN_TEMPERATURE = FixedTemperature.ofValue(5.0F);
    private static final FixedTemperature MAX_TEMPERATURE = FixedTemperature.ofValue(30.0F);
    /**
     * Replaces a temperature of 0 when the summary is built.
     */
    private static final FixedTemperature DEFAULT_TEMPERATURE = FixedTemperature.ofValue(17.0F);

    private Preference dayPreference;
    private Preference timePreference;
    private Preference temperaturePreference;
    private Preference infoPreference;
    /**
     * Switch point being edited; null until the self-learning response arrives, then changed in
     * place by every dialog.
     */
    private SwitchPoint schedule;
    private RrcCommandSender settingsHelper;

    private RrcGatewayManager.ResponseListener selfLearningListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int item) {
            if (item == R.string.xmpp_selflearning_ns) {
                schedule = appState.getNextSwitchpoint();
                updateDaySummary();
                dayPreference.setEnabled(true);
                updateTimeSummary();
                timePreference.setEnabled(true);
                updateTemperatureSummary();
                temperaturePreference.setEnabled(true);
                NefitActivity.setActivityProgress(NextSwitchpointActivity.this, false);
            }
        }
    };

    Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            if (preference == dayPreference) {
                WeekdayDialog weekdayDialog = new WeekdayDialog(NextSwitchpointActivity.this,
                        getString(R.string.settings_td_day_title), dayListener);

                // Convert the switch point's day number to the dialog's numbering
                switch (schedule.getWeekday()) {
                    // The dialog number is the switch point number minus one, with 1 wrapping to
                    // 7: weekday 3 opens the dialog on day 2. Values outside 1 to 7 leave the
                    // dialog's own default day.
                    case 1:
                        weekdayDialog.setDay(7);
                        break;
                    case 2:
                        weekdayDialog.setDay(1);
                        break;
                    case 3:
                        weekdayDialog.setDay(2);
                        break;
                    case 4:
                        weekdayDialog.setDay(3);
                        break;
                    case 5:
                        weekdayDialog.setDay(4);
                        break;
                    case 6:
                        weekdayDialog.setDay(5);
                        break;
                    case 7:
                        weekdayDialog.setDay(6);
                        break;
                    default:
                        break;
                }

                weekdayDialog.show();
                return true;
            } else if (preference == timePreference) {
                TimePickerFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.setListener(timeListener);
                timePickerFragment.setTitleResId(R.string.settings_td_time_title);

                // Opens on the switch point's current time, offering minutes in steps of 10.
                timePickerFragment.setHourOfDay(schedule.getHours());
                timePickerFragment.setMinute(schedule.getMinutes());
                timePickerFragment.setMinuteInterval(10);

                // Clock mode 1 is passed for a 24-hour default time format and 2 otherwise.
                if (DefaultValues.getDefaultTime().isFormat24Hour()) {
                    timePickerFragment.setClockMode(1);
                } else {
                    timePickerFragment.setClockMode(2);
                }

                timePickerFragment.setPositiveButtonTextResId(R.string.stringSave);

                timePickerFragment.show(getSupportFragmentManager(), "TimeDialog");
                return true;
            } else if (preference == temperaturePreference) {
                // The dialog starts from the switch point's own temperature object, limited to 5
                // to 30 in the app's temperature step.
                TemperaturePickerDialog temperatureDialog = new TemperaturePickerDialog(
                        NextSwitchpointActivity.this, schedule.temperature, MIN_TEMPERATURE,
                        MAX_TEMPERATURE, appState.getTemperatureStep());
                temperatureDialog.setTitle(R.string.changeSwitchpointTemperature);
                temperatureDialog.setPositiveButton(R.string.stringSave, null);
                temperatureDialog.setNegativeButton(android.R.string.cancel, null);
                temperatureDialog.addListener(new TemperaturePickerDialog.SelectionListener() {

                    @Override
                    public void onTemperaturesSelected(FixedTemperature oldTemperature,
                            FixedTemperature newTemperature) {
                        // Copies the value into the existing temperature object instead of
                        // replacing it.
                        schedule.temperature.setFrom(newTemperature);
                        updateTemperatureSummary();
                    }
                });
                temperatureDialog.show();

                return true;
            }

            // Other preferences, such as info, fall through to default handling.
            return false;
        }
    };

    private String formatTime(int hours, int minutes) {
        return DefaultValues.getDefaultTime().formatTime(hours, minutes);
    }

    WeekdayDialog.OnWeekdaySetListener dayListener = new WeekdayDialog.OnWeekdaySetListener() {

        @Override
        public void onWeekdaySet(int day) {
            // Convert the dialog's day number back to the switch point's numbering
            switch (day) {
                // Inverse of the mapping used when opening the dialog: dialog day 7 becomes
                // weekday 1 and any other day d becomes d + 1, so 3 becomes 4.
                case 1:
                    schedule.setWeekday(2);
                    break;
                case 2:
                    schedule.setWeekday(3);
                    break;
                case 3:
                    schedule.setWeekday(4);
                    break;
                case 4:
                    schedule.setWeekday(5);
                    break;
                case 5:
                    schedule.setWeekday(6);
                    break;
                case 6:
                    schedule.setWeekday(7);
                    break;
                case 7:
                    schedule.setWeekday(1);
                    break;
                default:
                    break;
            }

            updateDaySummary();
        }
    };

    TimePickerFragment.OnTimeDialogDismissedListener timeListener = new TimePickerFragment.OnTimeDialogDismissedListener() {

        @Override
        public void onTimeSet(String tag, int hour, int minute) {
            // Stored as minutes since midnight: 7:30 gives 7 × 60 + 30 = 450.
            schedule.minutesOfDay = (hour * 60) + minute;
            updateTimeSummary();
        }

        @Override
        public void onTimeCancelled(String tag) {
        }
    };

    private void updateDaySummary() {
        dayPreference.setSummary(schedule.getWeekdayName(getApplicationContext()));
    }

    private void updateTemperatureSummary() {
        // A temperature of 0 is replaced by the 17-degree default before display, and since
        // schedule is changed in place, that default is also what onPause sends.
        if (schedule.temperature.getValue().floatValue() == 0) {
            schedule.temperature.setFrom(DEFAULT_TEMPERATURE);
        }

        temperaturePreference.setSummary(schedule.temperature.formatWithUnit(appState
                .getTemperatureIncrement()));
    }

    private void updateTimeSummary() {
        timePreference.setSummary(DefaultValues.getDefaultTime().formatTime(schedule.getHours(),
                schedule.getMinutes()));
    }

    @Override
    protected void onSessionReady() {
        super.onSessionReady();
        NefitActivity.setActivityProgress(this, true);
        // The info text is filled with fixed example values: 10:00 and 7:00 in the current clock
        // style, and 21 degrees formatted with an increment of 1.0.
        infoPreference.setTitle(getString(R.string.home_switchpoint_info, formatTime(10, 0),
                formatTime(7, 0), formatTime(10, 0), formatTime(7, 0),
                FixedTemperature.ofValue(21.0F).formatWithUnit(1.0F)));

        // With an unknown firmware revision no request is made, so the progress indicator stays on
        // and the preferences are not filled.
        if (appState.getFirmware().isKnownRevision()) {
            appState.requestPutWith(R.string.xmpp_selflearning_ns, selfLearningListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.changeSwitchpointTitle));

        // The preference screen keeps its values in its own shared preferences file rather than
        // the default one.
        getPreferenceManager().setSharedPreferencesName("holiday_mode_prefs");
        inflatePreferences(R.xml.next_switchpoint);

        infoPreference = findPreference("info");
        dayPreference = findPreference("day");
        timePreference = findPreference("time");
        temperaturePreference = findPreference("temperature");
        dayPreference.setOnPreferenceClickListener(preferenceClickListener);
        timePreference.setOnPreferenceClickListener(preferenceClickListener);
        temperaturePreference.setOnPreferenceClickListener(preferenceClickListener);

        settingsHelper = new RrcCommandSender(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is sent unless a response has loaded the switch point; until then schedule is
        // null.
        if (schedule != null) {
            appState.setNextSwitchpoint(schedule);
            helper.sendSelfLearningNs(schedule);
        }
    }
}
