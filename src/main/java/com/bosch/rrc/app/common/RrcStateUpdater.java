/*
 * Builds a full map of default device settings from literal values, built-in JSON schedules and
 * Android resources, then hands the whole map to a RrcGatewayManager through restoreState in one
 * call. The private builder methods each parse a literal string through JsonParser, and
 * populateDefaultSettings calls them once for each map key that needs a schedule. Before filling
 * the map, populateDefaultSettings stores two resource strings in static fields, so those fields
 * hold the names from the latest call. initialize resets the gateway manager through
 * RrcGatewayManager.reset. setIfConnected changes the user mode only while the manager reports
 * demo mode.
 */
package com.bosch.rrc.app.common;

import android.content.Context;

import com.bosch.rrc.app.schedule.ConnectionInfo;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.schedule.FirmwareVersion;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.TemperatureReading;
import com.bosch.rrc.app.schedule.ThermostatState;
import com.bosch.rrc.app.schedule.TimerEntryStore;
import com.bosch.rrc.app.schedule.UserProfile;
import com.bosch.rrc.app.schedule.UserProfileStore;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.app.schedule.ZoneSettings;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.app.util.Weekday;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.tt.bosch.control.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Utility class to update the device state.
 */
public class RrcStateUpdater {

    /**
     * Shared 18-degree value that the outdoor reading takes its temperature from; the user
     * profiles build their own 18.0 values with FixedTemperature.ofValue instead of using this
     * one.
     */
    private static final FixedTemperature defaultTemperature = FixedTemperature.ofValue(18f);

    /**
     * Set from string resources on each populateDefaultSettings call and read only later in that
     * same call; both stay null until the first call.
     */
    private static String userSwitchName1;
    private static String userSwitchName2;

    /**
     * Builds one fixed switch-point object with name "Mo", enabled and locked. Its id of 1020 is
     * the same number as the t of a Monday entry that turns dhw on in createDhwProgram.
     */
    private static ZoneSettings createDhwNextSwitchPoint() {
        ZoneSettings dhwNextSwitchPoint = new ZoneSettings();
        dhwNextSwitchPoint.name = "Mo";
        dhwNextSwitchPoint.id = 1020;
        dhwNextSwitchPoint.enabled = true;
        dhwNextSwitchPoint.locked = true;
        return dhwNextSwitchPoint;
    }

    /**
     * Builds a hot-water schedule of 42 entries, six per day from Su to Sa. Each day lists its
     * active entries first and fills its remaining slots with entries marked active off, dhw off
     * and t 0. Mo to Fr each have four active entries, while Su and Sa have two.
     */
    private static ScheduleManager createDhwProgram() {
        String value = "{" +
                "\"value\":" +
                "[{\"d\":\"Su\",\"t\":480,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Su\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Su\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Su\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Su\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Su\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Mo\",\"t\":420,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Mo\",\"t\":540,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Mo\",\"t\":1020,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Mo\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Mo\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Mo\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Tu\",\"t\":420,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Tu\",\"t\":540,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Tu\",\"t\":1020,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Tu\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Tu\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Tu\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"We\",\"t\":420,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"We\",\"t\":540,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"We\",\"t\":1020,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"We\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"We\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"We\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Th\",\"t\":420,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Th\",\"t\":540,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Th\",\"t\":1020,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Th\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Th\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Th\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Fr\",\"t\":420,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Fr\",\"t\":540,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Fr\",\"t\":1020,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Fr\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Fr\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Fr\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Sa\",\"t\":480,\"active\":\"on\",\"dhw\":\"on\"}," +
                "{\"d\":\"Sa\",\"t\":1380,\"active\":\"on\",\"dhw\":\"off\"}," +
                "{\"d\":\"Sa\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Sa\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Sa\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}," +
                "{\"d\":\"Sa\",\"t\":0,\"active\":\"off\",\"dhw\":\"off\"}]" +
                "}";

        // The string is parsed again on every call, so each map key that calls this method gets
        // the result of its own parse.
        return JsonParser.parseSchedule(value);
    }

