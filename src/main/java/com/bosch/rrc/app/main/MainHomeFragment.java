/*
 * Shows a home screen of heating status as Android preferences and keeps it current from the data
 * manager. onCreate inflates the preference list, drops entries that the detected boiler type or
 * settings rule out, wires one shared click listener and builds a 10 s timer. loadData starts
 * startRefreshing once; it paints cached values and issues requests whose answers come back
 * through xmppUpdateListener, where each case calls the matching refresh method. refreshAll is the
 * central repaint and needs controlMode read from the UI status first, because the control type,
 * setpoint and hot water methods all branch on it. suppressRefresh, set after a local change from
 * a dialog or child activity, makes the next refreshAll return without repainting, and unloadData
 * stops the timer, detaches the listener and resets summaries to placeholders.
 */
package com.bosch.rrc.app.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.PreferenceListFragment;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.ZoneSettings;
import com.bosch.rrc.app.util.BoilerRecognizer;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.timer.HandlerTimer;
import com.bosch.tt.bosch.control.R;
import com.bosch.rrc.app.config.prefs.FcmPrefs;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainHomeFragment extends PreferenceListFragment {
    /**
     * Lower and upper bounds (5.0 to 30.0) handed to TemperaturePickerDialog when the target
     * temperature is edited.
     */
    private static final FixedTemperature minTemperature = FixedTemperature.ofValue(5.0F);
    private static final FixedTemperature maxTemperature = FixedTemperature.ofValue(30.0F);
    private static final String logTag = MainHomeFragment.class.getSimpleName();

    /**
     * Looked up once in onCreate by key. Entries removed from a category keep their reference, so
     * later refreshes can add them back or still set their summaries.
     */
    private Preference outdoorTempPref, currentRoomTempPref, setTargetTempPref, controlTypePref,
            accordingToPref, switchpointPref, operatingModePref, hotWaterPref, hotWaterSwitchpointPref,
            statePref, waterPressurePref;
    /**
     * Holds the thermostat entries that the refresh methods add and remove at runtime as the
     * device state changes.
     */
    private PreferenceCategory thermostatCategory;

    private DecimalFormat decimalFormat;
    private HandlerTimer refreshTimer;
    /**
     * User mode copied from the UI status; it stays -1 until refreshAll or a HomeControl result
     * sets it. The code displays 1 as manual, and 2 is the branch that picks among program states.
     */
    private int controlMode = -1;
    /**
     * One-shot flag set after a setpoint edit or a child activity result. The next refreshAll
     * clears it and returns without repainting, so exactly one timer tick or status response is
     * skipped.
     */
    private boolean suppressRefresh = false;
    private Handler handler4;
    /**
     * Set on the first loadData call that meets the connection conditions and not reset in this
     * class, so only that call starts refreshing.
     */
    private boolean dataLoaded = false;

    /**
     * Wraps the string resource in a span covering its whole length. In user mode 2 with a current
     * DHW switchpoint, when the DHW enabled flag differs from the switchpoint's enabled-and-locked
     * state, it uses the hot or cold DHW color depending on whether DHW is on. Otherwise a
     * humidity-detected status takes the not-enabled color of the light text selector, and any
     * other case uses the enabled text color.
     */
    private Spannable buildColoredSummary(int summaryResId) {
        ForegroundColorSpan fcs;
        ZoneSettings nextSwitchpoint = dataManager.getDhwCurrentSwitchpoint();
        if (dataManager.getUiStatus().getUserMode() == 2 && nextSwitchpoint != null
                && dataManager.getUiStatus().isDhwEnabled() != (nextSwitchpoint.enabled && nextSwitchpoint.locked)) {
            int color = dataManager.getUiStatus().isDhwEnabled() ? getResources().getColor(R.color.dhw_hot)
                    : getResources().getColor(R.color.dhw_cold_text);
            fcs = new ForegroundColorSpan(color);
        } else if (dataManager.getUiStatus().isHumidityDetected()) {
            ColorStateList colorStates = getResources()
                            .getColorStateList(R.color.preference_text_selector_light);
            // A negative state attribute asks the selector for its not-enabled entry; the second
            // argument is returned if the selector has no matching entry.
            int color = colorStates
                            .getColorForState(new int[] { -android.R.attr.state_enabled },
                                            getResources().getColor(R.color.preference_enabled_text));
            fcs = new ForegroundColorSpan(color);
        } else {
            int color = getResources().getColor(R.color.preference_enabled_text);
            fcs = new ForegroundColorSpan(color);
        }
        String summary = getString(summaryResId);
        Spannable summaryStyled = new SpannableString(summary);
        summaryStyled.setSpan(fcs, 0, summaryStyled.length(), 0);

        return summaryStyled;
    }

    /**
     * The id field is treated as minutes since midnight: id 390 gives 6 and 30, printed as
     * "06:30", then the "to" label and on or off taken from the locked flag. %02d pads both parts
     * to two digits.
     */
    private String formatSwitchpoint(ZoneSettings sp) {
        int h = sp.id / 60;
        int m = sp.id % 60;
        return String.format("%02d", h) + ":" + String.format("%02d", m) + " "
                + getResources().getString(R.string.HomeTableSwitchpointTo) + " "
                + getResources().getString(sp.locked ? R.string.stringOn : R.string.stringOff);
    }

    /**
     * Splits minutes the same way as formatSwitchpoint (1290 gives 21 and 30), but the time text
     * comes from the default time formatter. The target shown is the switchpoint temperature,
     * formatted with the current temperature step.
     */
    private String formatNextSwitchpoint(SwitchPoint sp) {
        int h = sp.minutesOfDay / 60;
        int m = sp.minutesOfDay % 60;
        return DefaultValues.getDefaultTime().formatTime(h, m) + " "
                + getResources().getString(R.string.HomeTableSwitchpointTo) + " "
                + sp.temperature.formatWithUnit(dataManager.getTemperatureStep());
    }

    /**
     * Recolors the summary already on statePref, so callers must set the summary first. Orange
     * marks maintenance and preference_red marks failure. It also highlights the host's tab
     * layout, and the cast requires the host to be a SimulatorActivity.
     */
    private void setStateSummaryColor(boolean isMaintenance) {
        Spannable summary = new SpannableString(statePref.getSummary());
        int color = getResources().getColor(isMaintenance ? R.color.orange : R.color.preference_red);
        summary.setSpan(new ForegroundColorSpan(color),
                        0, summary.length(), 0);
        statePref.setSummary(summary);
        ((SimulatorActivity) getActivity()).getTabLayout().setHighlighted(true);
    }

    /**
     * Chooses the control type text, and which of accordingToPref and switchpointPref stay in the
     * thermostat category, from controlMode and the UI status flags. In mode 2 the checks run in a
     * fixed priority (power assist, humidity, today as Sunday, self-learning, HED, then the plain
     * clock program), and the first true flag wins. Any mode other than 1 or 2 leaves the summary
     * and category as they were.
     */
    private void refreshControlType() {
        // Disabled up front so that only the self-learning branch, whose click opens
        // NextSwitchpointActivity, ends up enabled.
        switchpointPref.setEnabled(false);

        if (controlMode == 1) {
            controlTypePref.setSummary(R.string.homeTableManual);
            thermostatCategory.removePreference(accordingToPref);
            thermostatCategory.removePreference(switchpointPref);
        } else if (controlMode == 2) {
            if (dataManager.getUiStatus().isPowerAssist()) {
                controlTypePref.setSummary(R.string.homeTableFireplaceActive);
                thermostatCategory.addPreference(switchpointPref);
                thermostatCategory.removePreference(accordingToPref);
            } else if (dataManager.getUiStatus().isHumidityDetected()) {
                controlTypePref.setSummary(R.string.homeTableHolidayActive);
                thermostatCategory.removePreference(switchpointPref);
                thermostatCategory.removePreference(accordingToPref);
            } else if (dataManager.getUiStatus().isTodayAsSunday()) {
                controlTypePref.setSummary(R.string.homeTableTodaySunday);
                thermostatCategory.addPreference(switchpointPref);
                thermostatCategory.removePreference(accordingToPref);
            } else if (dataManager.getUiStatus().isSelfLearning()) {
                controlTypePref.setSummary(R.string.homeTableSelfLearning);
                thermostatCategory.removePreference(accordingToPref);
                thermostatCategory.addPreference(switchpointPref);
                switchpointPref.setEnabled(true);
            } else if (dataManager.getUiStatus().isHedEnabled()) {
                controlTypePref.setSummary(R.string.homeEntranceDetection);
                thermostatCategory.addPreference(accordingToPref);
                thermostatCategory.removePreference(switchpointPref);
                // accordingToPref is shown only in this branch, so its summary is filled only
                // here.
                refreshHedState();
            } else {
                controlTypePref.setSummary(R.string.homeTableClock);
                thermostatCategory.removePreference(accordingToPref);
                thermostatCategory.addPreference(switchpointPref);
            }
        }

        controlTypePref.setEnabled(true);
    }

    /**
     * Runs only for devices the boiler recognizer reports as not on/off; for others the hot water
     * entries stay as onCreate left them. On firmware passing isAtLeast21101, hot water shows only
     * when the raw hot water mode equals hotwater_active_raw and self-learning is off. Its
     * switchpoint entry additionally needs user mode 2, the custom DHW operation type and the
     * settings switch. Older firmware shows hot water always, and the switchpoint entry when the
     * settings switch allows it.
     */
    private void refreshDhwVisibility() {
        if (dataManager.getBoilerRecognizer().isNotOnOffDevice()) {
            if (dataManager.getFirmware().isAtLeast21101()) {
                if (dataManager.getHotWaterMode().equals(getString(R.string.hotwater_active_raw))
                        && dataManager.getUiStatus().isSelfLearning() == false) {
                    thermostatCategory.addPreference(hotWaterPref);
                    if (dataManager.getUiStatus().getUserMode() == 2
                            && dataManager.getDhwOperationType()
                                    .equals(getString(R.string.dhw_operation_custom))) {
                        if (SettingsDefaults.isDhwSwitchpointEnabled()) {
                            thermostatCategory.addPreference(hotWaterSwitchpointPref);
                        }
                    } else {
                        thermostatCategory.removePreference(hotWaterSwitchpointPref);
                    }
                } else {
                    thermostatCategory.removePreference(hotWaterPref);
                    thermostatCategory.removePreference(hotWaterSwitchpointPref);
                }
            } else {
                thermostatCategory.addPreference(hotWaterPref);
                if (SettingsDefaults.isDhwSwitchpointEnabled()) {
                    thermostatCategory.addPreference(hotWaterSwitchpointPref);
                }
            }
        }
    }

    /**
     * Maps the HED code from the UI status to the accordingToPref summary. Codes 1, 2 and 4 pick
     * fixed labels, code 3 shows the raw HED value, and anything else shows the stripes
     * placeholder.
     */
    private void refreshHedState() {
        String hedState ;

        if (dataManager.getUiStatus().getHedDbCode() == 2) {
            hedState = getString(R.string.homeHedStateManual);
        } else if (dataManager.getUiStatus().getHedDbCode() == 4) {
            hedState = getString(R.string.homeHedStateSleep);
        } else if (dataManager.getUiStatus().getHedDbCode() == 3) {
            hedState = dataManager.getUiStatus().getHedDbValue();
        } else if (dataManager.getUiStatus().getHedDbCode() == 1) {
            hedState = getString(R.string.homeHedStateAbsence);
        } else {
            hedState = getString(R.string.stripes);
        }

        // A raw value equal to the temporary-override string gets the same manual label as code 2.
        if (hedState.equals(getString(R.string.home_Controlled_temporary_override_strng))) {
            hedState = getString(R.string.homeHedStateManual);
        }

        accordingToPref.setSummary(hedState);
    }

    /**
     * Runs under the same device and firmware condition under which startRefreshing requests the
     * DHW data. The title depends on whether the system is hot water plus, and the summary is on
     * or off, colored by buildColoredSummary.
     */
    private void refreshDhw() {
        if (dataManager.getBoilerRecognizer().isNotOnOffDevice()) {
            if (dataManager.getFirmware().isAtLeast21101()) {
                int hotWaterStatusTitle = dataManager.isHotWaterSystemPlus() ? R.string.homeTableDHWState
                        : R.string.homeTableDHWStatePlate;
                int hotWaterStatusSummary = dataManager.getUiStatus().isDhwEnabled() ? R.string.stringOn
                        : R.string.stringOff;

                hotWaterPref.setTitle(hotWaterStatusTitle);
                hotWaterPref.setSummary(buildColoredSummary(hotWaterStatusSummary));
                // Humidity detected with controlMode 2 gives false; with controlMode 1, manual
                // mode overrides it and the entry stays enabled.
                hotWaterPref.setEnabled(!dataManager.getUiStatus().isHumidityDetected() || controlMode == 1);
            }
        }
    }

    /**
     * Sets the maintenance text before setStateSummaryColor, which recolors whatever summary is
     * present.
     */
    private void showMaintenance() {
        statePref.setSummary(R.string.homeStateMaintenance);
        setStateSummaryColor(true);
    }

    /**
     * Describes the next DHW switchpoint relative to the status clock. The switchpoint's name is
     * parsed as a day code and compared directly with Calendar.DAY_OF_WEEK, and its id is the
     * minute of day.
     */
    private void refreshHotWaterSwitchpoint() {
        ZoneSettings hotWaterSp = dataManager.getDhwNextSwitchpoint();
        Calendar calendar = dataManager.getUiStatus().getClock();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // A clock reading of 14:05 gives 5 + 14 * 60 = 845.
        int currentMinutesOfDay = calendar.get(Calendar.MINUTE)
                + (calendar.get(Calendar.HOUR_OF_DAY) * 60);

        if (hotWaterSp != null && hotWaterSp.enabled) {
            // Today's time is shown when the switchpoint falls later today, or when today counts
            // as Sunday and the switchpoint is on day 1 (Calendar.SUNDAY) and still ahead.
            if (((WeekProgram.parseDayCode(hotWaterSp.name) == dayOfWeek && currentMinutesOfDay < hotWaterSp.id))
                    || ((dataManager.getUiStatus().isTodayAsSunday()
                            && WeekProgram.parseDayCode(hotWaterSp.name) == 1
                            && currentMinutesOfDay < hotWaterSp.id))) {

                hotWaterSwitchpointPref.setSummary(formatSwitchpoint(hotWaterSp));

            } else {

                int hotWaterSwitchpointDay = WeekProgram.parseDayCode(hotWaterSp.name);
                int dayStringId = getWeekdayStringRes(hotWaterSwitchpointDay);

                // Tomorrow is either the day UiHelper.nextCyclic returns for today or, when
                // tomorrow counts as Sunday, day 1.
                if (hotWaterSwitchpointDay == UiHelper.nextCyclic(dayOfWeek)
                        || (hotWaterSwitchpointDay == 1
                            && dataManager.getUiStatus().isTomorrowAsSunday())) {

                    // A tomorrow switchpoint earlier in the day than now gets "tomorrow at" plus
                    // its time: now 845 and id 390 shows the 06:30 entry. A later one shows only
                    // the tomorrow label.
                    if (hotWaterSp.id < currentMinutesOfDay) {
                        String s = getString(R.string.tomorrow_at) + " ";

                        hotWaterSwitchpointPref.setSummary(s + formatSwitchpoint(hotWaterSp));
                    } else {
                        hotWaterSwitchpointPref
                                .setSummary(R.string.homeWeekTomorrow);
                    }
                } else {
                    // Switchpoints on later days show only the weekday name from
                    // getWeekdayStringRes.
                    hotWaterSwitchpointPref.setSummary(dayStringId);
                }
            }
        } else {
            hotWaterSwitchpointPref.setSummary(R.string.no_switchpoints);
        }
    }

    /**
     * A null outdoor reading leaves the current summary untouched; an error reading shows stripes.
     */
    private void refreshOutdoorTemp() {
        if (dataManager.getOutdoorTemp() != null) {
            if (!dataManager.getOutdoorTemp().isError()) {
                outdoorTempPref.setSummary(dataManager.getOutdoorTemp().temperature
                        .formatWithUnit(dataManager.getTemperatureStep()));
            } else {
                outdoorTempPref.setSummary(R.string.stripes);
            }
        }
    }

    /**
     * The entry is clickable only when a nonzero temperature step is known and either humidity is
     * not detected or manual mode overrides it.
     */
    private void refreshSetTemp() {
        String setPointText = dataManager.getUiStatus().getRoomTemperature()
                .formatWithUnit(dataManager.getTemperatureStep());
        setTargetTempPref.setSummary(setPointText);
        setTargetTempPref.setEnabled(
                dataManager.getTemperatureStep() != 0.0F
                        && (!dataManager.getUiStatus().isHumidityDetected() || controlMode == 1));
    }

    /**
     * Only not-on/off devices show a boiler state; for the others onCreate removed the boiler
     * category. The priority is: the BLE flag shows failure in red, then the maintenance flag,
     * then the burner info code for normal operation.
     */
    private void refreshBoilerState() {
        // boiler state
        if (dataManager.getBoilerRecognizer().isNotOnOff()) {
            if (dataManager.getUiStatus().isBleEnabled()) {
                statePref.setSummary(R.string.homeStateFailure);
                setStateSummaryColor(false);
            } else if (dataManager.getUiStatus().isBoilerMaintenanceRequired()) {
                // Ignition, short tap, closing valve and leak problems share the maintenance label
                // with the generic maintenance case. Only a refill need gets its own text, still
                // in the maintenance color.
                if (dataManager.isIgnitionProblem() || dataManager.isShortTap()
                        || dataManager.isClosingValve()
                        || dataManager.isSystemLeaking()) {
                    showMaintenance();
                } else if (dataManager.isRefillNeeded()) {
                    statePref.setSummary(R.string.boiler_refill_needed_title);
                    setStateSummaryColor(true);
                } else {
                    showMaintenance();
                }
            } else {
                ((SimulatorActivity) getActivity()).getTabLayout().setHighlighted(false);

                // Burner info codes 2 and 3 pick their own labels; every other value shows
                // standby.
                if (dataManager.getUiStatus().getBurnerInfo() == 2) {
                    statePref.setSummary(R.string.homeStateCVState);
                } else if (dataManager.getUiStatus().getBurnerInfo() == 3) {
                    statePref.setSummary(R.string.homeStateHotWaterOperation);
                } else {
                    statePref.setSummary(R.string.homeStateStandBy);
                }
            }
            statePref.setEnabled(true);
        }
    }

    /**
     * Central repaint, called from startRefreshing, each timer tick and each ui_status response.
     */
    private void refreshAll() {
        if (suppressRefresh) {
            suppressRefresh = false;
            return;
        }
        // Read before the control type, setpoint and hot water refreshes, since each of them
        // branches on controlMode.
        controlMode = dataManager.getUiStatus().getUserMode();
        refreshControlType();
        refreshDhwVisibility();

        // The clock switchpoint is refreshed only in program mode or while self-learning.
        if (controlMode == 2 || dataManager.getUiStatus().isSelfLearning()) {
            refreshClockSwitchpoint();

            // With an active hot water mode and a known next DHW switchpoint, the entry is
            // re-added and a fresh next switchpoint is requested. The response reaches
            // refreshHotWaterSwitchpoint through xmppUpdateListener.
            if (dataManager.getHotWaterMode().equals(getString(R.string.hotwater_active_raw))
                    && dataManager.getDhwNextSwitchpoint() != null
                    && !dataManager.getUiStatus().isSelfLearning()) {
                thermostatCategory.addPreference(hotWaterPref);
                dataManager.requestPutWith(R.string.xmpp_dhw_next_switch, xmppUpdateListener);
            }

        }

        // Called after the add and remove calls above, so the layouts match the entries currently
        // in the category.
        UiHelper.setClickableLayouts(thermostatCategory);

        currentRoomTempPref.setSummary(dataManager.getUiStatus().getWeatherTemperature()
                .formatWithUnit(dataManager.getTemperatureStep()));
        refreshSetTemp();
        refreshDhw();
        refreshBoilerState();
    }

    /**
     * Readings of 25.5 or below zero show dots and disable the entry. Otherwise an OpenTherm
     * boiler whose opentherm_switch_preference file lacks a true switch_value shows "--", and
     * every other case shows the value in the default locale plus " bar". For example, 1.5 prints
     * as "1.5 bar" in English and "1,5 bar" in German.
     */
    private void refreshWaterPressure() {
        float waterPressure = dataManager.getWaterPressure();
        // 25.5 and negative values are shown as "no reading"
        if (waterPressure != 25.5f && !(waterPressure < 0.0F)) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(
                    "opentherm_switch_preference", 0);
            if (dataManager.getBoilerRecognizer().getBoilerType() == BoilerRecognizer.BoilerType.OPENTHERM_BOILER
                    && !mSharedPreferences.getBoolean("switch_value", false)) {
                waterPressurePref.setSummary("--");
                waterPressurePref.setEnabled(true);
            } else {
                waterPressurePref.setSummary(NumberFormat.getInstance(Locale.getDefault())
                        .format(waterPressure) + " bar");
                waterPressurePref.setEnabled(true);
            }
        } else {
            waterPressurePref.setSummary(R.string.dots);
            waterPressurePref.setEnabled(false);
        }
    }

    /**
     * Repaints from cached data first, when a UI status exists, so the screen fills before any
     * response arrives. It then turns on the refreshing indicator, which the clock program
     * responses turn off. Each request names xmppUpdateListener, so its answer is routed to the
     * matching case there, and the method ends by starting the 10 s timer.
     */
    @Override
    public void startRefreshing() {
        super.startRefreshing();

        if (dataManager.getUiStatus() != null) {
            refreshAll();
            refreshWaterPressure();
            // A second refreshControlType after refreshAll gives the same result, since it reads
            // the same controlMode and status.
            refreshControlType();
        }
        refreshOutdoorTemp();
        setRefreshing(true);

        dataManager.requestPutWith(R.string.xmpp_home_ui_status, xmppUpdateListener);
        dataManager.requestPutWith(R.string.xmpp_temperature_step, xmppUpdateListener);
        dataManager.requestPutWith(R.string.xmpp_outdoor_temp, xmppUpdateListener);
        dataManager.requestPutWith(R.string.xmpp_weather_dependent, xmppUpdateListener);
        // Pressure and the boiler fault flags are fetched only for devices that have a boiler
        // state, matching refreshBoilerState.
        if (dataManager.getBoilerRecognizer().isNotOnOff()) {
            dataManager.requestPutWith(R.string.xmpp_home_water_press, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_home_ignition_problem, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_home_short_tap, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_home_closing_valve, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_home_system_leaking, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_home_refill_needed, xmppUpdateListener);
        }

        // The answer to this request triggers requestClockProgram in the listener.
        dataManager.requestPutWith(R.string.xmpp_clock_prog_active, xmppUpdateListener);

        // Uses the same device and firmware condition as refreshDhw and unloadData. Otherwise the
        // hot water entries are blanked and enabled, and the switchpoint entry gets the click
        // listener, whose branch shows the firmware not up to date dialog.
        if (dataManager.getBoilerRecognizer().isNotOnOffDevice() && dataManager.getFirmware().isAtLeast21101()) {
            dataManager.requestPutWith(R.string.xmpp_dhw_operation_mode, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_dhw_system, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_dhw_current_switch, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_dhw_operation_type, xmppUpdateListener);
            dataManager.requestPutWith(R.string.xmpp_dhw_next_switch, xmppUpdateListener);
        } else {
            hotWaterPref.setSummary("");
            hotWaterPref.setEnabled(true);
            hotWaterSwitchpointPref.setSummary("");
            hotWaterSwitchpointPref.setEnabled(true);
            hotWaterSwitchpointPref
                    .setOnPreferenceClickListener(preferenceClickListener);
        }
        // Requested only when firmware passes isAtLeast20702 and the cached status reports
        // self-learning; the response calls refreshClockSwitchpoint.
        if (dataManager.getFirmware().isAtLeast20702() && dataManager.getUiStatus() != null
                && dataManager.getUiStatus().isSelfLearning()) {
            dataManager.requestPutWith(R.string.xmpp_selflearning_ns, xmppUpdateListener);
        }

        refreshTimer.start();
    }

    /**
     * Starts refreshing when the network is connected, the state helper has not expired and the
     * gateway connection is active, or in demo mode regardless of those checks.
     */
    @Override
    public void loadData() {
        super.loadData();

        if ((UiHelper.isNetworkConnected(getActivity(), true) && !stateHelper.isExpired()
                        && dataManager.isRrcConnectionActive()) || dataManager.isDemoMode()) {
            if (!dataLoaded) {
                startRefreshing();
                dataLoaded = true;
            }
        }
    }

    /**
     * Reverses startRefreshing. It stops the timer, resets summaries to dots (or, for the hot
     * water entries of devices without DHW data, to an empty string), disables the editable
     * entries and detaches xmppUpdateListener.
     */
    public void unloadData() {
        refreshTimer.stop();
        outdoorTempPref.setSummary(R.string.dots);
        currentRoomTempPref.setSummary(R.string.dots);
        accordingToPref.setSummary(R.string.dots);
        switchpointPref.setSummary(R.string.dots);
        operatingModePref.setSummary(R.string.dots);
        statePref.setSummary(R.string.dots);
        setTargetTempPref.setEnabled(false);
        setTargetTempPref.setSummary(R.string.dots);
        controlTypePref.setEnabled(false);
        controlTypePref.setSummary(R.string.dots);
        hotWaterPref.setEnabled(false);
        if (dataManager.getBoilerRecognizer().isNotOnOffDevice() && dataManager.getFirmware().isAtLeast21101()) {
            hotWaterPref.setSummary(R.string.dots);
            hotWaterSwitchpointPref.setSummary(R.string.dots);
        } else {
            hotWaterPref.setSummary("");
            hotWaterSwitchpointPref.setSummary("");
        }
        waterPressurePref.setEnabled(false);
        waterPressurePref.setSummary(R.string.dots);
        dataManager.removeResponseListener(xmppUpdateListener);
        Logger.info(logTag, "MainHome unloadData");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match the startActivityForResult calls in the listener: 1 for HomeControl, 2 for
        // DhwControl.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) {
            // HomeControl returns the chosen mode in the "returnedData" extra, defaulting to -1,
            // and the control type display is repainted from it at once; suppressRefresh keeps the
            // next refreshAll from replacing it.
            controlMode = data.getIntExtra("returnedData", -1);
            refreshControlType();
            suppressRefresh = true;
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 2)) {
            // A DhwControl result repaints only the hot water entry.
            refreshDhw();
            suppressRefresh = true;
        }
    }

    /**
     * Finds the next heating switchpoint and writes it to switchpointPref. While self-learning it
     * comes from the data manager; otherwise from the week program returned by
     * UiHelper.getStatusLevel, given today's weekday, the minute of day and both Sunday overrides.
     * A null program leaves the summary unchanged.
     */
    public void refreshClockSwitchpoint() {
        Calendar calendar = dataManager.getUiStatus().getClock();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int currentMinutesOfDay = calendar.get(Calendar.MINUTE)
                + (calendar.get(Calendar.HOUR_OF_DAY) * 60);

        SwitchPoint switchpoint;
        if (dataManager.getUiStatus().isSelfLearning()) {
            switchpoint = dataManager.getNextSwitchpoint();
        } else {
            WeekProgram weekProgram = UiHelper.getStatusLevel(dataManager);
            if (weekProgram == null) {
                return;
            }
            switchpoint = weekProgram.findNextSwitchPoint(dayOfWeek, currentMinutesOfDay,
                    dataManager.getUiStatus().isTodayAsSunday(), dataManager.getUiStatus().isTomorrowAsSunday());
        }

        if (switchpoint != null) {
            // && binds tighter than ||, so this reads: the weekday is today, or (not self-learning
            // and today counts as Sunday and the switchpoint is on day 1).
            if (switchpoint.getWeekday() == dayOfWeek
                    || (!dataManager.getUiStatus().isSelfLearning()
                            && dataManager.getUiStatus().isTodayAsSunday())
                    && switchpoint.getWeekday() == 1) {
                // For a switchpoint dated today whose time has passed, no_switchpoints is shown.
                if (currentMinutesOfDay < switchpoint.minutesOfDay) {
                    switchpointPref.setSummary(formatNextSwitchpoint(switchpoint));
                } else {
                    switchpointPref.setSummary(R.string.no_switchpoints);
                }
            } else {
                int switchpointDay = switchpoint.getWeekday();
                int dayStringId = getWeekdayStringRes(switchpointDay);
                // Tomorrow matching mirrors refreshHotWaterSwitchpoint, except that the
                // tomorrow-as-Sunday case applies only outside self-learning.
                if (switchpointDay == UiHelper.nextCyclic(dayOfWeek) || ((!dataManager.getUiStatus().isSelfLearning())
                                && dataManager.getUiStatus().isTomorrowAsSunday() && switchpointDay == 1)) {
                    // Now 22:00 (1320) with a tomorrow switchpoint at 390 shows "tomorrow at" plus
                    // the formatted 06:30 entry; one at 23:00 (1380) shows only the tomorrow
                    // label.
                    if (switchpoint.minutesOfDay < currentMinutesOfDay) {
                        String tmrwString = getString(R.string.tomorrow_at) + " ";
                        switchpointPref.setSummary(tmrwString + formatNextSwitchpoint(switchpoint));
                    } else {
                        switchpointPref.setSummary(R.string.homeWeekTomorrow);
                    }
                } else {
                    switchpointPref.setSummary(dayStringId);
                }
            }
        } else {
            switchpointPref.setSummary(R.string.no_switchpoints);
        }
    }

    /**
     * One listener shared by the entries wired in onCreate and, for older devices, by
     * hotWaterSwitchpointPref in startRefreshing. It dispatches by identity against the stored
     * references, and returning true marks the click as handled.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == setTargetTempPref) {
                // Opens with the current room setpoint, the fixed 5.0 to 30.0 bounds and the
                // current step; the chosen value arrives in setpointChangeListener.
                TemperaturePickerDialog dialog = new TemperaturePickerDialog(
                                getActivity(),
                                dataManager.getUiStatus().getRoomTemperature(),
                                minTemperature,
                                maxTemperature,
                                dataManager.getTemperatureStep());

                dialog.setTitle(R.string.roomTableSetTemp);
                dialog.setPositiveButton(R.string.stringSave, null);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.addListener(setpointChangeListener);
                dialog.show();

                return true;
            } else if (preference == controlTypePref) {
                Intent intent = new Intent(getActivity(), HomeControl.class);
                // Passes the current mode under "set_clock"; request code 1 routes the result to
                // the HomeControl branch of onActivityResult.
                intent.putExtra("set_clock", controlMode);
                startActivityForResult(intent, 1);

                return true;
            } else if (preference == switchpointPref) {
                // Only self-learning has a detail screen; in other modes the click is consumed
                // with no action, and refreshControlType keeps the entry disabled there.
                if (dataManager.getUiStatus().isSelfLearning()) {
                    Intent intent = new Intent(getActivity(),
                                    NextSwitchpointActivity.class);
                    startActivity(intent);
                }

                return true;
            } else if (preference == hotWaterSwitchpointPref) {
                MultiChoiceDialogBuilder adb = new MultiChoiceDialogBuilder(
                                getActivity());
                adb.setTitle(R.string.not_available_title);
                adb.setMessage(R.string.firmware_not_up_to_date);
                adb.setPositiveButton(android.R.string.ok, null);
                adb.show();
            } else if (preference == hotWaterPref) {
                // Newer firmware opens DhwControl with request code 2, which onActivityResult
                // handles; older firmware gets the firmware not up to date dialog.
                if (dataManager.getFirmware().isAtLeast21101()) {
                    Intent intent = new Intent(getActivity(), DhwControl.class);
                    startActivityForResult(intent, 2);
                } else {
                    MultiChoiceDialogBuilder adb = new MultiChoiceDialogBuilder(
                                    getActivity());
                    adb.setTitle(R.string.not_available_title);
                    adb.setMessage(R.string.firmware_not_up_to_date);
                    adb.setPositiveButton(android.R.string.ok, null);
                    adb.show();
                }

                return true;
            } else if (preference == statePref) {
                // The state entry always opens the boiler error screen, whatever state is shown.
                Intent intent = new Intent(getActivity(), BoilerError.class);
                startActivity(intent);

                return true;
            } else if (preference == waterPressurePref) {
                Intent intent = new Intent(getActivity(), ManoMeterActivity.class);
                startActivity(intent);

                return true;
            }

            return false;
        }
    };

    /**
     * Receives the resource id of each completed request and repaints only the part of the screen
     * that id covers; ids without a case are ignored.
     */
    private RrcGatewayManager.ResponseListener xmppUpdateListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int resId) {
            // Responses are dropped while getActivity() returns null, so no preference or resource is
            // touched then.
            if (getActivity() == null) {
                return;
            }
            switch (resId) {
            case R.string.xmpp_dhw_next_switch:

                refreshHotWaterSwitchpoint();

                break;
            case R.string.xmpp_home_refill_needed:

                // refreshBoilerState reads the UI status, so a refill response that arrives before
                // any status exists is ignored.
                if (dataManager.getUiStatus() != null) {
                    refreshBoilerState();
                }

                break;
            case R.string.xmpp_home_ui_status:

                // refreshAll consumes suppressRefresh, so a status response right after a local
                // change is skipped.
                refreshAll();

                break;
            case R.string.xmpp_temperature_step:

                refreshSetTemp();

                break;
            case R.string.xmpp_weather_dependent:

                // The raw value is compared with the control_weather string; any other value shows
                // room control.
                if (dataManager.getWeatherDependent().equals(
                                getString(R.string.control_weather))) {
                    operatingModePref
                            .setSummary(R.string.weather_home_weather);
                } else {
                    operatingModePref.setSummary(R.string.homeTableRoomControl);
                }

                break;
            case R.string.xmpp_home_water_press:

                refreshWaterPressure();
                break;

            case R.string.xmpp_outdoor_temp:

                refreshOutdoorTemp();
                break;
            case R.string.xmpp_selflearning_ns:

                refreshClockSwitchpoint();
                break;
            case R.string.xmpp_dhw_operation_mode:

                // Hot water entries may have been added or removed, so the clickable layouts are
                // reapplied.
                refreshDhwVisibility();
                UiHelper.setClickableLayouts(thermostatCategory);
                break;
            case R.string.xmpp_dhw_current_switch:
            case R.string.xmpp_dhw_system:

                refreshDhw();
                break;
            case R.string.xmpp_clock_prog1:
            case R.string.xmpp_clock_prog0:
            case R.string.xmpp_clock_prog2:
                // Clock program data changes the switchpoint text only in mode 2. Every clock
                // program response ends the refreshing indicator started in startRefreshing.
                if (dataManager.getUiStatus().getUserMode() == 2) {
                    refreshClockSwitchpoint();
                }
                setRefreshing(false);
                break;
            case R.string.xmpp_clock_prog_active:
                // Chains the clock program request onto the same listener.
                dataManager.requestClockProgram(xmppUpdateListener);
                break;
            }
        }
    };

    /**
     * Applies a picked setpoint to the cached status, to the simulator and to the device. It
     * writes into the existing room temperature object, so later reads of the UI status see the
     * new value before any status response.
     */
    private TemperaturePickerDialog.SelectionListener setpointChangeListener = new TemperaturePickerDialog.SelectionListener() {
        @Override
        public void onTemperaturesSelected(FixedTemperature previousSetpoint,
                        FixedTemperature newSetpoint) {
            dataManager.getUiStatus().getRoomTemperature().setFrom(newSetpoint);
            dataManager.getUiStatus().getRoomTemperature().setFrom(newSetpoint);
            dataManager.getSimulator().setSetpointTemperature(newSetpoint);

            // Mode 2 sends the override status flag before the override temperature, mode 1 sends
            // a manual room temperature, and other modes send nothing.
            if (controlMode == 2) {
                dataHelper.sendManualTempOverrideStatus(true);
                dataHelper.sendManualTempOverride(dataManager.getUiStatus().getRoomTemperature());
            }
            if (controlMode == 1) {
                dataHelper.sendRoomTemperatureManual(dataManager.getUiStatus().getRoomTemperature());
            }
            setTargetTempPref.setSummary(dataManager.getUiStatus().getRoomTemperature()
                    .formatWithUnit(dataManager.getTemperatureStep()));
            setTargetTempPref.setEnabled(true);
            // Skips the next refreshAll so the summary set here is not repainted straight away.
            suppressRefresh = true;
        }
    };

    /**
     * Builds the screen from R.xml.home, backed by the "home" shared preferences file, then
     * removes entries that do not apply. The DHW switchpoint needs the settings switch and a
     * not-on/off device, and hot water needs a not-on/off device. The boiler category exists only
     * for not-on/off boilers, and water pressure inside it also needs the FcmPrefs setting and a
     * pump. Without the pressure entry, the state entry switches to the clickable_bottom layout.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getPreferenceManager().setSharedPreferencesName("home");
        inflatePreferences(R.xml.home);

        thermostatCategory = (PreferenceCategory) getPreferenceManager()
                        .findPreference(getString(R.string.mainHome_prefcat_thermostat));
        outdoorTempPref = findPreference2(getString(R.string.mainHome_pref_outdoortemp));
        currentRoomTempPref = findPreference2(getString(R.string.mainHome_pref_currentRoomTemp));
        setTargetTempPref = findPreference2(getString(R.string.mainHome_pref_setTargetTemp));
        controlTypePref = findPreference2(getString(R.string.mainHome_pref_controlType));
        accordingToPref = findPreference2(getString(R.string.mainHome_pref_accordingTo));
        switchpointPref = findPreference2(getString(R.string.mainHome_pref_switchpoint));
        operatingModePref = findPreference2(getString(R.string.mainHome_pref_operatingMode));
        hotWaterPref = findPreference2(getString(R.string.mainHome_pref_hotWater));
        hotWaterSwitchpointPref = findPreference2(getString(R.string.mainHome_pref_hotWaterSwitchPoint));
        if (!SettingsDefaults.isDhwSwitchpointEnabled() || !dataManager.getBoilerRecognizer().isNotOnOffDevice()) {
            thermostatCategory.removePreference(hotWaterSwitchpointPref);
        }

        if (!dataManager.getBoilerRecognizer().isNotOnOffDevice()) {
            thermostatCategory.removePreference(hotWaterPref);
        }
        statePref = findPreference2(getString(R.string.mainHome_pref_state));

        waterPressurePref = findPreference2(getString(R.string.mainHome_pref_waterPressure));
        if (dataManager.getBoilerRecognizer().isNotOnOff()) {
            if (!FcmPrefs.isWaterPressureEnabled() || !dataManager.getBoilerRecognizer().isNotOnOffPump()) {
                PreferenceCategory boilerCategory = (PreferenceCategory) findPreference2(
                                getString(R.string.mainHome_prefcat_boiler));
                boilerCategory.removePreference(waterPressurePref);
                statePref.setLayoutResource(R.layout.preference_layout_clickable_bottom);
            }
        } else {
            getPreferenceScreen().removePreference(
                    findPreference2(getString(R.string.mainHome_prefcat_boiler)));
        }
        setTargetTempPref.setOnPreferenceClickListener(preferenceClickListener);
        controlTypePref.setOnPreferenceClickListener(preferenceClickListener);
        switchpointPref.setOnPreferenceClickListener(preferenceClickListener);
        statePref.setOnPreferenceClickListener(preferenceClickListener);
        waterPressurePref.setOnPreferenceClickListener(preferenceClickListener);
        hotWaterPref.setOnPreferenceClickListener(preferenceClickListener);

        handler4 = new Handler();
        decimalFormat = UiHelper.createDecimalFormat(getActivity());
        // Ticks every 10000 ms (10 s). Ticks while isAdded() is false are logged and skipped.
        refreshTimer = new HandlerTimer(10000L,
                        new HandlerTimer.Callback() {

                    @Override
                    public void onTick() {
                        if (!isAdded()) {
                            Logger.debug(logTag,
                                            "MainHome fragment currently not "
                                                            + "attached to Home Activity, sequential task ignored");
                            return;
                        }

                        // Each tick repaints from the cached status without requesting a new one.
                        // It then asks for refill and pressure data on boilers and for the
                        // self-learning next switchpoint, whose responses update the screen
                        // through xmppUpdateListener.
                        if (dataManager.getUiStatus() != null) {
                            refreshAll();
                        }
                        if (dataManager.getBoilerRecognizer().isNotOnOff()) {
                            dataManager.requestPutWith(R.string.xmpp_home_refill_needed, xmppUpdateListener);
                            dataManager.requestPutWith(R.string.xmpp_home_water_press, xmppUpdateListener);
                        }
                        if (dataManager.getFirmware().isAtLeast20702()
                                        && dataManager.getUiStatus() != null
                                        && dataManager.getUiStatus()
                                                        .isSelfLearning()) {
                            dataManager.requestPutWith(R.string.xmpp_selflearning_ns, xmppUpdateListener);
                        }
                    }
                });
    }

    /**
     * Maps a Calendar day constant to its label; Sunday is checked after the switch, and any value
     * outside 1 to 7 returns 0.
     */
    private int getWeekdayStringRes(int switchpointDay) {
        switch (switchpointDay) {
        case Calendar.MONDAY:
            return R.string.homeWeekMonday;

        case Calendar.TUESDAY:
            return R.string.homeWeekTuesday;

        case Calendar.WEDNESDAY:
            return R.string.homeWeekWednesday;

        case Calendar.THURSDAY:
            return R.string.homeWeekThursday;

        case Calendar.FRIDAY:
            return R.string.homeWeekFriday;

        case Calendar.SATURDAY:
            return R.string.homeWeekSaturday;
        }
        if (switchpointDay == Calendar.SUNDAY) {
            return R.string.homeWeekSunday;
        } else {
            return 0;
        }
    }
}
