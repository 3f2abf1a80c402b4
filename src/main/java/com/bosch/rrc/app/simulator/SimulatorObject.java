/*
 * Keeps a local copy of the heating device's state for the wear display and the clock ring.
 * updateFromUiStatus copies a DeviceStatus into the fields, and getWearStatusObject packs those
 * fields into a WearStatusObject. The updateClockRing overloads turn the current week program or
 * schedule into ring points through the ClockringScheduler built in the constructor. After a local
 * setpoint change, the next incoming statuses are dropped, so the locally set value stays in place
 * during those updates.
 */
package com.bosch.rrc.app.simulator;

import android.content.Context;

import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.schedule.SchedulePoint;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.wear.library.ClockringPoint;
import com.bosch.rrc.wear.library.WearStatusObject;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SimulatorObject {

    private static final String TAG = "SimulatorObject";

    /**
     * Number of UI statuses skipped after setSetpointTemperature; see updateFromUiStatus for how
     * the counter is checked.
     */
    public static final int IGNORE_X_TIMES_UISTATUS_AFTER_CHANGE = 2;

    /**
     * Returns the scheduler's point list for the current ring, passing forwardTime on unchanged.
     */
    public List<ClockringPoint> getClockringPoints(boolean forwardTime) {
        return this.mClockRing.getPoints(forwardTime);
    }

    /**
     * Builds new ClockringPoint objects with color, angles, temperature and time copied, so
     * changing a returned point's fields leaves the scheduler's points untouched.
     */
    public List<ClockringPoint> getClonedClockringPoints(boolean forwardTime) {
        List<ClockringPoint> orig = this.getClockringPoints(forwardTime);

        List<ClockringPoint> newPointList = new ArrayList<ClockringPoint>();

        for (ClockringPoint point : orig) {
            ClockringPoint clone = new ClockringPoint();

            clone.color = point.color;
            clone.sweepAngle = point.sweepAngle;
            clone.temperature = point.temperature;
            clone.startAngle = point.startAngle;
            clone.time = point.time;

            newPointList.add(clone);
        }

        return newPointList;
    }


    /**
     * Creates a new Calendar on each call, in the default time zone, set to the stored millis;
     * callers that call it several times still read one consistent instant.
     */
    private Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mCalendarMillis);
        return cal;
    }

    private long getCalendarMillis() {
        return mCalendarMillis;
    }

    /**
     * Maps the stored mode back to a number: 2 for "clock" and 1 otherwise, the reverse of the
     * userMode check in updateFromUiStatus.
     */
    private int getCurrentMode() {
        if (mCurrentMode.equals("clock"))
            return 2;

        return 1;
    }

    private String getStringCurrentMode() {
        return mCurrentMode;
    }

    public TemperatureValue getCurrentTemperature() {
        return this.mCurrentTemperature;
    }

    public TemperatureValue getSetpointTemperature() {
        return this.mSetpointTemperature;
    }

    private float getTemperatureStep() {
        return this.mTemperatureStep;
    }

    public float getUITemperatureStep() {
        return this.mUITemperatureStep;
    }

    /**
     * Every call builds a new WearStatusObject from the current fields and the scheduler's points;
     * the decimal separator and unit come from the app-wide temperature defaults.
     */
    public WearStatusObject getWearStatusObject(boolean forwardTime) {

        WearStatusObject status = new WearStatusObject();

        status.setCurrentTemperature(getCurrentTemperature());
        status.setSetpointTemperature(getSetpointTemperature());
        status.setTemperatureStep(getTemperatureStep());
        status.setUITemperatureStep(getUITemperatureStep());

        status.setCalendarMillis(getCalendarMillis());

        status.setFirePlace(isFirePlaceActive());
        status.setPowerSavingActive(isPowerSavingActive());
        status.setHoliday(isHolidayActive());
        status.setDayAsSunday(isDayAsSunday());
        status.setTomorrowAsSunday(isTomorrowAsSunday());
        status.setHedEnabled(isHedEnabled());
        status.setHedAtHome(isHedAtHome());
        status.setSelfLearning(isSLEnabled());

        status.setCurrentMode(getStringCurrentMode());

        status.setOperatingCH(isOperatingCH());

        // The cast requires getPoints to return an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<ClockringPoint> points = (ArrayList<ClockringPoint>) mClockRing.getPoints(forwardTime);
        status.setClockringPoints(points);

        status.setDecimalSeparator(DefaultValues.getDefaultTemperature().getSeparator());
        status.setTemperatureUnit(DefaultValues.getDefaultTemperature().getUnit());

        return status;
    }

    /**
     * Restarts the skip counter, so the next IGNORE_X_TIMES_UISTATUS_AFTER_CHANGE statuses are
     * ignored.
     */
    private void ignoreNextUiStatus() {
        this.mIgnoreNextUiStatus = 0;
    }

    private boolean isDayAsSunday() {
        return this.mIsDayAsSunday;
    }

    private boolean isFirePlaceActive() {
        return this.mIsFPActive;
    }

    private boolean isHedAtHome() {
        return this.mIsHedAtHome;
    }

    private boolean isHedEnabled() {
        return this.mIsHedEnabled;
    }

    private boolean isHolidayActive() {
        return this.mIsHolidayActive;
    }

    private boolean isOperatingCH() {
        return this.mIsOperatingCH;
    }

    private boolean isPowerSavingActive() {
        return this.mIsPowerSavingActive;
    }

    private boolean isSLEnabled() {
        return this.mIsSLEnabled;
    }


    private boolean isTomorrowAsSunday() {
        return this.mIsTomorrowAsSunday;
    }

    private void setCalendarMillis(long millis) {
        this.mCalendarMillis = millis;
    }

    private void setCurrentTemperature(TemperatureValue temp) {
        this.mCurrentTemperature = temp;
    }

    /**
     * Setting the setpoint locally also opens the skip window, so incoming statuses cannot replace
     * it right away.
     */
    public void setSetpointTemperature(TemperatureValue temp) {
        this.mSetpointTemperature = temp;
        ignoreNextUiStatus();
    }

    public void setTemperatureStep(float value) {
        this.mTemperatureStep = value;
    }

    public void setUITemperatureStep(float value) {
        this.mUITemperatureStep = value;
    }


    private void setCurrentMode(String mode) {
        mCurrentMode = mode;
    }

    private void setDayAsSunday(boolean isSunday) {
        this.mIsDayAsSunday = isSunday;
    }

    private void setFirePlace(boolean value) {
        this.mIsFPActive = value;
    }

    private void setHedAtHome(boolean value) {
        this.mIsHedAtHome = value;
    }

    private void setHedEnabled(boolean value) {
        this.mIsHedEnabled = value;
    }

    private void setHoliday(boolean value) {
        this.mIsHolidayActive = value;
    }

    private void setOperatingCH(boolean value) {
        this.mIsOperatingCH = value;
    }

    private void setPowerSaving(boolean value) {
        this.mIsPowerSavingActive = value;
    }

    private void setSelfLearning(boolean value) {
        this.mIsSLEnabled = value;
    }

    private void setTomorrowAsSunday(boolean isSunday) {
        this.mIsTomorrowAsSunday = isSunday;
    }

    public void updateClockRing(float targetTemperature) {
        // Puts a single temperature on the ring through the scheduler, with no schedule data.
        mClockRing.setSingleTemperature(targetTemperature);
    }

    public void updateClockRing(WeekProgram weekProgram) {
        // Builds the ring from the stored device time, self-learning flag, day-as-Sunday flags and
        // setpoint; a null program leaves the ring as it is.
        if (weekProgram == null)
            return;

        // The time is turned into minutes since midnight for the lookup, for example 14:05 gives
        // 14 * 60 + 5 = 845; weekDay uses Calendar numbering, from Sunday 1 to Saturday 7.
        int minute = getCalendar().get(Calendar.MINUTE);
        int hour = getCalendar().get(Calendar.HOUR_OF_DAY);
        int weekDay = getCalendar().get(Calendar.DAY_OF_WEEK);

        mClockRing.setStartTime(weekDay, hour, minute);
        mClockRing.setScheduleEnabled(isSLEnabled());

        List<SwitchPoint> points = weekProgram.getUpcomingSwitchPoints(isDayAsSunday(), isTomorrowAsSunday(), weekDay, hour * 60 + minute);
        mClockRing.setTargetTemperature(points, getSetpointTemperature().getValue());
    }

    public void updateClockRing(WeekProgram weekProgram, float targetTemperature, Calendar cal, Boolean isScheduleEnabled) {
        // Works like the one-argument version but uses the caller's time, temperature and schedule
        // flag instead of the stored ones; a null program or calendar does nothing.
        if (weekProgram == null || cal == null)
            return;

        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);

        mClockRing.setStartTime(weekDay, hour, minute);
        mClockRing.setScheduleEnabled(isScheduleEnabled);

        List<SwitchPoint> points = weekProgram.getUpcomingSwitchPoints(isDayAsSunday(), isTomorrowAsSunday(), weekDay, hour * 60 + minute);
        mClockRing.setTargetTemperature(points, targetTemperature);
    }

    public void updateClockRing(WeekSchedule weekSchedule, SwitchPoint start, SwitchPoint end, TemperatureValue temp, Calendar cal, Boolean isScheduleEnabled) {
        // Builds the ring for a schedule edit by passing start, end and temp to setSchedule with
        // the upcoming points; a null schedule, start, end or calendar makes it return early.
        if (weekSchedule == null || start == null || end == null || cal == null)
            return;

        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);

        mClockRing.setStartTime(weekDay, hour, minute);
        mClockRing.setScheduleEnabled(isScheduleEnabled);

        List<SchedulePoint> points = weekSchedule.getUpcomingPoints(isDayAsSunday(), isTomorrowAsSunday(), weekDay, hour * 60 + minute);

        // setSchedule receives the copies made by clone(), not the week schedule's own points.
        List<SchedulePoint> cloneSchedulePoints = new ArrayList<SchedulePoint>();
        for (SchedulePoint point : points) {
            cloneSchedulePoints.add(point.clone());
        }

        mClockRing.setSchedule(cloneSchedulePoints, start, end, temp);
    }

    public void updateClockRing(WeekSchedule weekSchedule, SwitchPoint newSwitchPoint, SwitchPoint oldSwitchPoint) {
        // Works like the previous overload but takes the stored time, self-learning flag and
        // setpoint; the new and old switch points fill the start and end slots of setSchedule.
        if (weekSchedule == null || newSwitchPoint == null || oldSwitchPoint == null) {
            return;
        }

        int minute = getCalendar().get(Calendar.MINUTE);
        int hour = getCalendar().get(Calendar.HOUR_OF_DAY);
        int weekDay = getCalendar().get(Calendar.DAY_OF_WEEK);

        mClockRing.setStartTime(weekDay, hour, minute);
        mClockRing.setScheduleEnabled(isSLEnabled());

        List<SchedulePoint> points = weekSchedule.getUpcomingPoints(isDayAsSunday(), isTomorrowAsSunday(), weekDay, hour * 60 + minute);

        List<SchedulePoint> cloneSchedulePoints = new ArrayList<SchedulePoint>();
        for (SchedulePoint point : points) {
            cloneSchedulePoints.add(point.clone());
        }

        mClockRing.setSchedule(cloneSchedulePoints, newSwitchPoint, oldSwitchPoint, getSetpointTemperature());
    }

    public void updateFromUiStatus(DeviceStatus status) {
        // Applies a device status unless the skip window is open. Before the first status is
        // applied, only a null status is skipped; after that, a status is also skipped while the
        // counter is below the limit. Example: after setSetpointTemperature the counter is 0, the
        // next two calls raise it to 1 and 2, and the third call is applied.
        if ((mFirstUiStatusReceived && mIgnoreNextUiStatus < IGNORE_X_TIMES_UISTATUS_AFTER_CHANGE)
                || status == null) {
            mIgnoreNextUiStatus++;
            return;
        }

        this.setCurrentTemperature(status.getWeatherTemperature());
        // Assigned directly instead of through setSetpointTemperature, which would reopen the skip
        // window on every applied status.
        this.mSetpointTemperature = status.getRoomTemperature();

        // A userMode of 2 is stored as clock mode, and any other value as manual.
        if (status.getUserMode() == 2)
            setCurrentMode("clock");
        else
            setCurrentMode("manual");

        setCalendarMillis(status.getClock().getTimeInMillis());
        setPowerSaving(status.isEnergySaving());
        setFirePlace(status.isPowerAssist());
        setHoliday(status.isHumidityDetected());
        setDayAsSunday(status.isTodayAsSunday());
        setTomorrowAsSunday(status.isTomorrowAsSunday());
        setHedEnabled(status.isHedEnabled());
        setHedAtHome(status.isHedDevice());
        // The self-learning and central-heating flags are true only when control mode and burner
        // info equal 2.
        setSelfLearning(status.getControlMode() == 2);
        setOperatingCH(status.getBurnerInfo() == 2);

        // From here on the skip counter is checked for every incoming status.
        mFirstUiStatusReceived = true;
    }

    private Context mContext;
    private ClockringScheduler mClockRing;

    // current temperature
    private TemperatureValue mCurrentTemperature;
    // setpoint / desired temperature
    private TemperatureValue mSetpointTemperature;
    // temperatureStep - step to increase / decrease
    private float mTemperatureStep;
    // temperatureStep - step what we display
    private float mUITemperatureStep;

    // millis for wear calendar
    private long mCalendarMillis;

    private boolean mIsFPActive;
    private boolean mIsPowerSavingActive;
    private boolean mIsHolidayActive;
    private boolean mIsDayAsSunday;
    private boolean mIsTomorrowAsSunday;
    private boolean mIsHedEnabled;
    private boolean mIsSLEnabled;
    private boolean mIsOperatingCH;
    private boolean mIsHedAtHome;

    private String mCurrentMode;

    private boolean mFirstUiStatusReceived = false;

    /**
     * Starts at the limit so that statuses are applied rather than skipped until the first local
     * setpoint change.
     */
    private int mIgnoreNextUiStatus = IGNORE_X_TIMES_UISTATUS_AFTER_CHANGE;

    public SimulatorObject(Context context) {
        // The scheduler gets the same context; it is created once and reused by every
        // updateClockRing call.
        this.mContext = context;
        this.mClockRing = new ClockringScheduler(mContext);
    }

}