    /**
     * Uses the same layout of six slots per day as the hot-water schedule. Each entry carries a
     * temperature T and a numeric name in place of a dhw flag, and unused slots carry T 5.0 and
     * name 0.
     */
    private static WeekProgram createHeatingProgram() {
        String value = "{" +
                "\"value\":" +
                "[{\"d\":\"Su\",\"t\":480,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"Su\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"Su\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Su\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Su\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Su\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Mo\",\"t\":420,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"Mo\",\"t\":540,\"T\":17.0,\"active\":\"on\",\"name\":2}," +
                "{\"d\":\"Mo\",\"t\":1020,\"T\":20.5,\"active\":\"on\",\"name\":3}," +
                "{\"d\":\"Mo\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"Mo\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Mo\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Tu\",\"t\":420,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"Tu\",\"t\":540,\"T\":17.0,\"active\":\"on\",\"name\":2}," +
                "{\"d\":\"Tu\",\"t\":1020,\"T\":20.5,\"active\":\"on\",\"name\":3}," +
                "{\"d\":\"Tu\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"Tu\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Tu\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"We\",\"t\":420,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"We\",\"t\":540,\"T\":17.0,\"active\":\"on\",\"name\":2}," +
                "{\"d\":\"We\",\"t\":1020,\"T\":20.5,\"active\":\"on\",\"name\":3}," +
                "{\"d\":\"We\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"We\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"We\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Th\",\"t\":420,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"Th\",\"t\":540,\"T\":17.0,\"active\":\"on\",\"name\":2}," +
                "{\"d\":\"Th\",\"t\":1020,\"T\":20.5,\"active\":\"on\",\"name\":3}," +
                "{\"d\":\"Th\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"Th\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Th\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Fr\",\"t\":420,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"Fr\",\"t\":540,\"T\":17.0,\"active\":\"on\",\"name\":2}," +
                "{\"d\":\"Fr\",\"t\":1020,\"T\":20.5,\"active\":\"on\",\"name\":3}," +
                "{\"d\":\"Fr\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"Fr\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Fr\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Sa\",\"t\":480,\"T\":20.5,\"active\":\"on\",\"name\":1}," +
                "{\"d\":\"Sa\",\"t\":1380,\"T\":15.0,\"active\":\"on\",\"name\":0}," +
                "{\"d\":\"Sa\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Sa\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Sa\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}," +
                "{\"d\":\"Sa\",\"t\":0,\"T\":5.0,\"active\":\"off\",\"name\":0}]" +
                "}";

        // The heating list goes through parseChannelList into a WeekProgram, while the hot-water
        // list goes through parseSchedule into a ScheduleManager.
        return JsonParser.parseChannelList(value);
    }

    /**
     * Unlike the other two builders, the value here is one encoded string rather than a JSON array
     * of entries, so it is handed to parseSampleBuffer.
     */
    private static WeekSchedule createLearnedProgram() {
        String value = "{" +
                "\"value\":" +
                "\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ0NDQ14eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4eAB4eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRkAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB4eHh4eHh4lpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWlpaWZGRkZGRk\"" +
                "}";

        return JsonParser.parseSampleBuffer(value);
    }

