/*
 * Checks the data migration that runs in the application's onCreate. The test writes the
 * preference files an older version would have left and resets to a fresh process. It then calls
 * onCreate directly and polls until the current profile has a location, because that part
 * completes after onCreate returns. Finally it asserts each migrated value on the current profile
 * and on the saved copy found by serial, that all four old files are empty, and that the
 * conversion marker is stored.
 */
package com.bosch.rrc.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** App start: App.onCreate migrates what an older version stored (DataMigrator). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * One driver per test; tearDown stops it and resets process state so the next test does not
     * inherit this run.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() throws Exception {
        app.stop();
        AppDriver.freshProcess();
    }

    /**
     * An older version's credentials, remember flag, history and HED settings (HED on) move into the profile; the
     * HED step reads the thermostat's location from the gateway; the old files are emptied and the version stored.
     */
    @Test
    public void startMigratesOlderVersionPrefs() throws Exception {
        app.startStandIns();
        Application a = RuntimeEnvironment.getApplication();
        // Fine location is granted before onCreate runs, so the whole migration runs with location
        // allowed.
        Shadows.shadowOf(a).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the device as an older version left it: no conversion stored yet
        PreferenceManager.getDefaultSharedPreferences(a).edit().clear().commit();
        // Clearing the profile file removes any earlier profile, so the profile asserted below can
        // only come from the migration.
        a.getSharedPreferences("rrc_profile", 0).edit().clear().commit();
        // commit writes synchronously, so these values are on disk before onCreate reads them.
        a.getSharedPreferences("myPrefs", 0).edit().putString("name_serial", "123456789")
                .putString("et_access_code", "abcdefghijklmnop").putString("alt_Psw", "secret1").commit();
        a.getSharedPreferences("pass_rem", 0).edit().putBoolean("rem_check", true).commit();
        a.getSharedPreferences("history_shared_prefs", 0).edit().putFloat("history_gas_price", 0.7f)
                .putInt("gas_type_usage_id", 1).putInt("history_my_goal", 10).commit();
        a.getSharedPreferences("settingsHomeEntranceDetection", 0).edit()
                .putBoolean("settings_homeentrancedetection", true).putInt("hedId", 3).putString("hedName", "Phone").commit();
        // The reset comes after the writes, so onCreate sees the old files as a newly started
        // process would.
        AppDriver.freshProcess();

        a.onCreate();
        Profile current = ProfileManager.getInstance(a).getCurrentProfile();
        // At most 100 rounds of 100 ms, about 10 s, leaving as soon as a location is set; the
        // hasLocation assertion below reports it if none ever arrives.
        for (int i = 0; i < 100 && !current.hasLocation(); i++) app.idle(100);

        assertEquals("123456789", current.getSerialNumber());
        assertEquals("abcdefghijklmnop", current.getAccessCode());
        assertEquals("secret1", current.getPassword());
        assertTrue(current.isRememberPassword());
        assertEquals(3, current.getHedIndex());
        assertEquals("Phone", current.getHedName());
        assertEquals(0.7f, current.getPrice(), 0.0001f);
        // gas_type_usage_id 1 makes the subtype LPG, and the old goal of 10 is expected multiplied
        // by the LPG factor rather than copied.
        assertEquals(10 * 24.544445f, current.getMyGoal(), 0.001f); // LPG goal scaled
        assertEquals("LPG", current.getEnergySubtype());
        assertTrue("location read from the gateway", current.hasLocation());
        assertEquals(52.2427, current.getLatitude(), 0.001);
        assertEquals(6.1791, current.getLongitude(), 0.001);
        // Looking the profile up again by serial proves the migrated profile, location included,
        // was saved and not only held as current.
        Profile saved = ProfileManager.getInstance(a).findBySerialNumber("123456789");
        assertNotNull("profile saved in the list", saved);
        assertTrue(saved.hasLocation());
        // Each old file's name is the failure message, so a failure shows which file still holds
        // data.
        for (String old : new String[]{"myPrefs", "pass_rem", "history_shared_prefs", "settingsHomeEntranceDetection"}) {
            assertTrue(old, a.getSharedPreferences(old, 0).getAll().isEmpty());
        }
        // The default of -1 makes a missing marker fail distinctly from a wrong value.
        assertEquals(119, PreferenceManager.getDefaultSharedPreferences(a).getInt("last_conversion_by", -1));
    }
}
