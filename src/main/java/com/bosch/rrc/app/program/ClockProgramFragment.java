/*
 * Shows the weekly clock program in a ProgramView and lets the user pick the active program, edit
 * the night and away temperatures of clock program 2 when HED is on, and set the hot water
 * options. startRefreshing sets up the controls and sends requests through
 * dataManager.requestPutWith, each answered on mProgramChangeListener by message id. Each response
 * stores a program or a setting, and refreshProgramState then redraws through updateProgramView
 * once every program the current mode needs has arrived. User changes go out through dataHelper
 * and are copied into dataManager so later redraws see them. onCreateView must run before
 * startRefreshing, because the refresh code uses the views that the init methods look up.
 */
package com.bosch.rrc.app.program;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.BaseRefreshFragment;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitRadioButton;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.app.main.NoConnection;
import com.bosch.rrc.app.main.SelectClockProgramActivity;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.TemperatureLimits;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

/**
 * This fragment allows to view and edit the clock program.
 */
public class ClockProgramFragment extends BaseRefreshFragment {

    /**
     * Log tag, used when the clock program is not full.
     */
    private static final String TAG = ClockProgramFragment.class.getSimpleName();

    private ProgramView mProgramView;
    private LinearLayout mSelectClockProgramLayout;
    private LinearLayout mClockSettingsHolder;
    private View mAdjustDivider;
    private View mAdjustDivider2;
    private LinearLayout mHedNightLayout;
    private LinearLayout mHedAwayLayout;
    private TextView mHedNightSummary;
    private TextView mHedAwaySummary;
    private PreferenceLayout mDhwAdjustedProgramLayout;
    private PreferenceLayout mDhwFollowClockLayout;
    private PreferenceLayout mDhwOffSleepLayout;
    private PreferenceLayout mDhwOffAbsenceLayout;
    private PreferenceLayout mDhwCustomProgramLayout;
    private SwitchCompat mDhwSwitch;
    private NefitRadioButton mFollowRadio;
    private NefitRadioButton mCustomRadio;
    private SwitchCompat mDhwOffNightSwitch;
    private SwitchCompat mDhwOffAbsenceSwitch;

    /**
     * Holds the current clock program
     */
    private WeekProgram mClockProgram;
    /**
     * Night and away temperatures of the hed program.
     */
    private SetpointTemperature mNightTemperature = SetpointTemperature.createDefault();
    private SetpointTemperature mAwayTemperature = SetpointTemperature.createDefault();
    /**
     * Counts redraws in a row that found the clock program not full. It goes back to 0 after any
     * successful draw; see updateProgramView for when the retries stop.
     */
    private int mRetryCount = 0;
    /**
     * Hot water program shown when the hot water type is custom. It is loaded from DHW program 0,
     * 1 or 2 to match the active clock program, and updateProgramView waits for it on firmware
     * with hot water enabled.
     */
    private ScheduleManager mCustomProgram;
    /**
     * Learned week program drawn instead of the clock program while self-learning is active.
     */
    private WeekSchedule mLearnedProgram;
    /**
     * Index of the active clock program (0, 1 or 2) set by setProgram and passed to
     * DayProgramActivity when a day is opened; -1 until a program has been set.
     */
    private int mSelectedProgram = -1;