    /**
     * The context must hold every string and array resource referenced below. A missing resource
     * throws from getString or getStringArray before restoreState is reached, and the manager is
     * then left unchanged.
     */
    public static void populateDefaultSettings(Context context, RrcGatewayManager gwManager) {
        // Read before the map is filled because mUserSwitch1 and mUserSwitch2 take these values
        // further down.
        userSwitchName1 = context.getString(R.string.switchpoint_user_defined_1);
        userSwitchName2 = context.getString(R.string.switchpoint_user_defined_2);

        HashMap<String, Object> settings = new HashMap<>();
        // Empty strings and FALSE flags start the serial, type, status and fault fields blank.
        settings.put("mCvSerial", "");
        settings.put("mApplianceType", "");
        settings.put("mMaintRequest", "");
        settings.put("mDeviceStatus", "");
        settings.put("mIgnitionProblemTsp", "");
        settings.put("mIgnitionProblem", Boolean.FALSE);
        settings.put("mShortTap", Boolean.FALSE);
        settings.put("mClosingValve", Boolean.FALSE);
        settings.put("mSystemLeaking", Boolean.FALSE);
        settings.put("mRefillNeeded", Boolean.FALSE);
        // Formats the current device time in the default time zone and locale, down to whole
        // seconds.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTime());
        // The JSON puts a fixed "+00:00 Mo" suffix after the formatted time in CTD. Every other
        // field is a fixed literal.
        String uiStatus = "{\"value\"={\"CTD\":\"" + currentTime + "+00:00 Mo\",\"CTR\":\"room\",\"UMD\":\"clock\",\"MMT\":\"20.5\",\"CPM\":\"auto\",\"CSP\":\"32\",\"TOR\":\"off\",\"TOD\":\"0\",\"TOT\":\"20.0\",\"TSP\":\"20.5\",\"IHT\":\"21.30\",\"IHS\":\"ok\",\"DAS\":\"off\",\"HMD\":\"off\",\"ARS\":\"init\",\"FPA\":\"off\",\"ESI\":\"off\",\"BAI\":\"No\",\"BLE\":\"false\",\"BBE\":\"false\",\"BMR\":\"false\",\"DHW\":\"off\"}}";
        settings.put("mUIStatus", new DeviceStatus(uiStatus));
        // Each of the three slots gets the result of its own createHeatingProgram call rather than
        // one shared object.
        settings.put("mProgram0", createHeatingProgram());
        settings.put("mProgram1", createHeatingProgram());
        settings.put("mProgram2", createHeatingProgram());
        settings.put("mDhwNextSwitchPoint", createDhwNextSwitchPoint());
        // As with the heating slots, each hot-water slot gets the result of a separate
        // createDhwProgram call.
        settings.put("mDhwProgram0", createDhwProgram());
        settings.put("mDhwProgram1", createDhwProgram());
        settings.put("mDhwProgram2", createDhwProgram());
        settings.put("mProgramActive", 0);
        TemperatureReading outdoorTemp = new TemperatureReading();
        // The reading takes its temperature from the shared 18-degree constant and is marked with
        // status "ok" and source "virtual".
        outdoorTemp.temperature.setFrom(defaultTemperature);
        outdoorTemp.status = "ok";
        outdoorTemp.source = "virtual";
        settings.put("mOutdoorTemp", outdoorTemp);
        settings.put("mWaterPressure", 1.7f);
        settings.put("mTemperatureStep", 0.5f);
        settings.put("mTemperatureCalibration", 0.0f);
        // Takes index 1 of the resource array, so the array needs at least two entries or this
        // line throws ArrayIndexOutOfBoundsException.
        settings.put("mSensitivity", context.getResources().getStringArray(R.array.settings_distance_raw)[1]);
        // Stores the result of UiHelper.toOnOff rather than the raw boolean, as mFireplace,
        // mShowerTimer and mWeatherDependent do below.
        settings.put("mPreheating", UiHelper.toOnOff(true));
        settings.put("mHotWaterMode", context.getString(R.string.hotwater_active_raw));
        settings.put("mDhwOperationType", context.getString(R.string.dhw_operation_follow));
        settings.put("mHotWaterSystem", 3);
        // Unlike mPreheating and the other toOnOff settings, these two are stored as plain Boolean
        // values.
        settings.put("mDhwOffDuringNight", true);
        settings.put("mDhwOffDuringAbsence", true);
        settings.put("mUserSwitch1", userSwitchName1);
        settings.put("mUserSwitch2", userSwitchName2);
        settings.put("mFirmware", new FirmwareVersion("2.18.00"));
        settings.put("mCmType", "0x050E");
        settings.put("mHardwareVersion", "2");
        settings.put("mLatitude", 52.242715);
        settings.put("mLongitude", 6.179091);
        settings.put("mFireplace", UiHelper.toOnOff(false));
        settings.put("mShowerTimer", UiHelper.toOnOff(false));
        settings.put("mShowerTimerDuration", 5);
        settings.put("mWeatherDependent", UiHelper.toOnOff(false));
        settings.put("mWeatherDependentType", "radiator");
        // The weather-dependent parameters are stored as float literals, so readers of these keys
        // get Float objects.
        settings.put("mWeatherParamEndpoint", 75.0f);
        settings.put("mWeatherParamBasepoint", 20.0f);
        settings.put("mWeatherParamMax", 90.0f);
        settings.put("mWeatherParamMin", 20.0f);
        settings.put("mWeatherParamRoom", 0.0f);
        settings.put("mWeatherParamSummer", 16.0f);
        // Takes index 0 of the resource array, so the array must not be empty.
        settings.put("mWeatherParamNight", context.getResources().getStringArray(R.array.weather_param_night_array_raw)[0]);
        TimerEntryStore timerStore = new TimerEntryStore();
        // Fills indices 0 to 12, which makes thirteen entries, each inactive with the date
        // "01-01".
        for (int i = 0; i < 13; ++i) {
            timerStore.setActive(i, false);
            timerStore.setDate(i, "01-01");
        }
        settings.put("mDayAsSundayObject", timerStore);
        settings.put("mPersonalDetails", new ConnectionInfo());
        // The start and end times are both set to now, but startValid and endValid are false. Only
        // the 15.0 temperature is set to a chosen value.
        ThermostatState holidayMode = new ThermostatState();
        holidayMode.startValid = false;
        holidayMode.startTime = Calendar.getInstance();
        holidayMode.endTime = Calendar.getInstance();
        holidayMode.endValid = false;
        holidayMode.temperature.setValue(15.0f);
        settings.put("mHolidayModeObject", holidayMode);
        ContactInfo installerDetails = new ContactInfo();
        // All four contact fields start as empty strings rather than null.
        installerDetails.setName("");
        installerDetails.setEmail("");
        installerDetails.setAddress("");
        installerDetails.setPhone("");
        settings.put("mInstallerDetails", installerDetails);
        UserProfileStore userProfileStore = new UserProfileStore();
        // The bound is inclusive, which gives ten profiles with ids 0 to 9. Each is inactive,
        // unnamed and unscheduled, with a temperature of 18.0.
        for (int i = 0; i <= 9; ++i) {
            UserProfile userProfile = new UserProfile();
            userProfile.setId(i);
            userProfile.setActive(false);
            userProfile.setName("");
            userProfile.setScheduled(false);
            // Each profile gets its own FixedTemperature from ofValue instead of sharing
            // defaultTemperature.
            userProfile.setTemperature(FixedTemperature.ofValue(18.0f));
            userProfileStore.addProfile(userProfile);
        }
        settings.put("mHomeEntranceDetectionObject", userProfileStore);
        settings.put("mLearnedProgram", createLearnedProgram());
        // Thermal disinfection defaults to Weekday.MONDAY, the number 60 and the state "on".
        settings.put("mThermalDesinfectionDay", Weekday.MONDAY);
        settings.put("mThermalDesinfectionTime", 60);
        settings.put("mThermalDesinfectionState", "on");

        // Runs only after every key is in place, so the manager receives the complete map in one
        // restoreState call.
        gwManager.restoreState(settings);
    }

    /**
     * Passes the context to RrcGatewayManager.reset; populateDefaultSettings never calls this, so
     * callers decide whether a reset happens first.
     */
    public static void initialize(Context context) {
        RrcGatewayManager.reset(context);
    }

    /**
     * Applies userMode to the manager's UI status only when isDemoMode returns true; otherwise the
     * call does nothing.
     */
    public static void setIfConnected(RrcGatewayManager gwManager, int userMode) {
        if (gwManager.isDemoMode()) {
            gwManager.getUiStatus().setUserMode(userMode);
        }
    }
}
