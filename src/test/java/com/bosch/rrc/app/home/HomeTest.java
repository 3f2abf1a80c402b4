/*
 * Checks each job of the home tab after a real login: changing the set point, switching the
 * control mode, setting a holiday period, the fireplace reminder, turning hot water off, the
 * self-learning switchpoint, the installer mail and the water pressure gauge. start() rewrites the
 * gateway data file by old/new text pairs before logging in, then keeps the MainHomeFragment so
 * row() can find preferences by their string key. Each test taps rows, works the dialogs and
 * screens they open, and then awaits the put line the gateway logged in app.standIns.
 * demoChangesStayLocal instead enters through the demo button, with no gateway involved.
 */
package com.bosch.rrc.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.NumberPicker;
import androidx.fragment.app.Fragment;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.BoilerError;
import com.bosch.rrc.app.main.DhwControl;
import com.bosch.rrc.app.main.FireplaceActivity;
import com.bosch.rrc.app.main.FireplaceAlarmReceiver;
import com.bosch.rrc.app.main.HolidayModeActivity;
import com.bosch.rrc.app.main.HomeControl;
import com.bosch.rrc.app.main.MainHomeFragment;
import com.bosch.rrc.app.main.ManoMeterActivity;
import com.bosch.rrc.app.main.NextSwitchpointActivity;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The home tab's jobs, from the main screen after a real login against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final AppDriver app = new AppDriver();
    private MainHomeFragment home;
    private SimulatorActivity main;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Logs in against the stand-ins (gateway data file changed as given: old text, new text, ...). */
    private void start(String... replacements) throws Exception {
        // The replacement strings come in pairs: each old text in the data file is swapped for the
        // text that follows it, so a test can change one reported value, such as the pressure or
        // CPM mode.
        app.startStandIns(AppDriver.dataFile(replacements));
        main = app.loginToMainScreen();
        // Gives the main screen three seconds to load the gateway values before the home
        // fragment's rows are read.
        app.idle(3000);
        // The home fragment is found by type among the attached fragments; if none is found, home
        // stays null and row() fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainHomeFragment) home = (MainHomeFragment) f;
        }
    }

    private Preference row(int key) {
        // findPreference2 is called with the resolved string, so rows are keyed by their localized
        // resource text.
        return home.findPreference2(home.getString(key));
    }

    /** Taps a row of the home tab and opens the screen it starts. */
    private <T extends Activity> T open(int key, Class<T> screen) throws Exception {
        // The click goes through the preference screen so that the row's normal tap handling
        // starts the next activity, which followTo then waits up to 3 s for.
        row(key).performClick(home.getPreferenceScreen());
        return app.followTo(screen, 3000);
    }

    private static void tap(NefitPreferenceActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first record the gateway stand-in made of a put to path (with that value, if given). */
    private String put(String path, String... value) throws Exception {
        // Builds the expected start of the line: "put <path> " plus {"value":v} when a value is
        // given, so a path alone matches any value. await returns the whole logged line, or null
        // if none arrives in time, as the mail test relies on.
        return app.standIns.await("put " + path + " " + (value.length > 0 ? "{\"value\":" + value[0] + "}" : ""), AppDriver.WAIT);
    }

    @Test
    public void setPointIsSentAndShown() throws Exception {
        start();
        assertEquals("20.5 °C", row(R.string.mainHome_pref_setTargetTemp).getSummary().toString());
        row(R.string.mainHome_pref_setTargetTemp).performClick(home.getPreferenceScreen());
        app.idle();
        NumberPicker picker = dialog().findViewById(R.id.number_picker);
        // The picker steps in half degrees: two steps from 20.5 °C give the 21.5 sent below.
        picker.setValue(picker.getValue() + 2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // clock mode: a temporary override with the new value
        assertEquals("put /heatingCircuits/hc1/manualTempOverride/status {\"value\":\"on\"}", put("/heatingCircuits/hc1/manualTempOverride/status"));
        assertEquals("put /heatingCircuits/hc1/manualTempOverride/temperature {\"value\":21.5}", put("/heatingCircuits/hc1/manualTempOverride/temperature"));
        assertEquals("21.5 °C", row(R.string.mainHome_pref_setTargetTemp).getSummary().toString());
    }

    @Test
    public void controlModeAndSundaysExcludeEachOther() throws Exception {
        start();
        HomeControl control = open(R.string.mainHome_pref_controlType, HomeControl.class);
        app.idle(2000);
        // clock mode: today as Sunday takes a free slot with the thermostat clock's date (the stand-in reports its time)
        String today = new SimpleDateFormat("MM-dd", Locale.US).format(RrcGatewayManager.getInstance(control).getUiStatus().getClock().getTime());
        tap(control, "todayassunday");
        assertEquals("put /ecus/rrc/dayassunday/day10/date {\"value\":\"" + today + "\"}", put("/ecus/rrc/dayassunday/day10/date"));
        assertEquals("put /ecus/rrc/dayassunday/day10/active {\"value\":\"on\"}", put("/ecus/rrc/dayassunday/day10/active"));
        // manual mode: the clock radio goes off and the day options are locked
        tap(control, "manual");
        assertNotNull(put("/heatingCircuits/hc1/usermode", "\"manual\""));
        // The view of the clock preference is built with getView(null, null) to read its radio
        // button's state directly.
        assertFalse(((android.widget.Checkable) control.findPreference("clock").getView(null, null).findViewById(R.id.radio1)).isChecked());
        assertFalse(control.findPreference(control.getString(R.string.controlledbyTableSecondHeader)).isEnabled());
        // The screen hands the chosen mode back to its caller through the result extra
        // "returnedData"; 1 is expected after choosing manual.
        assertEquals(1, Shadows.shadowOf(control).getResultIntent().getIntExtra("returnedData", -1));
    }

    @Test
    public void holidayPeriodIsSent() throws Exception {
        start();
        HomeControl control = open(R.string.mainHome_pref_controlType, HomeControl.class);
        app.idle(2000);
        Preference holiday = control.findPreference("holidaymode");
        // The change listener is called directly with true, as if the switch had been turned on,
        // which sends the start and activated puts and opens the period screen.
        holiday.getOnPreferenceChangeListener().onPreferenceChange(holiday, true);
        HolidayModeActivity period = app.followTo(HolidayModeActivity.class, 3000);
        assertNotNull(put("/heatingCircuits/hc1/holidayMode/start"));
        assertEquals("put /heatingCircuits/hc1/holidayMode/activated {\"value\":\"on\"}", put("/heatingCircuits/hc1/holidayMode/activated"));
        app.idle(1000);
        // homecoming a day later through the date dialog
        tap(period, "till_date");
        app.idle();
        NumberPicker day = dialog().findViewById(R.id.dayPicker);
        // The day picker opens on tomorrow, and the test moves it one day further.
        int tomorrow = day.getValue();
        day.setValue(tomorrow + 1);
        // as the wheel does: on a month's last day it wraps to 1 and the dialog moves the month on
        Shadows.shadowOf(day).getOnValueChangeListener().onValueChange(day, tomorrow, day.getValue());
        // The log length is noted before confirming, so only lines logged after OK are searched
        // for the end-date put.
        int lines = app.standIns.lines().size();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(1000);
        assertTrue(app.standIns.lines().subList(lines, app.standIns.lines().size()).stream()
                .anyMatch(l -> l.startsWith("put /heatingCircuits/hc1/holidayMode/end ")));
        // opened again, the screen reads the switch back from the gateway
        app.back(period, control);
        app.back(control, main);
        control = open(R.string.mainHome_pref_controlType, HomeControl.class);
        app.idle(2000);
        // The reopened screen shows the switch as on only if it has read the holiday state back
        // from the gateway.
        assertTrue(((android.preference.TwoStatePreference) control.findPreference("holidaymode")).isChecked());
    }

    @Test
    public void fireplaceRemindsLater() throws Exception {
        start();
        HomeControl control = open(R.string.mainHome_pref_controlType, HomeControl.class);
        app.idle(2000);
        Preference fireplace = control.findPreference("fireplace");
        // Turning the fireplace function on sends the put, opens FireplaceActivity and schedules
        // an alarm.
        fireplace.getOnPreferenceChangeListener().onPreferenceChange(fireplace, true);
        assertEquals("put /ecus/rrc/userprogram/fireplacefunction {\"value\":\"on\"}", put("/ecus/rrc/userprogram/fireplacefunction"));
        assertNotNull(app.followTo(FireplaceActivity.class, 3000));
        ShadowAlarmManager alarms = Shadows.shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent must target FireplaceAlarmReceiver; the test then calls that
        // receiver itself with the saved intent instead of waiting for the alarm to fire.
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FireplaceAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        new FireplaceAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Receiving the alarm is expected to post exactly one notification.
        assertEquals(1, Shadows.shadowOf(notifications).size());
    }

    @Test
    public void hotWaterOff() throws Exception {
        start();
        DhwControl dhw = open(R.string.mainHome_pref_hotWater, DhwControl.class);
        app.idle(1000);
        tap(dhw, "dhw_off");
        assertNotNull(put("/dhwCircuits/dhwA/dhwClockMode", "\"off\""));
    }

    @Test
    public void selfLearningNextSwitchpoint() throws Exception {
        // The data file's control-program mode is switched from auto to selflearning, which makes
        // the switchpoint row open NextSwitchpointActivity.
        start("\"CPM\":\"auto\"", "\"CPM\":\"selflearning\"");
        NextSwitchpointActivity next = open(R.string.mainHome_pref_switchpoint, NextSwitchpointActivity.class);
        app.idle(1000);
        assertEquals("20.5 °C", next.findPreference("temperature").getSummary().toString());
        tap(next, "temperature");
        app.idle();
        NumberPicker picker = dialog().findViewById(R.id.number_picker);
        picker.setValue(picker.getValue() + 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Pausing the last opened activity is what makes the screen send its next-switchpoint put.
        app.opened.get(app.opened.size() - 1).pause();
        assertEquals("21.0 °C", next.findPreference("temperature").getSummary().toString());
        // The put carries the whole switchpoint object, with the temperature raised one
        // half-degree step from 20.5 to 21.
        assertEquals("put /ecus/rrc/selflearning/nextSwitchpoint {\"value\":{\"d\":\"Mo\",\"t\":1020,\"T\":21}}", put("/ecus/rrc/selflearning/nextSwitchpoint"));
    }

    @Test
    public void errorMailIsRefusedByTheTemplateCheck() throws Exception {
        // The installer details are filled in as a semicolon-separated record whose last field is
        // the mail address that the alert message then names.
        start("\"/ecus/rrc/installerdetails\": \"\"", "\"/ecus/rrc/installerdetails\": \"Ann;Heating Ltd;0123456789;ann@example.com\"");
        BoilerError error = open(R.string.mainHome_pref_state, BoilerError.class);
        app.idle(2000);
        tap(error, error.getString(R.string.boilerErrorEserviceMail));
        app.idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(1000);
        // no error reported: the user picks a description, then the manual template is checked and refused
        Shadows.shadowOf(dialog()).clickOnItem(0);
        app.idle(1000);
        assertEquals(error.getString(R.string.errorSendAlertMessage, "ann@example.com"),
                Shadows.shadowOf(dialog()).getMessage().toString());
        // Waits up to 3 s for any mail line; null means no mail was sent.
        assertNull(app.standIns.await("mail ", 3000));
    }

    @Test
    public void demoChangesStayLocal() throws Exception {
        Activity login = app.open(com.bosch.rrc.app.main.Login.class);
        login.findViewById(R.id.demo_login_button).performClick();
        app.idle();
        // The dialog shown on demo login is dismissed so the main screen can be reached.
        dialog().dismiss();
        main = app.followTo(SimulatorActivity.class, 3000);
        app.idle(1000);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainHomeFragment) home = (MainHomeFragment) f;
        }
        row(R.string.mainHome_pref_setTargetTemp).performClick(home.getPreferenceScreen());
        app.idle();
        NumberPicker picker = dialog().findViewById(R.id.number_picker);
        picker.setValue(picker.getValue() + 2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // The new set point shows locally even though no gateway receives it.
        assertEquals("21.5 °C", row(R.string.mainHome_pref_setTargetTemp).getSummary().toString());
        // no gateway in demo mode: the installer cannot be mailed
        BoilerError error = open(R.string.mainHome_pref_state, BoilerError.class);
        tap(error, error.getString(R.string.boilerErrorEserviceMail));
        app.idle();
        // In demo mode the mail row answers with the no-local message instead of the mail flow.
        assertEquals(error.getString(R.string.boiler_no_local_msg), Shadows.shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void waterPressure() throws Exception {
        // The reported pressure is changed from 1.7 to 1.2 bar in the data file.
        start("\"/system/appliance/systemPressure\": 1.7", "\"/system/appliance/systemPressure\": 1.2");
        assertEquals("1.2 bar", row(R.string.mainHome_pref_waterPressure).getSummary().toString());
        ManoMeterActivity gauge = open(R.string.mainHome_pref_waterPressure, ManoMeterActivity.class);
        // the gauge asks for the pressure on its 2.4 s timer
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        app.idle(2000);
        android.view.animation.Animation needle = gauge.findViewById(R.id.manometer_needle_image).getAnimation();
        // The needle's target angle is read through reflection from the animation's private
        // mToDegrees field.
        java.lang.reflect.Field to = needle.getClass().getDeclaredField("mToDegrees");
        to.setAccessible(true);
        // 1.2 bar: (-0.645 + 0.37 * 0.2) * 180 degrees
        assertEquals(-102.78f, to.getFloat(needle), 0.01f);
    }
}
