/*
 * Tests home entrance detection end to end against the hosts started by startStandIns. switchOn
 * logs in, opens the detection screen from the settings page and turns the switch on. The tests
 * then check three things: the put records the gateway host logs (standIns.lines()), the fences
 * PlayLocation holds, and the app's alarms and notifications. Time and travel are driven by hand:
 * moveTo moves PlayLocation, and fire triggers the scheduled AlarmManager alarms for one receiver.
 * fresh clears singletons before each test so one test's profile or connection does not leak into
 * the next.
 */
package com.bosch.rrc.app.hed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.settings.HomeEntranceDetectionActivity;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.module.hed.HEDAlarmReceiver;
import com.bosch.rrc.app.nefit.hed.NefitHEDEventReceiver;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.play.PlayLocation;

/** Home entrance detection from the settings screen's switch and from delivered geofence transitions. */
@RunWith(RobolectricTestRunner.class)
public class HedTest {
    /**
     * SLOT is the prefix of a logged write to the user-profile slots; the tests append keys such
     * as "0/active", so they expect this phone to take slot 0.
     */
    static final String SERIAL = "123456789", SLOT = "put /ecus/rrc/homeentrancedetection/userprofile";
    /**
     * The first test expects the fence centred on the home point. The away point is several
     * kilometres off, far outside the fence's 100 m radius.
     */
    static final double HOME_LAT = 52.242715, HOME_LON = 6.179091, AWAY_LAT = 52.30, AWAY_LON = 6.10;
    final AppDriver app = new AppDriver();
    final Application ctx = RuntimeEnvironment.getApplication();
    HomeEntranceDetectionActivity hed;

    @Before
    public void fresh() throws Exception {
        // PlayLocation keeps its fences and position in static state, so it is reset before every
        // test.
        PlayLocation.reset();
        for (String name : new String[] {"common.RrcGatewayManager", "common.ProfileManager", "common.ConnectionWatchdog",
                "module.hed.fence.FenceManager", "nefit.hed.HedDeviceRegistry"}) {
            java.lang.reflect.Field f = Class.forName("com.bosch.rrc.app." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Resetting the retry counter stops connect retries from an earlier test from carrying
        // over.
        com.bosch.rrc.app.main.ConnectActivity.retryCount = 0;
    }

    @After
    public void stop() throws Exception {
        // Closes the opened screens and stops the hosts; a test that restarted them stops the
        // current ones.
        app.stop();
    }

    /** Logs in, opens Settings -> home entrance detection (the phone away from home), and taps its switch. */
    void switchOn(String... gatewayFile) throws Exception {
        // With no argument the gateway host uses its default data; otherwise it reads the given
        // file, as built by gateway().
        app.startStandIns(gatewayFile);
        SimulatorActivity main = app.loginToMainScreen();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // The pause after changing page gives the pager time to create that page's fragment before
        // the fragments are searched.
        app.idle(1500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                SettingsFragment settings = (SettingsFragment) f;
                ListView list = settings.getView().findViewById(android.R.id.list);
                ListAdapter rows = list.getAdapter();
                for (int i = 0; i < rows.getCount(); i++) {
                    // Rows are matched by identity with the preference found under the
                    // mainSettings_pref_hPD key. performItemClick runs the preference's own click
                    // handling, which starts the detection screen.
                    if (rows.getItem(i) == settings.findPreference2(settings.getString(R.string.mainSettings_pref_hPD))) {
                        list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                    }
                }
            }
        }
        // followTo skips any other activity started meanwhile; if the screen never comes, hed is
        // null and onOff() then fails.
        hed = app.followTo(HomeEntranceDetectionActivity.class, AppDriver.WAIT);
        app.idle(2000);
        // The phone is placed away from home before the switch is tapped, so the fence is added
        // while outside and a later move home is an entering transition.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PlayLocation.moveTo(AWAY_LAT, AWAY_LON);
        onOff().performClick();
        app.idle(3000);
    }

    /** The on/off switch in the screen's action bar. */
    SwitchCompat onOff() {
        // The switch is found by type within the action bar.
        return find(hed.findViewById(R.id.action_bar));
    }

    /**
     * Depth-first search that returns the first SwitchCompat, or null when the tree has none.
     */
    static SwitchCompat find(View view) {
        if (view instanceof SwitchCompat) return (SwitchCompat) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SwitchCompat found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Waits (working the main looper) for a stand-in record starting with prefix, written after line 'from'. */
    String await(int from, String prefix) {
        // Up to 150 rounds of at least 200 ms of idling, about 30 seconds, before giving up with
        // null.
        for (int i = 0; i < 150; i++) {
            List<String> lines = app.standIns.lines();
            // Math.min keeps a 'from' beyond the current log, for example after the hosts were
            // restarted, from throwing; the sublist is then empty.
            for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                if (line.startsWith(prefix)) return line;
            }
            app.idle(200);
        }
        return null;
    }

    /** The phone moves; the alarms its geofence transition sets for the event receiver go off. */
    int moveTo(double lat, double lon) {
        // The log size is taken before moving, so await(mark, ...) only sees records written after
        // this move.
        int mark = app.standIns.lines().size();
        PlayLocation.moveTo(lat, lon);
        app.idle(500);
        // Only alarms addressed to NefitHEDEventReceiver are fired here, not HEDAlarmReceiver's.
        fire(NefitHEDEventReceiver.class);
        return mark;
    }

    /** Fires the scheduled alarms addressed to the receiver; returns how many. */
    int fire(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm is matched by the class name in the component of the intent saved in its
            // PendingIntent.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        app.idle(500);
        return fired;
    }

    String lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Text of the most recent notification; "null" when that notification has no text extra,
        // and null when there are none.
        return all.isEmpty() ? null : String.valueOf(all.get(all.size() - 1).extras.get(Notification.EXTRA_TEXT));
    }

