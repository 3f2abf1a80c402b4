package com.bosch.rrc.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.widget.ListView;
import android.widget.NumberPicker;
import androidx.appcompat.widget.SwitchCompat;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.settings.ChildLockActivity;
import com.bosch.rrc.app.activity.settings.HolidayActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.settings.HomeEntranceDetectionActivity;
import com.bosch.rrc.app.activity.settings.SelfLearningActivity;
import com.bosch.rrc.app.activity.settings.WeatherDependentActivity;
import com.bosch.rrc.app.activity.settings.WeatherDependentParamsActivity;
import com.bosch.rrc.app.main.TempertureUnitActivity;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.activity.settings.ThermalDesinfectionActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private final AppDriver app = new AppDriver();
    private SettingsFragment settings;
    private ListView list;
    /**
     * The tests read settings back from this manager after each tap.
     */
    private RrcGatewayManager gateway;

    @Before
    public void openSettingsTab() throws Exception {
        app.startStandIns();
        // Demo login: the demo button, the notice's OK button, then the main screen.
        SimulatorActivity main = Screens.demo(app);
        settings = Screens.tab(app, main, 3);
        list = settings.getView().findViewById(android.R.id.list);
        gateway = RrcGatewayManager.getInstance(main);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private Preference pref(int key) {
        return settings.findPreference2(settings.getString(key));
    }

    private static String s(int id) {
        // Looks strings up through the application so that static helpers do not need the
        // fragment.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void selfLearningOpensItsScreenAndBlocksPreHeating() throws Exception {
        // The switch both turns self-learning on and opens the self-learning screen.
        Screens.tapSwitch(list, pref(R.string.mainSettings_pref_selfLearning));
        assertTrue(gateway.getUiStatus().isSelfLearning());
        Preference preHeating = pref(R.string.mainSettings_pref_optimization);
        // While self-learning is on, pre-heating is disabled and its summary explains why.
        assertFalse(preHeating.isEnabled());
        assertEquals(s(R.string.aanwarmvervroeging_blocked_self_learning_active_message), preHeating.getSummary().toString());
        assertNotNull(app.followTo(SelfLearningActivity.class, 3000));
    }

    @Test
    public void preHeatingScreenSwitchesOff() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_optimization));
        // follow takes whichever activity the row started.
        Activity screen = app.follow(3000);
        SwitchCompat onOff = Screens.actionSwitch(screen);
        // Pre-heating starts switched on in the demo data.
        assertTrue(onOff.isChecked());
        onOff.performClick();
        app.idle();
        assertEquals("off", gateway.getPreheating());
    }

    @Test
    public void thermalDisinfectionOffNeedsConfirmation() throws Exception {
        TwoStatePreference td = (TwoStatePreference) pref(R.string.mainSettings_pref_thermalDesinfection);
        // Switching thermal disinfection off asks for confirmation, and the OK button applies it.
        Screens.tapSwitch(list, td);
        Screens.ok();
        app.idle();
        assertEquals("off", gateway.getThermalDesinfectState());
        assertFalse(td.isChecked());
        // A tap on the row itself, rather than on its switch, opens the detail screen.
        Screens.tapRow(list, td);
        assertNotNull(app.followTo(ThermalDesinfectionActivity.class, 3000));
    }

    @Test
    public void unsupportedHotWaterSettingsHiddenOrDisabled() {
        PreferenceGroup hotWater = (PreferenceGroup) pref(R.string.mainSettings_prefcat_hotWater);
        // The hot water row is taken out of its group, while the shower timer stays visible but
        // disabled.
        assertNull(hotWater.findPreference(s(R.string.mainSettings_pref_hotWater)));
        Preference shower = pref(R.string.mainSettings_pref_showerTimer);
        assertFalse(shower.isEnabled());
        assertEquals(s(R.string.showerTimerNotSupportedBySystem), shower.getSummary().toString());
    }

    @Test
    public void fahrenheitChosenConvertsCalibrationRange() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_temperatureUnit));
        Activity unit = app.followTo(TempertureUnitActivity.class, 3000);
        Preference fahrenheit = ((NefitPreferenceActivity) unit).findPreference("unit_f");
        Screens.tapRow((ListView) unit.findViewById(android.R.id.list), fahrenheit);
        // Lets the unit change reach the default temperature before it is read.
        app.idle(1000);
        assertEquals(Temperature.Unit.FAHRENHEIT, DefaultValues.getDefaultTemperature().getUnit());
        Screens.tapRow(list, pref(R.string.mainSettings_pref_calibration));
        NumberPicker picker = Screens.find(Screens.dialog().getWindow().getDecorView(), NumberPicker.class);
        // The highest calibration entry, 3.6, is the Celsius maximum of 2.0 from
        // calibrationDialogSavesOffset multiplied by 1.8, as a temperature difference.
        assertEquals("3.6", picker.getDisplayedValues()[picker.getMaxValue()]);
    }

    @Test
    public void homeEntranceDetectionScreenShowsActiveDevice() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_hPD));
        NefitPreferenceActivity hed = app.followTo(HomeEntranceDetectionActivity.class, 3000);
        app.idle(500);
        // The detection temperature row is enabled and shows the value in Celsius.
        assertTrue(hed.findPreference("hedTemp").isEnabled());
        assertEquals("18.0 °C", hed.findPreference("hedTemp").getSummary().toString());
        // The screen has its own on/off switch in the action bar.
        assertNotNull(Screens.actionSwitch(hed));
    }

    @Test
    public void weatherDependentSwitchOpensItsScreenWithNotice() throws Exception {
        // Turning weather-dependent control on opens its screen and shows a notice dialog over it.
        Screens.tapSwitch(list, pref(R.string.mainSettings_pref_wDC));
        Activity wdc = app.followTo(WeatherDependentActivity.class, 3000);
        assertNotNull(wdc);
        assertNotNull(Screens.dialog());
    }

    @Test
    public void weatherCurveLimitsFollowTheHeatingType() throws Exception {
        Screens.tapSwitch(list, pref(R.string.mainSettings_pref_wDC));
        NefitPreferenceActivity wdc = app.followTo(WeatherDependentActivity.class, 3000);
        // Dismisses the notice so that later dialogs are the latest ones.
        Screens.ok();
        app.idle(500);
        ListView rows = wdc.findViewById(android.R.id.list);
        Screens.tapRow(rows, wdc.findPreference(s(R.string.weatherDependent_pref_floor_heating)));
        // Choosing floor heating is stored as the weather_rrc_floor type.
        assertEquals(s(R.string.weather_rrc_floor), gateway.getWeatherDependentType());
        Screens.tapRow(rows, wdc.findPreference(s(R.string.weatherDependent_pref_weather_set_title)));
        NefitPreferenceActivity params = app.followTo(WeatherDependentParamsActivity.class, 3000);
        app.idle(500);
        // floor heating: the curve's end point between 25 and 60 degrees, the switch-off point between 10 and 30
        assertEquals(List.of("25", "60"), pickerRange(params, R.string.weatherSetEndpointCurve));
        assertEquals(List.of("10", "30"), pickerRange(params, R.string.weatherSetSwitchOffTemp));
    }

    private List<String> pickerRange(NefitPreferenceActivity screen, int key) {
        // Opens the value dialog, reads the lowest and highest shown entries, then dismisses the
        // dialog so that the next row's dialog is the one Screens.dialog returns.
        Screens.tapRow(screen.findViewById(android.R.id.list), screen.findPreference(s(key)));
        NumberPicker picker = Screens.find(Screens.dialog().getWindow().getDecorView(), NumberPicker.class);
        // Index getMaxValue is the last shown entry when the wheel's minimum is 0.
        List<String> range = List.of(picker.getDisplayedValues()[0], picker.getDisplayedValues()[picker.getMaxValue()]);
        Screens.dialog().dismiss();
        return range;
    }

    @Test
    public void demoWritesStayLocal() throws Exception {
        ListPreference step = (ListPreference) pref(R.string.mainSettings_pref_stepSize);
        assertTrue(step.isEnabled());
        Screens.tapRow(list, step);
        // Entry 0 is the 0.1 step, as with a real login.
        Screens.pick(0);
        app.idle();
        assertEquals("0.1°C", step.getSummary().toString());

        ListPreference distance = (ListPreference) pref(R.string.mainSettings_pref_distance);
        Screens.tapRow(list, distance);
        // The last entry is stored as "high" and shown as "Long".
        Screens.pick(distance.getEntries().length - 1);
        app.idle();
        assertEquals("high", gateway.getPirSensitivity());
        assertEquals("Long", distance.getSummary().toString());
        assertNull(app.standIns.await("put ", 500));
    }

    @Test
    public void calibrationDialogSavesOffset() {
        Preference calibration = pref(R.string.mainSettings_pref_calibration);
        Screens.tapRow(list, calibration);
        NumberPicker picker = Screens.find(Screens.dialog().getWindow().getDecorView(), NumberPicker.class);
        // The top of the wheel is a 2.0 °C offset.
        picker.setValue(picker.getMaxValue());
        Screens.ok();
        app.idle();
        assertEquals(2.0f, gateway.getTemperatureCalibrationDisplay(), 0.001f);
        assertEquals("2.0 °C", calibration.getSummary().toString());
    }

    @Test
    public void childLockSwitchAndItsScreen() throws Exception {
        TwoStatePreference lock = (TwoStatePreference) pref(R.string.mainSettings_pref_lockInterface);
        // The switch turns the lock on and opens the child-lock screen.
        Screens.tapSwitch(list, lock);
        ChildLockActivity screen = app.followTo(ChildLockActivity.class, 3000);
        assertNotNull(screen);
        assertTrue(gateway.isLockUserInterface());
        SwitchCompat onOff = Screens.actionSwitch(screen);
        assertTrue(onOff.isChecked());
        // The screen's action-bar switch turns the lock off again.
        onOff.performClick();
        assertFalse(gateway.isLockUserInterface());
    }

    @Test
    public void holidayFixedSwitchesTakeTapsAndToggle() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_holidayAsSunday));
        HolidayActivity holiday = app.followTo(HolidayActivity.class, 3000);
        app.idle(500);
        ListView rows = holiday.findViewById(android.R.id.list);
        TwoStatePreference sunday = (TwoStatePreference) holiday.findPreference("0");
        // Slot 0 is the fixed Sunday holiday; its starting state is kept for comparison.
        boolean before = gateway.getDayAsSunday(0).active;
        Screens.tapRow(rows, sunday);
        // The row tap and the switch tap together must flip the state exactly once.
        Screens.tapSwitch(rows, sunday);
        assertEquals(!before, gateway.getDayAsSunday(0).active);
        assertEquals(!before, sunday.isChecked());
    }

    @Test
    public void holidayDeleteRemovesOnlyTheDateCheckedInItsOwnDialog() throws Exception {
        // Slots 7 and 8 become recurrent dates "07-05" and "08-05", so the delete dialog lists two
        // dates.
        for (int slot : new int[] {7, 8}) {
            gateway.getDayAsSunday(slot).type = "recurrent";
            gateway.getDayAsSunday(slot).date = "0" + slot + "-05";
            gateway.getDayAsSunday(slot).active = true;
        }
        Screens.tapRow(list, pref(R.string.mainSettings_pref_holidayAsSunday));
        HolidayActivity holiday = app.followTo(HolidayActivity.class, 3000);
        app.idle(500);
        // The first dialog checks position 0 and is cancelled, so nothing is deleted.
        checkInDeleteDialog(holiday, 0);
        Screens.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A fresh dialog checks position 1 and is confirmed; only slot 8 may go, so the check from
        // the cancelled dialog must not carry over.
        checkInDeleteDialog(holiday, 1);
        Screens.ok();
        app.idle();
        assertTrue(gateway.getDayAsSunday(7).isRecurrent());
        assertFalse(gateway.getDayAsSunday(8).isRecurrent());
    }

    /** Opens the holiday delete dialog and checks the date at that position. */
    private void checkInDeleteDialog(HolidayActivity holiday, int position) {
        Shadows.shadowOf(holiday).clickMenuItem(R.id.action_discard_holiday);
        app.idle();
        // The dates list is found inside the dialog's view tree.
        ListView dates = Screens.find(Screens.dialog().getWindow().getDecorView(), ListView.class);
        // Clicks a row view that the adapter builds fresh for that position.
        dates.getAdapter().getView(position, null, dates).performClick();
    }

    @Test
    public void demoLogoutReturnsToLoginWithoutUnregistering() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_logout));
        Screens.ok();
        assertNotNull(app.followTo(Login.class, AppDriver.WAIT));
        // A demo logout leaves no alarm record within 500 ms.
        assertNull(app.standIns.await("alarm ", 500));
    }
}
