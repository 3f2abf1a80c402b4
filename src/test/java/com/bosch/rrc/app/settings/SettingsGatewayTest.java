package com.bosch.rrc.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings tab after a real login: what a row writes reaches the gateway stand-in and the row shows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGatewayTest {
    private final AppDriver app = new AppDriver();
    private SettingsFragment settings;
    private ListView list;

    @Before
    public void openSettingsTab() throws Exception {
        app.startStandIns();
        settings = Screens.tab(app, app.loginToMainScreen(), 3);
        list = settings.getView().findViewById(android.R.id.list);
        app.idle(2000);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private Preference pref(int key) {
        return settings.findPreference2(settings.getString(key));
    }

    @Test
    public void stepSizeAndDistanceReachTheGateway() throws Exception {
        ListPreference step = (ListPreference) pref(R.string.mainSettings_pref_stepSize);
        assertTrue(step.isEnabled());
        Screens.tapRow(list, step);
        Screens.pick(0);
        app.idle();
        assertTrue(Screens.put(app, R.string.xmpp_temperature_step).contains("0.1"));
        assertEquals("0.1°C", step.getSummary().toString());

        ListPreference distance = (ListPreference) pref(R.string.mainSettings_pref_distance);
        Screens.tapRow(list, distance);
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
    public void logoutUnregistersPushAndReturnsToLogin() throws Exception {
        assertNotNull(app.standIns.await("alarm ", 20000)); // the push registration made at login
        Screens.tapRow(list, pref(R.string.mainSettings_pref_logout));
        Screens.ok();
        assertNotNull(app.followTo(Login.class, 10000));
        assertNotNull(app.standIns.await("alarm unregisterDeviceGroup", 3000));
    }
}
