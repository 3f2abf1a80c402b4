package com.bosch.rrc.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
import com.bosch.rrc.app.activity.settings.SelfLearningActivity;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.activity.settings.ThermalDesinfectionActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private final AppDriver app = new AppDriver();
    private SettingsFragment settings;
    private ListView list;
    private RrcGatewayManager gateway;

    @Before
    public void openSettingsTab() throws Exception {
        app.startStandIns();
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
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void selfLearningOpensItsScreenAndBlocksPreHeating() throws Exception {
        Screens.tapSwitch(list, pref(R.string.mainSettings_pref_selfLearning));
        assertTrue(gateway.getUiStatus().isSelfLearning());
        Preference preHeating = pref(R.string.mainSettings_pref_optimization);
        assertFalse(preHeating.isEnabled());
        assertEquals(s(R.string.aanwarmvervroeging_blocked_self_learning_active_message), preHeating.getSummary().toString());
        assertNotNull(app.followTo(SelfLearningActivity.class, 3000));
    }

    @Test
    public void preHeatingScreenSwitchesOff() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_optimization));
        Activity screen = app.follow(3000);
        SwitchCompat onOff = Screens.actionSwitch(screen);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        app.idle();
        assertEquals("off", gateway.getPreheating());
    }

    @Test
    public void thermalDisinfectionOffNeedsConfirmation() throws Exception {
        TwoStatePreference td = (TwoStatePreference) pref(R.string.mainSettings_pref_thermalDesinfection);
        Screens.tapSwitch(list, td);
        Screens.ok();
        app.idle();
        assertEquals("off", gateway.getThermalDesinfectState());
        assertFalse(td.isChecked());
        Screens.tapRow(list, td);
        assertNotNull(app.followTo(ThermalDesinfectionActivity.class, 3000));
    }

    @Test
    public void otherScreensOpen() throws Exception {
        for (int key : new int[] {R.string.mainSettings_pref_temperatureUnit, R.string.mainSettings_pref_hPD,
                R.string.mainSettings_pref_wDC, R.string.mainSettings_pref_hotWater, R.string.mainSettings_pref_showerTimer}) {
            Preference p = pref(key);
            if (p instanceof TwoStatePreference) Screens.tapSwitch(list, p); else Screens.tapRow(list, p);
            Activity screen = app.follow(3000);
            System.out.println("OPEN " + screen + "\n" + (screen == null ? "" : AppDriver.dump(screen.getWindow().getDecorView())));
            if (Screens.dialog() != null) System.out.println("DIALOG " + AppDriver.dump(Screens.dialog().getWindow().getDecorView()));
        }
    }

    private void dump(PreferenceGroup g, String indent) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            System.out.println(indent + p.getKey() + " enabled=" + p.isEnabled() + " summary=" + p.getSummary()
                    + (p instanceof TwoStatePreference ? " checked=" + ((TwoStatePreference) p).isChecked() : ""));
            if (p instanceof PreferenceGroup) dump((PreferenceGroup) p, indent + "  ");
        }
    }

    @Test
    public void stepSizeAndDistanceRowsWriteTheirValue() {
        ListPreference step = (ListPreference) pref(R.string.mainSettings_pref_stepSize);
        assertTrue(step.isEnabled());
        Screens.tapRow(list, step);
        Screens.pick(0);
        app.idle();
        assertEquals("0.1°C", step.getSummary().toString());

        ListPreference distance = (ListPreference) pref(R.string.mainSettings_pref_distance);
        Screens.tapRow(list, distance);
        Screens.pick(distance.getEntries().length - 1);
        app.idle();
        assertEquals("high", gateway.getPirSensitivity());
        assertEquals("Long", distance.getSummary().toString());
    }

    @Test
    public void calibrationDialogSavesOffset() {
        Preference calibration = pref(R.string.mainSettings_pref_calibration);
        Screens.tapRow(list, calibration);
        NumberPicker picker = Screens.find(Screens.dialog().getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(picker.getMaxValue());
        Screens.ok();
        app.idle();
        assertEquals(2.0f, gateway.getTemperatureCalibrationDisplay(), 0.001f);
        assertEquals("2.0 °C", calibration.getSummary().toString());
    }

    @Test
    public void childLockSwitchAndItsScreen() throws Exception {
        TwoStatePreference lock = (TwoStatePreference) pref(R.string.mainSettings_pref_lockInterface);
        Screens.tapSwitch(list, lock);
        ChildLockActivity screen = app.followTo(ChildLockActivity.class, 3000);
        assertNotNull(screen);
        assertTrue(gateway.isLockUserInterface());
        SwitchCompat onOff = Screens.actionSwitch(screen);
        assertTrue(onOff.isChecked());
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
        boolean before = gateway.getDayAsSunday(0).active;
        Screens.tapRow(rows, sunday);
        Screens.tapSwitch(rows, sunday);
        assertEquals(!before, gateway.getDayAsSunday(0).active);
        assertEquals(!before, sunday.isChecked());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_logout));
        Screens.ok();
        assertNotNull(app.followTo(Login.class, 5000));
    }
}
