/*
 * Shows a preference screen for choosing between manual and program-driven control and for
 * toggling fireplace, today/tomorrow-as-Sunday and holiday mode, sending each change through an
 * RrcCommandSender. onCreate wires the preferences and listeners, reads the current mode from the
 * launching intent and prunes the radios to the ones the firmware and UI status support. Once the
 * session is ready, advanceSetupStep runs a request chain keyed on setupStep (0 holiday mode, 1
 * clock program, 2 fireplace, 3 day-as-Sunday slots, 4 finish). dayResponseListener moves
 * setupStep forward as each answer arrives, and the shared fields todaySlot, tomorrowSlot and the
 * editable flags decide which slot later toggles write to.
 */
package com.bosch.rrc.app.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitIconSwitchPreference;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.NefitRadioButtonPreference;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatException;

/**
 *
 * The home control screen.
 *
 */
public class HomeControl extends NefitPreferenceActivity {
    private static final String TAG = HomeControl.class.getSimpleName();
    private PreferenceCategory controlledByCategory;
    private NefitRadioButtonPreference clockRadio, hedRadio, manualRadio, selfLearningRadio;
    private NefitIconSwitchPreference todayAsSundayPref, tomorrowAsSundayPref, holidayModePref, fireplacePref;
    private Intent intent;
    /**
     * Number of date requests still outstanding in the day-as-Sunday round; raised for each active
     * slot in the active-flag responses and lowered as each date response arrives.
     */
    private int pendingDayRequests = 0;
    /**
     * Slot written when the user switches today-as-Sunday; starts at 10 and is swapped with
     * tomorrowSlot when a stored date shows the other editable slot already holds today or
     * tomorrow.
     */
    private int todaySlot = 10;
    private int tomorrowSlot = 11;
    /**
     * Position in the request chain: 0 before anything is requested, 1 to 3 while responses are
     * pending, 4 once everything has arrived.
     */
    private int setupStep = 0;
    /**
     * Cleared once a slot other than 10 or 11 is found holding today's date, so that later
     * responses for the same date cannot re-enable the toggle.
     */
    private boolean todayEditable = true;
    private boolean tomorrowEditable = true;
    private RrcCommandSender settingsStore;
    /**
     * Taken from the "set_clock" extra, defaulting to -1; 2 means the clock, HED or self-learning
     * radio is selected, 1 means manual, and several updates run only when it is 2.
     */
    private int controlMode;

    /**
     * Called for each day slot whose date came back; matches on the MM-DD string, so a slot
     * holding 05-14 counts as today on 14 May of any year.
     */
    private void updateToday(int day, String date) {
        String todayDate = getTodayDate();
        Logger.verbose(TAG, "Today: " + todayDate + ", enabled date: " + date);

        if (todayDate.equals(date)) {
            // Once an uneditable slot has claimed today this block is skipped, so the first such
            // slot wins and the toggle stays disabled.
            if(todayEditable) {
                todayAsSundayPref.setChecked(true);

                // Disable today/tomorrow-as-sunday if this day is equal
                // and this day was enabled already

                if (day == 10 || day == 11) {
                    // Enable today-must-be-sunday if this day is editable
                    Logger.info(TAG, "Today is sunday and editable.");
                    // Only slots 10 and 11 can be written from this screen; e.g. slot 11 holding
                    // today makes todaySlot 11 and tomorrowSlot 10, so switching either toggle
                    // writes the slot that matches its day.
                    if (controlMode == 2) {
                        todayAsSundayPref.setEnabled(true);
                    }
                    todayEditable = true;
                    todaySlot = day;
                    if (day == 10) {
                        tomorrowSlot = 11;
                    } else {
                        tomorrowSlot = 10;
                    }
                } else {
                    Logger.info(TAG, "Today is sunday and not editable.");
                    // A fixed slot for today (0 to 8 or 12) leaves the toggle shown as checked but
                    // locked.
                    todayAsSundayPref.setEnabled(false);
                    todayEditable = false;
                }
            }
        }
    }

