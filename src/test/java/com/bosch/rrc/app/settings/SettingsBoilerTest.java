package com.bosch.rrc.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.Preference;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings the boiler behind the gateway decides, after a real login against a stand-in with that boiler. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBoilerTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void weatherControlNotAllowedForAnOlderIrtBoiler() throws Exception {
        // The arguments are pairs: each first string in the data file is replaced by the string
        // that follows it, for the appliance type and for the version.
        app.startStandIns(AppDriver.dataFile("\"/system/appliance/type\": \"\"", "\"/system/appliance/type\": \"0xCE\"",
                "\"/system/appliance/version\": 3.0", "\"/system/appliance/version\": 1.6"));
        SettingsFragment settings = Screens.tab(app, app.loginToMainScreen(), 3);
        // Gives the tab time to read the appliance values and update the preference.
        app.idle(2000);
        Preference weather = settings.findPreference2(settings.getString(R.string.mainSettings_pref_wDC));
        assertFalse(weather.isEnabled());
        // The summary is the not-allowed message with the connect_adapter string filled in.
        assertEquals(settings.getString(R.string.weatherDepNotAllowedMessage, settings.getString(R.string.connect_adapter)),
                weather.getSummary().toString());
    }
}
