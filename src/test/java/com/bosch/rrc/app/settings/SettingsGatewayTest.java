package com.bosch.rrc.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.TempertureUnitActivity;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.tt.bosch.control.R;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The settings tab after a real login: what a row writes reaches the gateway stand-in and the row shows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGatewayTest {
    private final AppDriver app = new AppDriver();
    private SettingsFragment settings;
    private ListView list;

    @Before
    public void openSettingsTab() throws Exception {
        app.startStandIns();
        // Settings is tab index 3 of the main screen.
        settings = Screens.tab(app, app.loginToMainScreen(), 3);
        list = settings.getView().findViewById(android.R.id.list);
        // Lets the tab finish its first gateway reads before a test taps anything.
        app.idle(2000);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private Preference pref(int key) {
        // Preferences are looked up by the key held in a string resource.
        return settings.findPreference2(settings.getString(key));
    }

    @Test
    public void stepSizeAndDistanceReachTheGateway() throws Exception {
        ListPreference step = (ListPreference) pref(R.string.mainSettings_pref_stepSize);
        assertTrue(step.isEnabled());
        Screens.tapRow(list, step);
        // The first entry is the 0.1 step.
        Screens.pick(0);
        app.idle();
        // Screens.put returns null when no write comes; contains then throws NullPointerException,
        // which also fails the test.
        assertTrue(Screens.put(app, R.string.xmpp_temperature_step).contains("0.1"));
        assertEquals("0.1°C", step.getSummary().toString());

        ListPreference distance = (ListPreference) pref(R.string.mainSettings_pref_distance);
        Screens.tapRow(list, distance);
        // The position is looked up by the entry value "low" rather than fixed, and that value is
        // shown as "Short".
        Screens.pick(Arrays.asList(distance.getEntryValues()).indexOf("low"));
        app.idle(1500);
        assertTrue(Screens.put(app, R.string.xmpp_pir_sensitivity).contains("low"));
        assertEquals("Short", distance.getSummary().toString());
    }

    @Test
    public void childLockReachesTheGateway() throws Exception {
        Screens.tapSwitch(list, pref(R.string.mainSettings_pref_lockInterface));
        assertTrue(Screens.put(app, R.string.xmpp_lock_user_interface).contains("true"));
    }

    @Test
    public void fahrenheitStaysAfterTheNextStatusRead() throws Exception {
        Screens.tapRow(list, pref(R.string.mainSettings_pref_temperatureUnit));
        NefitPreferenceActivity unit = app.followTo(TempertureUnitActivity.class, 3000);
        Screens.tapRow((ListView) unit.findViewById(android.R.id.list), unit.findPreference("unit_f"));
        // The unit screen writes the Fahrenheit flag straight to the gateway.
        assertTrue(Screens.put(app, R.string.xmpp_fahrenheit).contains("true"));
        app.idle(1000);
        // the screen reads the thermostat's status again on its 10 s timer
        int gets = app.standIns.lines().size();
        // Advancing the main looper by 10 seconds fires the screen's status timer without waiting
        // in real time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Only reads made after the recorded log size count, so the status read from login does
        // not match.
        app.waitFor(() -> app.standIns.lines().subList(gets, app.standIns.lines().size()).contains("get /ecus/rrc/uiStatus"), AppDriver.WAIT);
        app.idle(1000);
        // The unit must still be Fahrenheit after a status read that could overwrite it.
        assertEquals(Temperature.Unit.FAHRENHEIT, DefaultValues.getDefaultTemperature().getUnit());
    }

    @Test
    public void logoutUnregistersPushAndReturnsToLogin() throws Exception {
        // Waiting for the login's registration first keeps it from being taken for the
        // unregistration awaited below.
        assertNotNull(app.standIns.await("alarm ", AppDriver.WAIT)); // the push registration made at login
        Screens.tapRow(list, pref(R.string.mainSettings_pref_logout));
        // Confirms the logout dialog.
        Screens.ok();
        assertNotNull(app.followTo(Login.class, AppDriver.WAIT));
        // Logging out after a real login must remove the device from the alarm service.
        assertNotNull(app.standIns.await("alarm unregisterDeviceGroup", 3000));
    }
}