    /**
     * Mirrors updateToday for tomorrow's date; when slot 10 holds tomorrow, tomorrowSlot becomes
     * 10 and todaySlot becomes 11.
     */
    private void updateTomorrow(int day, String date) {
        String tomorrowDate = getTomorrowDate();
        Logger.verbose(TAG, "Tomorrow date: " + tomorrowDate + ", enabled date: " + date);
        if (tomorrowDate.equals(date)) {
            if (tomorrowEditable) {
                tomorrowAsSundayPref.setChecked(true);

                // Disable today/tomorrow-as-sunday if this day is equal
                // and this day was enabled already

                if (day == 10 || day == 11) {
                    // Enable tomorrow-must-be-sunday if this day is editable
                    Logger.info(TAG, "Tomorrow is sunday and editable.");
                    if (controlMode == 2) {
                        tomorrowAsSundayPref.setEnabled(true);
                    }
                    tomorrowEditable = true;
                    tomorrowSlot = day;
                    if (day == 10) {
                        todaySlot = 11;
                    } else {
                        todaySlot = 10;
                    }
                } else {
                    Logger.info(TAG, "Tomorrow is sunday and not editable.");
                    tomorrowAsSundayPref.setEnabled(false);
                    tomorrowEditable = false;
                }
            }
    	}
    }

    /**
     * Applies the editable flags gathered during the day-slot round, but only in clock mode; in
     * manual mode the toggles are left as they are.
     */
    private void refreshSundayToggles() {
        if(controlMode == 2) {
            todayAsSundayPref.setEnabled(todayEditable);
            tomorrowAsSundayPref.setEnabled(tomorrowEditable);
        }
    }

    /**
     * The switch falls through on purpose: step 4 also does the step 3 and step 1/2 work, and step
     * 3 also refreshes holiday mode, so only controls whose data has already arrived get enabled;
     * step 0 enables nothing but the category.
     */
    private void setControlsEnabled(boolean enabled) {
        if (enabled) {
            switch (setupStep) {
                case 4:
                    refreshSundayToggles();
                case 3:
                    if (appState.getBoilerRecognizer().isModulatingBoiler()) {
                        fireplacePref.setEnabled(true);
                    }
                case 1:
                case 2:
                    updateHolidayState();
                    break;
                default:
                    break;
            }
        }

        // Disabling only touches the category; the individual preferences keep their own enabled
        // state for when the category is enabled again.
        controlledByCategory.setEnabled(enabled);
    }