    /** The stand-in's thermostat with the given presence slot values ("index/key" -> value). */
    static String gateway(Object... slotValues) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/hosts/gateway.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < slotValues.length; i += 2) {
            // Keys are the slot path plus the pair's first item: gateway("0/active", "off") sets
            // "/ecus/rrc/homeentrancedetection/userprofile0/active" to "off" in the data's
            // "values" object.
            data.getJSONObject("values").put("/ecus/rrc/homeentrancedetection/userprofile" + slotValues[i], slotValues[i + 1]);
        }
        File file = File.createTempFile("gateway", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void switchAddsHomeFenceAndSlotKeepsItOverRebootAndOffRemovesBoth() throws Exception {
        switchOn();
        // Searching from 0 accepts the record written at any point since the hosts started.
        assertNotNull(await(0, SLOT + "0/active {\"value\":\"on\"}"));
        assertNotNull(await(0, SLOT + "0/name {\"value\":\"robolectric\"}"));
        assertTrue(onOff().isChecked());
        // Fences are keyed by the thermostat's serial.
        PlayLocation.Fence fence = PlayLocation.fences().get(SERIAL);
        assertEquals(HOME_LAT, fence.latitude, 1e-6);
        assertEquals(HOME_LON, fence.longitude, 1e-6);
        assertEquals(100f, fence.radius, 0f);

        PlayLocation.reset(); // the phone restarts: Play services has lost its fences
        // After the boot broadcast, the app must add the fence again from its saved settings.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.idle(1000);
        assertNotNull(PlayLocation.fences().get(SERIAL));

        int mark = app.standIns.lines().size();
        onOff().performClick();
        assertNotNull(await(mark, SLOT + "0/active {\"value\":\"off\"}"));
        app.idle(1000);
        // Switching off must remove the fence as well as clear the slot.
        assertTrue(PlayLocation.fences().isEmpty());
        assertFalse(onOff().isChecked());
    }

    @Test
    public void comingHomeAndLeavingSetTheSlotsDetectedFlag() throws Exception {
        switchOn();
        // The option write marks the end of setup, so moves made after it are handled by an
        // enabled detection.
        assertNotNull(await(0, "put /ecus/rrc/homeentrancedetection/option"));
        assertNotNull(await(moveTo(HOME_LAT, HOME_LON), SLOT + "0/detected {\"value\":\"on\"}"));
        assertNotNull(await(moveTo(AWAY_LAT, AWAY_LON), SLOT + "0/detected {\"value\":\"off\"}"));
    }

    @Test
    public void wifiLostAtHomeKeepsLocationAlarmUntilWifiIsBack() throws Exception {
        switchOn();
        assertNotNull(await(moveTo(HOME_LAT, HOME_LON), SLOT + "0/detected {\"value\":\"on\"}"));
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to mobile before the Wi-Fi broadcast, so the app sees no Wi-Fi
        // when it checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        app.idle(500);
        assertEquals(1, fire(HEDAlarmReceiver.class)); // 15 minutes later, still no Wi-Fi:
        assertEquals(1, fire(HEDAlarmReceiver.class)); // it has set itself again
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi back, the pending alarm fires once more and does not set itself again.
        assertEquals(1, fire(HEDAlarmReceiver.class));
        assertEquals(0, fire(HEDAlarmReceiver.class)); // on Wi-Fi the chain ends
    }

    @Test
    public void transitionForThermostatNoLongerSavedRemovesFenceAndTellsUser() throws Exception {
        switchOn();
        assertNotNull(await(0, "put /ecus/rrc/homeentrancedetection/option"));
        // The profile is removed before the move, so the transition names a thermostat the app no
        // longer has.
        ProfileManager.getInstance(ctx).removeProfile(SERIAL);
        moveTo(HOME_LAT, HOME_LON);
        app.idle(1000);
        assertTrue(PlayLocation.fences().isEmpty());
        assertEquals(ctx.getString(R.string.settings_hed_notification_message_hedSettingsInvalid, ctx.getString(R.string.app_name)), lastNotification());
    }

    @Test
    public void transitionForSlotSwitchedOffOnThermostatRemovesFenceAndTellsUser() throws Exception {
        switchOn();
        assertNotNull(await(0, "put /ecus/rrc/homeentrancedetection/option"));
        app.standIns.stop(); // the thermostat now has this phone's slot switched off
        // The restarted gateway host reports slot 0 as this phone's but switched off.
        app.startStandIns(gateway("0/name", "robolectric", "0/active", "off"));
        int mark = moveTo(HOME_LAT, HOME_LON);
        app.idle(3000);
        // No detected write may follow the move when the slot is off.
        assertNull(await(mark, SLOT + "0/detected"));
        assertTrue(PlayLocation.fences().isEmpty());
        // This message is formatted with product_name, whereas the removed-profile case uses
        // app_name.
        assertEquals(ctx.getString(R.string.settings_hed_notification_message_hedSettingsInvalid, ctx.getString(R.string.product_name)), lastNotification());
    }

    @Test
    public void allSlotsTakenLeavesSwitchOffAndWritesNothing() throws Exception {
        // Forty items are ten slots of four (name key, name, active key, "on"), so slots 0 to 9
        // are all taken.
        Object[] slots = new Object[40];
        for (int i = 0; i < 10; i++) {
            slots[4 * i] = i + "/name";
            slots[4 * i + 1] = "Phone " + i;
            slots[4 * i + 2] = i + "/active";
            slots[4 * i + 3] = "on";
        }
        switchOn(gateway(slots));
        app.idle(5000);
        assertFalse(onOff().isChecked());
        // Not a single write to any slot may appear in the log.
        for (String line : app.standIns.lines()) assertFalse(line, line.startsWith(SLOT));
    }
}