    private OnClickListener mHotWaterInfoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the hot water info dialog; attached to the info button in onCreateView.
            showHotWaterInfo();
        }
    };

    /**
     * Listen on clicks on the night and away temperature.
     */
    private OnClickListener mHedClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same listener serves both HED rows, so the view id picks the dialog. The type
            // string passed along is later compared in the dialog callback to choose which switch
            // point index to update.
            int id = v.getId();
            switch (id) {
                case R.id.hed_night_layout:
                    showTemperatureDialog(R.string.hedNightTemp, mNightTemperature, "hed_night_temperature");
                    break;

                case R.id.hed_away_layout:
                    showTemperatureDialog(R.string.hedAbsentTemp, mAwayTemperature, "hed_away_temperature");
                    break;
                default:
                    break;
            }
        }
    };

    private OnClickListener mSelectProgramListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the activity for choosing another clock program. The row is only enabled once
            // the active program is known.
            Intent intent = new Intent(getActivity(), SelectClockProgramActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Listen on clicks on one day of the week.
     */
    private ProgramView.OnDayClickListener mDayClickListener = new ProgramView.OnDayClickListener() {
        @Override
        public void onDayClick(int day) {
            // The day value comes from ProgramView; the program index tells DayProgramActivity
            // which clock program to edit.
            Intent intent = new Intent(getActivity(), DayProgramActivity.class);
            intent.putExtra("week_day_extra", day);
            intent.putExtra("program_extra", mSelectedProgram);
            startActivity(intent);
        }
    };

    /**
     * The listener for XMPP response.
     */
    private RrcGatewayManager.ResponseListener mProgramChangeListener
            = new RrcGatewayManager.ResponseListener() {

        /**
         * Handles responses from the xmpp connection object.
         */
        @Override
        public void onResponse(int messageId) {
            // Responses may arrive after the fragment has left its activity; getString and
            // startActivity below need one.
            if (getActivity() == null) {
                return;
            }
            switch (messageId) {
                // Get and parse the current value of the clock program.
                case R.string.xmpp_clock_prog2:
                    // Program 2 responses only count while program 2 is active; otherwise the data
                    // is ignored.
                    if (dataManager.getProgramActive() == 2) {
                        /**
                         * Use the prepared clock program when HED is active.
                         */
                        WeekProgram clockProgram;
                        // With HED enabled, program 2 is first initialized and sent back if the
                        // device has no valid one yet, so the HED rows always have temperatures to
                        // show.
                        if (dataManager.getUiStatus() != null) {
                            clockProgram = dataManager.getUiStatus().isHedEnabled() ?
                                    prepareClockProgram() : dataManager.getProgram2();
                        } else {
                            clockProgram = dataManager.getProgram2();
                        }
                        setProgram(clockProgram,
                                2);
                        // Without hot water support, or with hot water disabled, nothing else is
                        // awaited, so the view is redrawn now. Otherwise the redraw waits for the
                        // hot water program response.
                        if (!dataManager.getFirmware().isAtLeast21101Fourth()
                                || !dataManager.getUiStatus().isDhwEnabled()) {
                            refreshProgramState();
                            return;
                        }
                    }
                    break;
                case R.string.xmpp_home_ui_status:
                    showProgramState();
                    break;
                case R.string.xmpp_learned_program:
                    // When hot water is enabled, the hot water program for active program 0 or 1
                    // is requested. Its own response will redraw the view again.
                    mLearnedProgram = dataManager.getLearnedProgram();
                    if (dataManager.getUiStatus().isDhwEnabled()) {
                        switch (dataManager.getProgramActive()) {
                            case 0:
                                dataManager.requestPutWith(
                                        R.string.xmpp_dhw_program_0,
                                        mProgramChangeListener);
                                break;
                            case 1:
                                dataManager.requestPutWith(
                                        R.string.xmpp_dhw_program_1,
                                        mProgramChangeListener);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // There is no hot water break here, so execution continues into the next
                        // case. mCustomProgram is set from DHW program 0 and the view is redrawn a
                        // second time.
                        refreshProgramState();
                    }
                    //Break is intentionally missing here
                case R.string.xmpp_dhw_program_0:
                    //get and parse current value of the dhw program
                    mCustomProgram = dataManager.getDhwProgram0();
                    // Each hot water program response replaces the custom program and redraws. The
                    // redraw only proceeds once the clock or learned program is also present.
                    mProgramView.setCustomProgram(mCustomProgram);
                    refreshProgramState();
                    break;
                case R.string.xmpp_dhw_program_1:
                    mCustomProgram = dataManager.getDhwProgram1();
                    mProgramView.setCustomProgram(mCustomProgram);
                    refreshProgramState();
                    break;
                case R.string.xmpp_dhw_program_2:
                    mCustomProgram = dataManager.getDhwProgram2();
                    mProgramView.setCustomProgram(mCustomProgram);
                    refreshProgramState();
                    break;
                case R.string.xmpp_clock_prog1:
                    // Ignored unless program 1 is still the active one, so a late answer for
                    // another program cannot replace the shown program.
                    switch (dataManager.getProgramActive()) {
                        case 1:
                            setProgram(dataManager.getProgram1(),
                                    1);
                            // Same rule as for program 2: refresh at once unless a hot water
                            // program response is still to come.
                            if (!dataManager.getFirmware().isAtLeast21101Fourth()
                                    || !dataManager.getUiStatus().isDhwEnabled()) {
                                refreshProgramState();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case R.string.xmpp_clock_prog0:
                    // Same handling as program 1, for clock program 0.
                    switch (dataManager.getProgramActive()) {
                        case 0:
                            setProgram(dataManager.getProgram0(),
                                    0);
                            if (!dataManager.getFirmware().isAtLeast21101Fourth()
                                    || !dataManager.getUiStatus().isDhwEnabled()) {
                                refreshProgramState();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case R.string.xmpp_clock_prog_active:
                    // The active program index is now known, so the selector shows its name and
                    // becomes clickable. The clock program itself is fetched next.
                    setProgramSummary(mSelectClockProgramLayout,
                            dataManager.getProgramActive());
                    mSelectClockProgramLayout.setEnabled(true);
                    dataManager.requestClockProgram(mProgramChangeListener);

                    // Programs 0 and 1 have matching hot water programs that are fetched here.
                    // Program 2's hot water program is requested in showProgramState on the HED
                    // path instead.
                    if (dataManager.getFirmware().isAtLeast21101Fourth()
                            && dataManager.getUiStatus().isDhwEnabled()) {
                        switch (dataManager.getProgramActive()) {
                            case 0:
                                dataManager.requestPutWith(
                                        R.string.xmpp_dhw_program_0,
                                        mProgramChangeListener);
                                break;
                            case 1:
                                dataManager.requestPutWith(
                                        R.string.xmpp_dhw_program_1,
                                        mProgramChangeListener);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case R.string.xmpp_dhw_operation_mode:
                    // The hot water section opens only when the reported mode equals the active
                    // raw value and self-learning is off. For example, mode active with
                    // self-learning on still keeps it closed.
                    setDhwEnabledUi(
                            dataManager.getHotWaterMode().equals(getString(R.string.hotwater_active_raw))
                                    && !dataManager.getUiStatus().isSelfLearning());
                    mDhwAdjustedProgramLayout
                            .setEnabled(!dataManager.getUiStatus().isSelfLearning());
                    if (!dataManager.getUiStatus().isSelfLearning()) {
                        mDhwAdjustedProgramLayout.setSummary(null);
                    }
                    break;
                case R.string.xmpp_dhw_operation_type:
                    // Listeners are removed while the radios are set from the device value, so
                    // this update is not sent back to the device as a user change.
                    mFollowRadio.setOnCheckedChangeListener(null);
                    mCustomRadio.setOnCheckedChangeListener(null);
                    // A type matching neither string leaves both radios as they were.
                    if (dataManager.getDhwOperationType()
                            .equals(getString(R.string.dhw_operation_follow))) {
                        selectFollowMode();
                    } else if (dataManager.getDhwOperationType()
                            .equals(getString(R.string.dhw_operation_custom))) {
                        selectCustomMode();
                    }

                    // Both rows start disabled in initDhwViews and are enabled once the type has
                    // been read.
                    mDhwFollowClockLayout.setEnabled(true);
                    mDhwCustomProgramLayout.setEnabled(true);
                    mFollowRadio
                            .setOnCheckedChangeListener(mCheckedChangeListener);
                    mCustomRadio
                            .setOnCheckedChangeListener(mCheckedChangeListener);
                    break;
                case R.string.xmpp_dhw_off_night:
                    // The switch listener is detached so that showing the stored value does not
                    // resend it.
                    mDhwOffNightSwitch.setOnCheckedChangeListener(null);
                    mProgramView.setDhwOffNight(dataManager.isDhwOffDuringNight());
                    mDhwOffNightSwitch.setChecked(dataManager.isDhwOffDuringNight());
                    mDhwOffNightSwitch
                            .setOnCheckedChangeListener(mCheckedChangeListener);
                    // In custom mode the row stays as it was, since selectCustomMode disables the
                    // night and absence rows.
                    if (dataManager.getDhwOperationType()
                            .equals(getString(R.string.dhw_operation_follow))) {
                        mDhwOffNightSwitch.setEnabled(true);
                    }
                    break;
                case R.string.xmpp_dhw_off_absence:
                    // Same pattern as the night switch: detach, show the device value, reattach,
                    // and enable only in follow mode.
                    mDhwOffAbsenceSwitch
                            .setOnCheckedChangeListener(null);
                    mProgramView.setDhwOffAbsence(dataManager.isDhwOffDuringAbsence());
                    mDhwOffAbsenceSwitch.setChecked(dataManager.isDhwOffDuringAbsence());
                    mDhwOffAbsenceSwitch
                            .setOnCheckedChangeListener(mCheckedChangeListener);
                    if (dataManager.getDhwOperationType()
                            .equals(getString(R.string.dhw_operation_follow))) {
                        mDhwOffAbsenceSwitch.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private OnClickListener mPreferenceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicking a row flips the widget that initDhwViews placed in it. The flip fires
            // mCheckedChangeListener just as a direct tap on the widget would. Each view using
            // this listener must be a PreferenceLayout whose widget is a CompoundButton.
            PreferenceLayout layout = (PreferenceLayout) v;
            CompoundButton button = (CompoundButton) layout.getWidget();
            button.toggle();
        }
    };

    private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Radios react only to becoming checked. Unchecking the other radio fires a false
            // event that matches no branch. Each branch updates the view, sends the value to the
            // device and copies it into dataManager.
            if (buttonView == mFollowRadio && isChecked) {
                selectFollowMode();
                dataHelper.sendDhwOperationType(getString(R.string.dhw_operation_follow));
                dataManager.setDhwOperationType(getString(R.string.dhw_operation_follow));
            } else if (buttonView == mCustomRadio && isChecked) {
                selectCustomMode();
                dataHelper.sendDhwOperationType(getString(R.string.dhw_operation_custom));
                dataManager.setDhwOperationType(getString(R.string.dhw_operation_custom));
            } else if (buttonView == mDhwSwitch) {
                // The same string resource pair is used for sending the mode and for caching it,
                // so the xmpp_dhw_operation_mode check compares against what was sent.
                setDhwEnabledUi(isChecked);
                dataHelper.sendDhwOperationMode(getString(isChecked ? R.string.hotwater_active_raw : R.string.hotwater_inactive_raw));
                dataManager.setHotWaterMode(getString(isChecked ? R.string.hotwater_active_raw : R.string.hotwater_inactive_raw));
            } else if (buttonView == mDhwOffNightSwitch) {
                mProgramView.setDhwOffNight(isChecked);
                dataHelper.sendDhwOffNight(isChecked);
                dataManager.setDhwOffDuringNight(isChecked);
            } else if (buttonView == mDhwOffAbsenceSwitch) {
                mProgramView.setDhwOffAbsence(isChecked);
                dataHelper.sendDhwOffAbsence(isChecked);
                dataManager.setDhwOffDuringAbsence(isChecked);
            }
        }
    };


    /**
     * Clear clock program view.
     */
    private void resetProgramView() {
        // Leaves the view empty and ignores day clicks until a full program is drawn again.
        mProgramView.clearProgram();
        setProgramClickable(false);
    }

    /**
     * Update program view to illustrate current clock program.
     */
    private void updateProgramView() {

        // Responses can call this after the view is destroyed.
        if (getActivity() == null || getView() == null) {
            return;
        }

        // Nothing happens until the program needed for the current mode has arrived. That means
        // the clock program when not self-learning, the learned program when self-learning, and
        // also the hot water program on supporting firmware with hot water enabled. Later
        // responses call this again.
        if (!((mClockProgram == null && !dataManager.getUiStatus().isSelfLearning())
                || (mLearnedProgram == null && dataManager.getUiStatus().isSelfLearning())
                || (dataManager.getFirmware().isAtLeast21101Fourth() && dataManager.getUiStatus()
                .isDhwEnabled() && mCustomProgram == null))) {

            // The hot water overlay matters only on supporting firmware with hot water enabled and
            // the mode set to active.
            boolean isProgramRelevant = dataManager.getFirmware().isAtLeast21101Fourth()
                    && dataManager.getUiStatus().isDhwEnabled()
                    && dataManager.getHotWaterMode().equals(getString(R.string.hotwater_active_raw));
            boolean isCustomProgramRelevant = isProgramRelevant
                    && (dataManager.getDhwOperationType()
                    .equals(getString(R.string.dhw_operation_follow)) || mCustomProgram != null);

            // Normal case: a full clock program is drawn at the current device time, with the day,
            // hour and minute taken from the UI status clock.
            if (!dataManager.getUiStatus().isSelfLearning() && mClockProgram.isFull()
                    && (!isProgramRelevant || isCustomProgramRelevant)) {
                // A successful draw clears the retry count, so a later failure starts counting
                // again.
                mRetryCount = 0;

                Calendar cal = dataManager.getUiStatus().getClock();
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); the isTodayAsSunday flag
                // forces Sunday regardless of the clock.
                int day = dataManager.getUiStatus().isTodayAsSunday() ? Calendar.SUNDAY : cal.get(Calendar.DAY_OF_WEEK);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                if (dataManager.getDhwOperationType()
                        .equals(getString(R.string.dhw_operation_custom))) {
                    mProgramView.setCustomProgram(mCustomProgram);
                }
                mProgramView.setProgram(mClockProgram, day, hour, minute, dataManager.getTemperatureStep());
                setProgramClickable(true);
                // In HED mode the night temperature is read from the program's night temperatures
                // and the away temperature from its day temperatures. The rows are enabled only
                // now, once real values are shown.
                if (dataManager.getUiStatus() != null && dataManager.getUiStatus().isHedEnabled()) {
                    mNightTemperature.setFrom(mClockProgram.getNightTemperatures());
                    mAwayTemperature.setFrom(mClockProgram.getDayTemperatures());

                    mHedNightSummary.setText(formatTemperature(mNightTemperature));
                    mHedAwaySummary.setText(formatTemperature(mAwayTemperature));

                    mHedNightLayout.setEnabled(true);
                    mHedAwayLayout.setEnabled(true);
                }

            } else if (dataManager.getUiStatus().isSelfLearning() && mLearnedProgram.isFull()) {
                mRetryCount = 0;

                Calendar cal = dataManager.getUiStatus().getClock();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                if (dataManager.getDhwOperationType()
                        .equals(getString(R.string.dhw_operation_custom))) {
                    mProgramView.setCustomProgram(mCustomProgram);
                }
                mProgramView.setSelfLearningProgram(mLearnedProgram, hour, minute, dataManager.getTemperatureStep());
                setProgramClickable(true);

            } else if (!mClockProgram.isFull()) {
                Logger.debug(TAG,
                        "The program object doesn't contain 42 events.");
                resetProgramView();
                if (dataManager.getUiStatus() != null && dataManager.getUiStatus().isHedEnabled()) {
                    mHedNightLayout.setEnabled(false);
                    mHedAwayLayout.setEnabled(false);
                }

                // The check uses the count before it increases: 0 and 1 retry, and the third
                // failure in a row (count 2) opens NoConnection and closes the activity.
                if (mRetryCount++ < 2) {
                    // Try again
                    showProgramState();
                } else {
                    startActivity(new Intent(
                            getActivity(),
                            NoConnection.class));
                    getActivity().finish();
                }
            } else {
                // Any other case, such as a learned program that is not full, just leaves the view
                // empty.
                resetProgramView();
            }
        }
    }

    /**
     * Initializes clock program 2 if needed and stores its json.
     *
     * @return The {@link WeekProgram} of clock program 2
     */
    private WeekProgram prepareClockProgram() {
        // If program 2 is not yet initialized, it is reset to its default and sent to the device.
        // A failure while sending is only printed, and the reset program is returned anyway.
        WeekProgram program = dataManager.getProgram2();
        if (!program.isInitialized()) {
            program.resetProgram();
            try {
                String json = program.toJson();
                dataHelper.sendClockProg2(json);
            } catch (RuntimeException je) {
                je.printStackTrace();
            }

        }
        return program;
    }

    private String formatTemperature(TemperatureValue temperature) {
        // Formats with the device's temperature step, so values show at the same precision the
        // device uses.
        return temperature.format(dataManager.getTemperatureStep());
    }

    private void refreshProgramState() {
        // Stops the refresh indicator before redrawing, since this runs when a response has
        // arrived.
        setRefreshing(false);
        updateProgramView();
    }

    private void showProgramState() {
        // Starts the load for the current mode. The number passed to showOptionsFor chooses which
        // option block is visible.
        setRefreshing(true);
        if (dataManager.getUiStatus() != null) {
            if (dataManager.getUiStatus().isSelfLearning()) {
                // Self-learning needs the active program index and the learned program; 3 hides
                // both option blocks.
                dataManager.requestPutWith(
                        R.string.xmpp_clock_prog_active,
                        mProgramChangeListener);
                dataManager.requestPutWith(R.string.xmpp_learned_program,
                        mProgramChangeListener);
                showOptionsFor(3);
            } else if (dataManager.getUiStatus().isHedEnabled()) {
                // HED always uses clock program 2, so it is fetched directly without asking for
                // the active index.
                dataManager.requestClockProgram(mProgramChangeListener);
                if (dataManager.getFirmware().isAtLeast21101Fourth()
                        && dataManager.getUiStatus().isDhwEnabled()) {
                    dataManager.requestPutWith(R.string.xmpp_dhw_program_2, mProgramChangeListener);
                }
                showOptionsFor(2);
            } else {
                // Normal mode first asks for the active program index; its response fetches the
                // clock and hot water programs.
                dataManager.requestPutWith(
                        R.string.xmpp_clock_prog_active,
                        mProgramChangeListener);
                showOptionsFor(1);
            }
        } else {
            // Without a UI status the mode is unknown; its response calls this method again to
            // choose a path.
            showOptionsFor(0);
            dataManager.requestPutWith(R.string.xmpp_home_ui_status,
                    mProgramChangeListener);
        }
    }

    private void saveProgramJson() {
        // Writing back is limited to HED mode, where the temperature dialog edits program 2. If
        // converting to JSON throws, json stays null and nothing is sent.
        if (dataManager.getUiStatus() != null && dataManager.getUiStatus().isHedEnabled()) {
            String json = null;
            try {
                json = mClockProgram.toJson();
            } catch (RuntimeException je) {
                je.printStackTrace();
            }
            if (json != null) {
                dataHelper.sendClockProg2(json);
            }

        }
    }

    private void setDhwEnabledUi(boolean enabled) {
        // The switch listener is detached around setChecked so that showing the state never sends
        // a mode change.
        mProgramView.setShowDhw(enabled);

        mDhwSwitch.setOnCheckedChangeListener(null);
        mDhwSwitch.setChecked(enabled);
        mDhwSwitch.setOnCheckedChangeListener(mCheckedChangeListener);

        // Showing hot water swaps the adjusted row's background between card and plain white. The
        // padding is set again afterwards on every call.
        if (enabled) {
            mClockSettingsHolder.setVisibility(View.VISIBLE);
            mDhwFollowClockLayout.setVisibility(View.VISIBLE);
            mDhwCustomProgramLayout.setVisibility(View.VISIBLE);
            mAdjustDivider.setVisibility(View.VISIBLE);
            mAdjustDivider2.setVisibility(View.VISIBLE);
            mDhwAdjustedProgramLayout
                    .setBackgroundResource(R.drawable.white_background);
        } else {
            mClockSettingsHolder.setVisibility(View.GONE);
            mDhwFollowClockLayout.setVisibility(View.GONE);
            mDhwCustomProgramLayout.setVisibility(View.GONE);
            mAdjustDivider.setVisibility(View.GONE);
            mAdjustDivider2.setVisibility(View.GONE);
            mDhwAdjustedProgramLayout
                    .setBackgroundResource(R.drawable.card_background);
        }
        mDhwAdjustedProgramLayout.setPadding(UiHelper.dpToPx(8), 0, UiHelper.dpToPx(8), 0);
    }

    private void showOptionsFor(int dhwUiStatus) {
        // 2 shows the HED options, 1 the normal options, and any other value (0 or 3 here) hides
        // both.
        View optionNormalView = getView().findViewById(R.id.optionsNormal);
        View optionHedView = getView().findViewById(R.id.optionsHED);
        optionHedView
                .setVisibility(2 == dhwUiStatus ? View.VISIBLE : View.GONE);
        optionNormalView
                .setVisibility(1 == dhwUiStatus ? View.VISIBLE : View.GONE);
    }

    private void setProgram(WeekProgram weekSchedule, int program) {
        // Only fields are stored; the view changes when updateProgramView runs.
        mSelectedProgram = program;
        mClockProgram = weekSchedule;
    }

    private void setProgramClickable(boolean clickable) {
        mProgramView.setClickable(clickable);
    }

    /**
     * Fill in the summary for select program.
     */
    private void setProgramSummary(LinearLayout container, int program) {

        // Indexes 0 to 2 get program names; any other value, such as -1 before the index is known,
        // shows dots.
        TextView summary = ((TextView) container.findViewById(android.R.id.summary));
        switch (program) {
            case 1:
                summary.setText(getString(R.string.stringProgram1));
                break;
            case 2:
                summary.setText(getString(R.string.stringProgram2));
                break;
            case 0:
                summary.setText(getString(R.string.stringProgram0));
                break;
            default:
                summary.setText(R.string.dots);
                break;
        }
    }

    /**
     * Switch on the custom program mode.
     */
    private void selectCustomMode() {
        // Custom mode turns off the night and absence rows, which only apply when hot water
        // follows the clock program.
        mCustomRadio.setChecked(true);
        mFollowRadio.setChecked(false);
        mDhwOffSleepLayout.setEnabled(false);
        mDhwOffAbsenceLayout.setEnabled(false);

        mProgramView.setShowCustomDhw(true);
    }

    /**
     * Switch on the follow mode.
     */
    private void selectFollowMode() {
        // Follow mode turns the night and absence rows back on and hides the custom hot water
        // drawing.
        mFollowRadio.setChecked(true);
        mCustomRadio.setChecked(false);
        mDhwOffSleepLayout.setEnabled(true);
        mDhwOffAbsenceLayout.setEnabled(true);

        mProgramView.setShowCustomDhw(false);
    }

    private void initDhwViews(View dhwView) {
        // The widgets are created here and placed into the PreferenceLayout rows, so the row click
        // listener can find them through getWidget.
        mClockSettingsHolder = (LinearLayout) dhwView.findViewById(R.id.clock_settings_holder);
        mAdjustDivider = dhwView.findViewById(R.id.adjustDivider);
        mAdjustDivider2 = dhwView.findViewById(R.id.adjustDivider2);
        mDhwAdjustedProgramLayout = (PreferenceLayout) dhwView
                .findViewById(R.id.dhw_adjusted_program);
        mDhwFollowClockLayout = (PreferenceLayout) dhwView
                .findViewById(R.id.dhw_follow_clock);
        mDhwOffSleepLayout = (PreferenceLayout) dhwView
                .findViewById(R.id.dhw_off_sleep);
        mDhwOffAbsenceLayout = (PreferenceLayout) dhwView
                .findViewById(R.id.dhw_off_absence);
        mDhwCustomProgramLayout = (PreferenceLayout) dhwView
                .findViewById(R.id.dhw_custom_program);

        mDhwAdjustedProgramLayout.setTitle(R.string.clockProgramDHWActivationTitle);
        mDhwFollowClockLayout.setTitle(R.string.followCvTitle);
        mDhwOffSleepLayout.setTitle(R.string.clockProgramDHWFollowNight);
        mDhwOffAbsenceLayout.setTitle(R.string.clockProgramDHWFollowAbsence);
        mDhwCustomProgramLayout.setTitle(R.string.clockProgramDHWCustom);

        mFollowRadio = new NefitRadioButton(getActivity());
        mCustomRadio = new NefitRadioButton(getActivity());
        // The switches are inflated against their row for layout parameters but not attached;
        // setWidget attaches them below.
        mDhwSwitch = (SwitchCompat) LayoutInflater.from(getActivity()).inflate(
                R.layout.styled_switch, mDhwAdjustedProgramLayout, false);
        mDhwOffNightSwitch = (SwitchCompat) LayoutInflater.from(getActivity()).inflate(
                R.layout.styled_switch, mDhwOffSleepLayout, false);
        mDhwOffAbsenceSwitch = (SwitchCompat) LayoutInflater.from(getActivity()).inflate(
                R.layout.styled_switch, mDhwOffAbsenceLayout, false);

        mDhwSwitch.setShowText(false);
        mDhwOffNightSwitch.setShowText(false);
        mDhwOffAbsenceSwitch.setShowText(false);

        //add this feature so that the disabled parent can propagate it's disabled status to the child
        mFollowRadio.setDuplicateParentStateEnabled(true);
        // Duplicating the parent state lets setEnabled on a row show as disabled on its widget
        // too.
        mCustomRadio.setDuplicateParentStateEnabled(true);
        mDhwOffNightSwitch.setDuplicateParentStateEnabled(true);
        mDhwOffAbsenceSwitch.setDuplicateParentStateEnabled(true);

        mDhwAdjustedProgramLayout.setWidget(mDhwSwitch);
        mDhwFollowClockLayout.setWidget(mFollowRadio);
        mDhwCustomProgramLayout.setWidget(mCustomRadio);
        mDhwOffSleepLayout.setWidget(mDhwOffNightSwitch);
        mDhwOffAbsenceLayout.setWidget(mDhwOffAbsenceSwitch);

        // Disable on default
        mDhwAdjustedProgramLayout.setEnabled(false);
        mDhwFollowClockLayout.setEnabled(false);
        mDhwCustomProgramLayout.setEnabled(false);
        mDhwOffSleepLayout.setEnabled(false);
        mDhwOffAbsenceLayout.setEnabled(false);
        mDhwAdjustedProgramLayout.setSummary(null);
        mDhwFollowClockLayout.setSummary(null);
        mDhwOffSleepLayout.setSummary(null);
        mDhwOffAbsenceLayout.setSummary(null);
        mDhwCustomProgramLayout.setSummary(null);

        // Listeners are attached only after the initial state is set, so this setup sends nothing
        // to the device.
        mDhwSwitch.setOnCheckedChangeListener(mCheckedChangeListener);
        mFollowRadio
                .setOnCheckedChangeListener(mCheckedChangeListener);
        mCustomRadio
                .setOnCheckedChangeListener(mCheckedChangeListener);
        mDhwOffAbsenceSwitch
                .setOnCheckedChangeListener(mCheckedChangeListener);
        mDhwOffNightSwitch
                .setOnCheckedChangeListener(mCheckedChangeListener);
        mDhwOffAbsenceSwitch
                .setOnCheckedChangeListener(mCheckedChangeListener);

        mDhwAdjustedProgramLayout
                .setOnClickListener(mPreferenceClickListener);
        mDhwFollowClockLayout.setOnClickListener(mPreferenceClickListener);
        mDhwCustomProgramLayout.setOnClickListener(mPreferenceClickListener);
        mDhwOffSleepLayout.setOnClickListener(mPreferenceClickListener);
        mDhwOffAbsenceLayout.setOnClickListener(mPreferenceClickListener);

        // The follow and custom rows stay hidden until setDhwEnabledUi(true) shows them.
        mDhwFollowClockLayout.setVisibility(View.GONE);
        mDhwCustomProgramLayout.setVisibility(View.GONE);
        mClockSettingsHolder.setVisibility(View.GONE);
    }

    private void initHedViews(View hedView) {
        // The HED rows show the values from mNightTemperature and mAwayTemperature and stay
        // disabled until updateProgramView loads real temperatures.
        mHedNightLayout = (LinearLayout) hedView
                .findViewById(R.id.hed_night_layout);
        mHedAwayLayout = (LinearLayout) hedView
                .findViewById(R.id.hed_away_layout);

        mHedNightLayout.setOnClickListener(mHedClickListener);
        mHedAwayLayout.setOnClickListener(mHedClickListener);

        ((TextView) mHedNightLayout.findViewById(android.R.id.title))
                .setText(R.string.hedNightTemp);
        mHedNightSummary = ((TextView) mHedNightLayout
                .findViewById(android.R.id.summary));
        mHedNightSummary.setText(formatTemperature(mNightTemperature));

        ((TextView) mHedAwayLayout.findViewById(android.R.id.title))
                .setText(R.string.hedAbsentTemp);
        mHedAwaySummary = ((TextView) mHedAwayLayout
                .findViewById(android.R.id.summary));
        mHedAwaySummary.setText(formatTemperature(mAwayTemperature));

        // The icon view is optional in the row layout, so it is only hidden when present.
        View preferenceImage = mHedNightLayout.findViewById(android.R.id.icon);
        if (preferenceImage != null) {
            mHedNightLayout.findViewById(android.R.id.icon).setVisibility(View.GONE);
        }

        preferenceImage = mHedAwayLayout.findViewById(android.R.id.icon);
        if (preferenceImage != null) {
            mHedAwayLayout.findViewById(android.R.id.icon).setVisibility(View.GONE);
        }

        mHedNightLayout.setEnabled(false);
        mHedAwayLayout.setEnabled(false);
    }

    private void initSelectProgramView(View selectProgramView) {
        mSelectClockProgramLayout = (LinearLayout) selectProgramView
                .findViewById(R.id.select_clock_program);

        // The selector is clickable only once the active program index is known; the
        // active-program response enables it later.
        mSelectClockProgramLayout.setEnabled(dataManager.getProgramActive() != -1);

        mSelectClockProgramLayout
                .setOnClickListener(mSelectProgramListener);

        ((TextView) mSelectClockProgramLayout.findViewById(android.R.id.title))
                .setText(getString(R.string.clockprogramTableCurrent));
        // The icon is hidden only if the row layout has one.
        View preferenceImage = mSelectClockProgramLayout.findViewById(android.R.id.icon);
        if (preferenceImage != null) {
            mSelectClockProgramLayout.findViewById(android.R.id.icon).setVisibility(View.GONE);
        }
    }

    /**
     * Show dialog for selecting a new temperature.
     */
    private void showTemperatureDialog(int title,
                                       SetpointTemperature temperature, final String type) {
        // The picker is limited to TemperatureLimits and uses the device step. Its buttons have no
        // handlers; the result arrives through the listener below.
        TemperaturePickerDialog temperaturePickerDialog = new TemperaturePickerDialog(
                getActivity(), temperature, TemperatureLimits.minTemperature,
                TemperatureLimits.maxTemperature,
                dataManager.getTemperatureStep()
        );
        temperaturePickerDialog.setTitle(title);
        temperaturePickerDialog.setNegativeButton(R.string.stringCancel,
                null);
        temperaturePickerDialog.setPositiveButton(R.string.stringSave, null);

        temperaturePickerDialog.addListener(new TemperaturePickerDialog.SelectionListener() {

            @Override
            public void onTemperaturesSelected(FixedTemperature t0, FixedTemperature t22) {
                // Only the second temperature t22 is used. Night maps to switch point index 0 and
                // away to index 1, and any other type string changes nothing.
                boolean isNightTemperature = type.equals("hed_night_temperature");
                int eventIndex;
                if (isNightTemperature) {
                    mNightTemperature.setFrom(t22);
                    eventIndex = 0;
                } else if (type.equals("hed_away_temperature")) {
                    mAwayTemperature.setFrom(t22);
                    eventIndex = 1;
                } else {
                    return;
                }
                // Update all days
                for (int day : WeekProgram.DAY_CODES) {
                    List<SwitchPoint> events = mClockProgram
                            .getSortedPointsForDay(day, false);

                    if (events.size() != 0) {
                        for (SwitchPoint event : events) {
                            if (event.index == eventIndex) {
                                event.temperature.setFrom(t22);
                            }
                        }
                    }
                }

                // The whole edited program is sent as JSON, and the rows and week view are then
                // updated from the local copy.
                saveProgramJson();

                // Update UI
                mHedNightLayout.setEnabled(true);
                mHedNightSummary.setText(formatTemperature(mNightTemperature));

                mHedAwayLayout.setEnabled(true);
                mHedAwaySummary.setText(formatTemperature(mAwayTemperature));

                updateProgramView();
            }
        });

        temperaturePickerDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The info menu item opens a dialog explaining the week view; other items go to the
            // superclass.
            case R.id.action_info:
                MultiChoiceDialogBuilder infoBuilder = new MultiChoiceDialogBuilder(getActivity());
                infoBuilder.setTitle(R.string.week_info_title);
                infoBuilder.setMessage(R.string.week_info);
                infoBuilder.setPositiveButton(android.R.string.ok, null);
                infoBuilder.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startRefreshing() {
        super.startRefreshing();
        // The master hot water switch works only on supporting firmware and while self-learning is
        // off.
        mDhwSwitch.setEnabled(
                dataManager.getFirmware().isAtLeast21101Fourth() &&
                        !dataManager.getUiStatus().isSelfLearning()
        );
        // Clears the self-learning drawn flag so the next drawing starts fresh in the current
        // mode.
        mProgramView.setDrawProgramAsSelfLearning(
                dataManager.getUiStatus().isSelfLearning());
        mProgramView.setIsSLProgramDrawn(false);

        // Hot water settings are fetched one by one and each response updates its row. Older
        // firmware cannot fetch them, so the section is collapsed.
        if (dataManager.getUiStatus().isDhwEnabled()) {

            if (dataManager.getFirmware().isAtLeast21101Fourth()) {
                dataManager.requestPutWith(R.string.xmpp_dhw_operation_mode,
                        mProgramChangeListener);
                dataManager.requestPutWith(R.string.xmpp_dhw_operation_type,
                        mProgramChangeListener);
                dataManager.requestPutWith(R.string.xmpp_dhw_off_absence,
                        mProgramChangeListener);
                dataManager.requestPutWith(R.string.xmpp_dhw_off_night,
                        mProgramChangeListener);
            } else {
                setDhwEnabledUi(false);

                mClockSettingsHolder.setVisibility(View.GONE);
                mDhwAdjustedProgramLayout.setEnabled(true);

                // In this branch the firmware check is false, so the switch ends up disabled.
                mDhwSwitch.setEnabled(
                        dataManager.getFirmware().isAtLeast21101Fourth() &&
                                !dataManager.getUiStatus().isSelfLearning()
                );
            }
        } else {
            mClockSettingsHolder.setVisibility(View.GONE);
            // With hot water disabled, the whole hot water section is hidden.
            getView().findViewById(R.id.dhw_settings_holder).setVisibility(View.GONE);
        }

        // The adjusted row's summary explains why it is blocked: unsupported firmware or active
        // self-learning.
        if (!dataManager.getFirmware().isAtLeast21101Fourth()) {
            mDhwAdjustedProgramLayout.setEnabled(false);
            mDhwAdjustedProgramLayout.setSummary(
                    getString(R.string.unsupportedWarningFollowProgram));
        } else if (dataManager.getUiStatus().isSelfLearning()) {
            mDhwAdjustedProgramLayout.setEnabled(false);
            mDhwAdjustedProgramLayout.setSummary(
                    getString(R.string.dhw_blocked_self_learning_active_message));
        } else {
            mDhwAdjustedProgramLayout.setEnabled(true);
            mDhwAdjustedProgramLayout.setSummary(null);
        }

        dataManager.requestPutWith(R.string.xmpp_temperature_step,
                mProgramChangeListener);

        // Draws from the program already cached in dataManager while fresh data is requested,
        // using the status level as the program and the status mode as the index.
        setProgram(UiHelper.getStatusLevel(dataManager),
                UiHelper.getStatusMode(dataManager));
        updateProgramView();
        setProgramSummary(mSelectClockProgramLayout,
                dataManager.getProgramActive());
        showProgramState();
    }

    /**
     * Shows an info dialog about hot water configuration.
     */
    public void showHotWaterInfo() {
        // Only an OK button, which just closes the dialog.
        MultiChoiceDialogBuilder alertDialogBuilder = new MultiChoiceDialogBuilder(
                getActivity());
        alertDialogBuilder.setTitle(R.string.hot_water_info_title);
        alertDialogBuilder
                .setMessage(R.string.clockProgramDHWInfoMessage);
        alertDialogBuilder.setNegativeButton(android.R.string.ok, null);
        alertDialogBuilder
                .show();
    }

    /**
     * Clears the program view and reloads the clock programs.
     */
    public void refreshAfterChange() {
        // The clock program response redraws the view when it arrives.
        resetProgramView();
        dataManager.requestClockProgram(mProgramChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the week menu with the info item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.program_week, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.clock_program_weekly, null);
        mProgramView = (ProgramView) view.findViewById(R.id.programView);
        mProgramView.setOnDayClickListener(mDayClickListener);

        // The info icon is tinted to the preference category text color.
        view.findViewById(R.id.hot_water_info).setOnClickListener(mHotWaterInfoListener);
        ((ImageButton) view.findViewById(R.id.hot_water_info))
                .setImageDrawable(UiHelper.tintDrawable(getActivity(),
                        getResources().getColor(R.color.preference_category_text), R.drawable.info));

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        // Every init method must run here, since startRefreshing and the listeners use the views
        // they look up.
        initHedViews(view);
        initSelectProgramView(view);
        initDhwViews(view);

        return view;
    }
}