    /**
     * Single listener for every request in the setup chain; each response id selects which step or
     * widget is updated next.
     */
    private RrcGatewayManager.ResponseListener dayResponseListener = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int caller) {
            switch (caller) {
                case R.string.xmpp_dayassunday_day0_date:
                case R.string.xmpp_dayassunday_day1_date:
                case R.string.xmpp_dayassunday_day2_date:
                case R.string.xmpp_dayassunday_day3_date:
                case R.string.xmpp_dayassunday_day4_date:
                case R.string.xmpp_dayassunday_day5_date:
                case R.string.xmpp_dayassunday_day6_date:
                case R.string.xmpp_dayassunday_day7_date:
                case R.string.xmpp_dayassunday_day8_date:
                case R.string.xmpp_dayassunday_day10_date:
                case R.string.xmpp_dayassunday_day11_date:
                case R.string.xmpp_dayassunday_day12_date:
                    // The same slot is checked against both today and tomorrow, because a stored
                    // date can match either one.
                    int day = getDayIndex(getApplicationContext(), caller);
                    updateToday(day, appState.getDayAsSunday(day).date);
                    updateTomorrow(day, appState.getDayAsSunday(day).date);
                    // When this reaches zero, the last pending date has arrived and the chain
                    // moves to the final step.
                    pendingDayRequests--;

                    // See if we're done, then move on to the next setup step(s).
                    if (pendingDayRequests == 0) {
                        setupStep = 4;
                        advanceSetupStep();
                    }
                    break;

                case R.string.xmpp_dayassunday_day0_active:
                case R.string.xmpp_dayassunday_day1_active:
                case R.string.xmpp_dayassunday_day2_active:
                case R.string.xmpp_dayassunday_day3_active:
                case R.string.xmpp_dayassunday_day4_active:
                case R.string.xmpp_dayassunday_day5_active:
                case R.string.xmpp_dayassunday_day6_active:
                case R.string.xmpp_dayassunday_day7_active:
                case R.string.xmpp_dayassunday_day8_active:
                case R.string.xmpp_dayassunday_day10_active:
                case R.string.xmpp_dayassunday_day11_active:
                case R.string.xmpp_dayassunday_day12_active:
                    // Only active slots get a follow-up date request; the date resource id is
                    // looked up by name from the slot index, so slot 7 asks for
                    // xmpp_dayassunday_day7_date.
                    int dayToPUT = getDayIndex(getApplicationContext(), caller);
                    if (appState.getDayAsSunday(dayToPUT).active) {
                        String dayResponseString = "xmpp_dayassunday_day" + dayToPUT + "_date";
                        int response = UiHelper.getStringResourceId(HomeControl.this, dayResponseString);
                        appState.requestPutWith(response, this);
                        pendingDayRequests++;
                    }

                    // See if we're done, then move on to the next setup step(s).
                    if (dayToPUT == 12) {
                        // Slot 12 is the last active flag requested in step 3, so its answer ends
                        // the active-flag round; if no date requests were started the chain
                        // finishes here, otherwise the last date response finishes it.
                        if (pendingDayRequests == 0) {
                            setupStep = 4;
                            advanceSetupStep();
                        }
                    }
                    break;

                // Holiday state is only redrawn in clock mode, since the holiday controls are not
                // enabled in manual mode.
                case R.string.xmpp_holiday_mode_activated:
                    if (controlMode == 2) {
                        updateHolidayState();
                    }
                    break;

                // The end time is the last of the three holiday requests made in step 0, so its
                // arrival moves the chain on to step 1.
                case R.string.xmpp_holiday_mode_end:
                    // Update the holiday mode summary
                    setupStep = 1;
                    advanceSetupStep();
                    updateHolidaySummary();
                    if (controlMode == 2) {
                        updateHolidayState();
                    }
                    break;

                // Any of the three clock-program responses counts as the program having arrived,
                // which moves the chain on to step 2.
                case R.string.xmpp_clock_prog0:
                case R.string.xmpp_clock_prog1:
                case R.string.xmpp_clock_prog2:
                    setupStep = 2;
                    advanceSetupStep();
                    break;

                // The active-program answer only triggers the program request; the chain advances
                // when the program responses handled above come back.
                case R.string.xmpp_clock_prog_active:
                    appState.requestClockProgram(dayResponseListener);
                    break;

                // Step 3 starts whether or not the fireplace toggle was redrawn, so manual mode
                // still completes the chain.
                case R.string.xmpp_fireplace:
                    if (controlMode == 2) {
                        updateFireplaceState();
                        fireplacePref.setEnabled(true);
                    }
                    setupStep = 3;
                    advanceSetupStep();
                    break;
            }
        }
    };

    /**
     * @return The day index parsed from the URI of the given string resource
     **/
    public static int getDayIndex(Context context, int item) {
        // Requires the resource text to contain at least five '/'-separated segments, with a
        // numeric tail in the fifth after its first three characters; e.g. a fifth segment "day12"
        // gives 12. Fewer segments throw ArrayIndexOutOfBoundsException and a non-numeric tail
        // throws NumberFormatException.
        String s = context.getString(item);
        String[] parts = s.split("/");
        int index = Integer.parseInt(parts[4].substring(3));
        return index;
    }
    
    
    /**
     * Uses the device locale's long date style, so the text differs from one locale to another.
     */
    public String formatLongDate(Calendar from) {
        return  DateFormat.getDateInstance(DateFormat.LONG).format(from.getTime());
    }

    public String formatTime(Calendar from) {
        return UiHelper.formatTime(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
    }
    

    /**
     * String formats the date.
     * @param day The day of the month
     * @param month The month (1-12)
     * @return The date as MM-DD
     **/
    private String formatDate(int day, int month) {
        // Month comes first; day 5 and month 3 give "03-05", the same MM-DD form that is compared
        // against the stored slot dates.
        String format = "%02d-%02d";
        String out = String.format(format, month, day);
        return out;
    }

    /**
     * Gets the current date in MM-DD format.
     * @return The current date
     **/
    private String getTodayDate() {
        // Calendar.MONTH is zero-based, hence the +1.
        Calendar cal = appState.getUiStatus().getClock();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;

        return formatDate(day, month);
    }

    /**
     * Gets tomorrow's date
     * @return The date as MM-DD
     **/
    private String getTomorrowDate() {
        // Cloned so that adding a day does not move the shared UI clock; on 31 December this gives
        // "01-01".
        Calendar cal = (Calendar) appState.getUiStatus().getClock().clone();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;

        return formatDate(day, month);
    }


    /**
     * Compares year, month and day as yyyyMMdd strings in the default time zone, so times on the
     * same calendar day match; a null calendar gives false.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String cal1Formatted = sdf.format(cal1.getTime());
            String cal2Formatted = sdf.format(cal2.getTime());
            return cal1Formatted.equals(cal2Formatted);
        } catch (IllegalFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates the fireplace preference from the current fireplace state.
     **/
    private void updateFireplaceState() {
        fireplacePref.setChecked(UiHelper.parseOnOff(appState.getFireplace()));
    }

    /**
     * On firmware below the 20906 check the holiday toggle is locked with a warning summary.
     * Otherwise it is only touched once setupStep is at least 1, meaning the holiday values have
     * been received.
     */
    private void updateHolidayState() {
        if (appState.getFirmware().isAtLeast20906()) {
            if (setupStep >= 1) {
            	Calendar from = appState.getHolidayMode().startTime;
            	Calendar to = appState.getHolidayMode().endTime;
                if (appState.getHolidayMode().startValid && from != null && to != null) {
                    // Checked only when the range is ordered and not yet over; a start of 1 May,
                    // an end of 10 May and a clock of 12 May give unchecked.
                    holidayModePref.setChecked(from.before(to) && to.after(appState.getUiStatus().getClock()));

                } else {
                    holidayModePref.setChecked(false);
                }
                updateHolidaySummary();
                holidayModePref.setEnabled(true);
            } else {
                return;
            }
        }
	    else {
        	holidayModePref.setEnabled(false);
        	holidayModePref.setSummary(R.string.unsupportedWarningFireplaceMode);
        }
    }

    /**
     * Cases fall through when a step has nothing to request: older firmware skips from 0 to 1, and
     * a boiler that is not modulating or has no fireplace skips from 2 to 3.
     */
    private void advanceSetupStep() {
        switch (setupStep) {
            case 0:
                // Request current holiday mode info
                if (appState.getFirmware().isAtLeast20906()) {
                    appState.requestPutWith(R.string.xmpp_holiday_mode_activated, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_holiday_mode_start, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_holiday_mode_end, dayResponseListener);
                    break;
                } else {
                    // Setting the step before falling into case 1 keeps setupStep in line with the
                    // request that is actually made.
                    setupStep = 1;
                }
            case 1:
                appState.requestPutWith(R.string.xmpp_clock_prog_active, dayResponseListener);
                break;
            case 2:
                if (appState.getBoilerRecognizer().isModulatingBoiler() && FcmPrefs.isFireplaceAvailable()) {
                    appState.requestPutWith(R.string.xmpp_fireplace, dayResponseListener);
                    break;
                } else {
                    setupStep = 3;
                }
            case 3:
                // Request the status of all dayAsSunday toggles
                pendingDayRequests = 0;
                // All twelve active-flag requests go out at once; the date requests they lead to
                // are counted in pendingDayRequests.
                if (appState.getBoilerRecognizer().isModulatingBoiler()) {
                    appState.requestPutWith(R.string.xmpp_dayassunday_day0_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day1_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day2_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day3_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day4_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day5_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day6_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day7_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day8_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day10_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day11_active, dayResponseListener);
                    appState.requestPutWith(R.string.xmpp_dayassunday_day12_active, dayResponseListener);
                } else {
                    // Without a modulating boiler there is nothing to wait for, so the fireplace
                    // toggle is locked and the chain jumps straight to step 4.
                    fireplacePref.setEnabled(false);
                    fireplacePref.setSummary(R.string.unsupportedWarningFireplaceMode);
                    setupStep = 4;
                    advanceSetupStep();
                }
                break;
            // End of the chain: the day toggles take their final enabled state and the progress
            // indicator started in onSessionReady is turned off.
            case 4:
                refreshSundayToggles();
                NefitActivity.setActivityProgress(this, false);
                break;
        }
    }

    @Override
    protected void onSessionReady() {
        super.onSessionReady();

        // Shown until step 4 is reached; if a response never arrives the indicator stays on.
        NefitActivity.setActivityProgress(this, true);

        // setupStep is 0 after onCreate, so this starts the chain at the holiday request.
        advanceSetupStep();

        if (appState.getBoilerRecognizer().isModulatingBoiler() && FcmPrefs.isFireplaceAvailable()) {
            updateFireplaceState();
        }
        // The checked state is taken from UI status right away, and the day-slot responses can
        // adjust it later.
        todayAsSundayPref.setChecked(appState.getUiStatus().isTodayAsSunday());
        tomorrowAsSundayPref.setChecked(appState.getUiStatus().isTomorrowAsSunday());
        updateHolidayState();
    }


    /**
     * Handles clicks on the fireplace, day-as-Sunday and holiday mode preferences.
     */
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        // Returning true for the handled preferences consumes the click, so the framework does not
        // also flip the switch.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == fireplacePref) {
            	if (appState.getBoilerRecognizer().isModulatingBoiler()) {
                    Intent intent = new Intent(HomeControl.this, FireplaceActivity.class);
                    startActivity(intent);
                }
                return true;
            } else if (preference == todayAsSundayPref) {
            	 // Because the click is consumed, the toggle is flipped by hand and the change
            	 // listener is called directly with the new value, so the command is still sent.
            	 todayAsSundayPref.setChecked(!todayAsSundayPref.isChecked());
                 todayAsSundayPref.getOnPreferenceChangeListener().onPreferenceChange(todayAsSundayPref, todayAsSundayPref.isChecked());
                return true;
            } else if (preference == tomorrowAsSundayPref) {
            	tomorrowAsSundayPref.setChecked(!tomorrowAsSundayPref.isChecked());
                tomorrowAsSundayPref.getOnPreferenceChangeListener().onPreferenceChange(tomorrowAsSundayPref, tomorrowAsSundayPref.isChecked());
                return true;
            } else if (preference == holidayModePref) {
                Intent intent = new Intent(HomeControl.this, HolidayModeActivity.class);
                startActivity(intent);
                return true;
            }
            return false;
        }
    };

    /**
     * Sends each toggle change to the device and keeps local state in step; returning true lets
     * the preference keep the new value.
     */
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference == fireplacePref) {
                // The command is sent and the local copy updated together, so the screen does not
                // wait for a read-back.
                settingsStore.sendFireplace(UiHelper.toOnOff((Boolean) newValue));
                appState.setFireplace(UiHelper.toOnOff((Boolean) newValue));
                if ((Boolean) newValue) {
                    Intent intent = new Intent(HomeControl.this, FireplaceActivity.class);
                    startActivity(intent);
                    FireplaceActivity.scheduleAlarm(getApplicationContext(), appState);
                } else {
                    FireplaceActivity.cancelAlarm(getApplicationContext());
                }
                return true;
            } else if (preference == todayAsSundayPref) {
                if ((Boolean) newValue) {
                    // The date is written before the active flag, so the slot is switched on with
                    // today's date in place.
                    settingsStore.sendDayDate(todaySlot, getTodayDate());
                    settingsStore.sendDayActive(todaySlot, true);
                } else {
                    // Switching off only clears the active flag; the slot's stored date is left as
                    // it is.
                    settingsStore.sendDayActive(todaySlot, false);
                }
                return true;
            } else if (preference == tomorrowAsSundayPref) {
                if ((Boolean) newValue) {
                    settingsStore.sendDayDate(tomorrowSlot, getTomorrowDate());
                    settingsStore.sendDayActive(tomorrowSlot, true);
                } else {
                    settingsStore.sendDayActive(tomorrowSlot, false);
                }
                return true;
            } else if (preference == holidayModePref) {
                if ((Boolean) newValue) {
                    updateHolidaySummary();
                    Intent intent = new Intent(HomeControl.this, HolidayModeActivity.class);
                    intent.putExtra("justenabled", true);
                    startActivity(intent);
                    // Starts holiday mode right after launching the holiday screen, with
                    // "justenabled" telling that screen it was opened by the toggle.
                    HolidayModeActivity.activateHolidayMode(appState, settingsStore);
                } else {
                    holidayModePref.setSummary(null);
                    // Cleared locally so that updateHolidayState and updateHolidaySummary show the
                    // mode as off without waiting for the device.
                    appState.getHolidayMode().startValid = false;
                    settingsStore.sendHolidayModeActivated(false);
                }
                return true;
            } else {
                return false;
            }
        }
    };
    
    /**
     * Builds "from <start>" while the start is still ahead, otherwise "homecoming <end>" while the
     * end is still ahead, showing a time when the moment falls today and a long date otherwise;
     * nothing is shown when the start is not valid or both moments have passed.
     */
    public void updateHolidaySummary() {
        Calendar from = appState.getHolidayMode().startTime;
        Calendar to = appState.getHolidayMode().endTime;
        StringBuilder result = new StringBuilder();
        if (appState.getHolidayMode().startValid) {
        	
        	Calendar current = appState.getUiStatus().getClock();
        	
        	// A start earlier than the clock falls through to the homecoming branch, so a running
        	// holiday shows its end.
        	if (from != null && current.before(from)) {
            	result.append(getString(R.string.holidaySetFrom));
            	result.append(" ");
            	if (isSameDay(from, current)) {
            		result.append(formatTime(from));
            	} else {
            		result.append(formatLongDate(from));
            	}
            } else if (to != null && current.before(to)) {
            	result.append(getString(R.string.holidaySetHomecoming));
            	result.append(" ");
            	if (isSameDay(to, current)) {
            		result.append(formatTime(to));
            	} else {
            		result.append(formatLongDate(to));
            	}
            }
        }
        String resultString = result.toString();
        
        // An empty text becomes a null summary, which hides the summary line.
        holidayModePref.setSummary(resultString.equals("") ? null : resultString);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences from this screen are kept in their own shared-preferences file, apart from
        // the app's default one.
        getPreferenceManager().setSharedPreferencesName("pref_con_radio");
        inflatePreferences(R.xml.home_control);
        controlledByCategory = (PreferenceCategory) findPreference(getString(R.string.controlledbyTableSecondHeader));

        fireplacePref = (NefitIconSwitchPreference) findPreference("fireplace");
        clockRadio = (NefitRadioButtonPreference) findPreference("clock");
        hedRadio = (NefitRadioButtonPreference) findPreference("hed");
        manualRadio = (NefitRadioButtonPreference) findPreference("manual");
        todayAsSundayPref = (NefitIconSwitchPreference) findPreference("todayassunday");
        tomorrowAsSundayPref = (NefitIconSwitchPreference) findPreference("tomorrowassunday");
        holidayModePref = (NefitIconSwitchPreference) findPreference("holidaymode");
        selfLearningRadio = (NefitRadioButtonPreference) findPreference("selflearning");

        fireplacePref.setOnPreferenceClickListener(clickListener);
        todayAsSundayPref.setOnPreferenceClickListener(clickListener);
        tomorrowAsSundayPref.setOnPreferenceClickListener(clickListener);
        holidayModePref.setOnPreferenceClickListener(clickListener);

        fireplacePref.setOnPreferenceChangeListener(changeListener);
        todayAsSundayPref.setOnPreferenceChangeListener(changeListener);
        tomorrowAsSundayPref.setOnPreferenceChangeListener(changeListener);
        holidayModePref.setOnPreferenceChangeListener(changeListener);

        settingsStore = new RrcCommandSender(this);

        intent = getIntent();
        // The same intent is later returned as the activity result, carrying "returnedData" for
        // the chosen mode.
        controlMode = intent.getIntExtra("set_clock", -1);
        // All three program radios are checked in clock mode because only one of them stays on
        // screen after the removal below. With -1 neither branch runs and the radios keep their
        // inflated state.
        if (controlMode == 2) {
            clockRadio.setChecked(true);
            hedRadio.setChecked(true);
            selfLearningRadio.setChecked(true);
            // setupStep is still 0 here, so this only enables the category; the individual
            // controls are enabled as their data arrives.
            setControlsEnabled(true);
        }

        else if (controlMode == 1) {
            manualRadio.setChecked(true);
            setControlsEnabled(false);
        }

        // Handles the mode radios together: choosing any program radio sends clock mode, choosing
        // manual sends manual mode and unchecks the others.
        Preference.OnPreferenceChangeListener modeChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference == hedRadio || preference == clockRadio
                        || preference == selfLearningRadio) {
                    // Compares references against the boxed true value, so only that exact Boolean
                    // instance counts as a selection.
                    if (newValue == (Boolean) true) {
                        controlMode = 2;
                        manualRadio.setChecked(false);
                        settingsStore.setUserModeClock();
                        intent.putExtra("returnedData", 2);
                        setControlsEnabled(true);
                    }
                } else if (preference == manualRadio) {
                    if (newValue == (Boolean) true) {
                        controlMode = 1;
                        clockRadio.setChecked(false);
                        hedRadio.setChecked(false);
                        selfLearningRadio.setChecked(false);
                        settingsStore.setUserModeManual();
                        intent.putExtra("returnedData", 1);
                        setControlsEnabled(false);
                    }
                }
                // The result is set on every change, including deselection, so the caller always
                // gets RESULT_OK with the last mode put into the intent.
                setResult(RESULT_OK, intent);
                // Returning false stops the framework from storing the value itself; the radio
                // states are set explicitly above.
                return false;
            }
        };

        clockRadio.setOnPreferenceChangeListener(modeChangeListener);
        hedRadio.setOnPreferenceChangeListener(modeChangeListener);
        manualRadio.setOnPreferenceChangeListener(modeChangeListener);
        selfLearningRadio.setOnPreferenceChangeListener(modeChangeListener);

        // Without fireplace support the switch is removed entirely rather than shown locked.
        if (!FcmPrefs.isFireplaceAvailable()) {
            // this removes "fireplace" only if it is found
            controlledByCategory.removePreference(fireplacePref);
        }

        // remove not needed Preferences UI view
        if (appState.getFirmware().isAtLeast21400() && appState.getUiStatus() != null && appState.getUiStatus().isHedEnabled()) {
            // hide clock and self-learning preference
            getPreferenceScreen().removePreference(clockRadio);
            // HED mode on firmware 21400 and up is checked first, so it wins over self-learning
            // when both are reported; only the HED and manual radios remain.
            getPreferenceScreen().removePreference(selfLearningRadio);
        } else if (appState.getFirmware().isAtLeast20702() && appState.getUiStatus() != null && appState.getUiStatus().isSelfLearning()) {
            // hide clock and hed preference
            getPreferenceScreen().removePreference(clockRadio);
            // Self-learning on firmware 20702 and up leaves only the self-learning and manual
            // radios.
            getPreferenceScreen().removePreference(hedRadio);
        } else {
            // hide hed and self-learning preference
            getPreferenceScreen().removePreference(hedRadio);
            // In every other case, including a null UI status, only the clock and manual radios
            // remain.
            getPreferenceScreen().removePreference(selfLearningRadio);
        }

        // Resets the chain so that onSessionReady starts from the holiday request.
        setupStep = 0;
    }
}
