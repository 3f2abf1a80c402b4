package com.bosch.rrc.app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.NumberPicker;
import androidx.fragment.app.Fragment;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.*;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeLoginExploreTest {
    @Test
    public void login() throws Exception {
        AppDriver app = new AppDriver();
        app.startStandIns();
        try {
            SimulatorActivity main = app.loginToMainScreen();
            app.idle(3000);
            MainHomeFragment home = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MainHomeFragment) home = (MainHomeFragment) f;
            System.out.println(AppDriver.dump(home.getView()));
            for (String key : new String[] {"outdoortemp","currentRoomTemp","setTargetTemp","controlType","accordingTo","switchpoint","operatingMode","hotWater","hotWaterSwitchPoint","state","waterPressure"}) {
                Preference q = home.findPreference2(main.getString(main.getResources().getIdentifier("mainHome_pref_" + key, "string", main.getPackageName())));
                System.out.println("== " + key + " " + (q == null ? null : q.getSummary() + " enabled " + q.isEnabled()));
            }
            Preference p = home.findPreference2(main.getString(R.string.mainHome_pref_setTargetTemp));
            p.performClick(home.getPreferenceScreen());
            app.idle();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            NumberPicker np = d.findViewById(R.id.number_picker);
            np.setValue(np.getValue() + 2);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle(3000);
            System.out.println("setpoint now " + p.getSummary());
            for (String key : new String[] {"controlType", "hotWater", "state", "waterPressure", "switchpoint"}) {
                Preference q = home.findPreference2(main.getString(main.getResources().getIdentifier("mainHome_pref_" + key, "string", main.getPackageName())));
                System.out.println("== " + key + " " + q.getSummary() + " enabled " + q.isEnabled());
                q.performClick(home.getPreferenceScreen());
                app.idle();
                Activity a = app.follow(500);
                System.out.println("-> " + a);
                if (a != null) { app.idle(2000); System.out.println(AppDriver.dump(a.getWindow().getDecorView())); }
            }
            app.idle(2000);
            for (String l : app.standIns.lines()) if (!l.startsWith("get")) System.out.println("SI " + l);
        } finally {
            app.stop();
        }
    }
}
