package com.bosch.rrc.app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
public class HomeExplore2Test {
    @Test
    public void demo() throws Exception {
        AppDriver app = new AppDriver();
        try {
            Login login = app.open(Login.class);
            login.findViewById(R.id.demo_login_button).performClick();
            app.idle();
            ShadowDialog.getLatestDialog().dismiss();
            SimulatorActivity main = app.followTo(SimulatorActivity.class, 3000);
            app.idle(1000);
            MainHomeFragment home = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MainHomeFragment) home = (MainHomeFragment) f;
            Preference p = home.findPreference2(main.getString(R.string.mainHome_pref_setTargetTemp));
            System.out.println("setpoint " + p.getSummary() + " enabled " + p.isEnabled());
            p.performClick(home.getPreferenceScreen());
            app.idle();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println(AppDriver.dump(d.getWindow().getDecorView()));
            NumberPicker np = d.findViewById(R.id.number_picker);
            np.setValue(np.getValue() + 2);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle();
            System.out.println("setpoint now " + p.getSummary());
            for (String key : new int[0].length == 0 ? new String[] {"mainHome_pref_controlType", "mainHome_pref_hotWater", "mainHome_pref_state", "mainHome_pref_waterPressure", "mainHome_pref_switchpoint"} : null) {
                Preference q = home.findPreference2(main.getString(main.getResources().getIdentifier(key, "string", main.getPackageName())));
                System.out.println("== " + key + " " + q.getSummary() + " enabled " + q.isEnabled());
                q.performClick(home.getPreferenceScreen());
                app.idle();
                Activity a = app.follow(500);
                System.out.println("-> " + a);
                if (a != null) { app.idle(500); System.out.println(AppDriver.dump(a.getWindow().getDecorView())); }
            }
        } finally {
            app.stop();
        }
    }
}
