package com.bosch.rrc.app.hed;

import android.Manifest;
import android.app.Activity;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.settings.HomeEntranceDetectionActivity;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import standin.play.PlayLocation;

@RunWith(RobolectricTestRunner.class)
public class HedProbeTest {
    static androidx.appcompat.widget.SwitchCompat find(android.view.View v) {
        if (v instanceof androidx.appcompat.widget.SwitchCompat) return (androidx.appcompat.widget.SwitchCompat) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { androidx.appcompat.widget.SwitchCompat s = find(((android.view.ViewGroup) v).getChildAt(i)); if (s != null) return s; }
        return null;
    }

    @Test
    public void probe() throws Exception {
        AppDriver app = new AppDriver();
        app.startStandIns();
        try {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            Profile p = new Profile("123456789", "abcdefghijklmnop");
            p.setSerialNumber("123456789");
            p.setPassword("secret1");
            p.setRememberPassword(true);
            p.setLocation(new LatLng(52.242715, 6.179091));
            ProfileManager pm = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
            pm.setCurrentProfile(p);
            org.robolectric.util.ReflectionHelpers.setField(com.bosch.rrc.app.common.RrcGatewayManager.getInstance(RuntimeEnvironment.getApplication()), "uiStatus", new com.bosch.rrc.app.schedule.DeviceStatus("{}"));
            Activity a = app.open(HomeEntranceDetectionActivity.class);
            app.idle(5000);
            System.out.println(AppDriver.dump(a.getWindow().getDecorView()));
            PlayLocation.moveTo(52.30, 6.10);
            androidx.appcompat.widget.SwitchCompat sw = find(a.getWindow().getDecorView());
            sw.setChecked(true);
            app.idle(15000);
            System.out.println(AppDriver.dump(a.getWindow().getDecorView()));
            System.out.println("LINES " + app.standIns.lines());
            System.out.println("FENCES " + PlayLocation.fences());
            PlayLocation.moveTo(52.242715, 6.179091);
            app.idle(1000);
            org.robolectric.shadows.ShadowAlarmManager am = Shadows.shadowOf((android.app.AlarmManager) a.getSystemService(android.content.Context.ALARM_SERVICE));
            System.out.println("ALARMS " + am.getScheduledAlarms().size());
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm al : am.getScheduledAlarms()) { System.out.println("AL " + al.operation + " " + al.getTriggerAtMs()); am.fireAlarm(al); }
            app.idle(15000);
            System.out.println("LINES " + app.standIns.lines());
        } finally {
            app.stop();
        }
    }
}
