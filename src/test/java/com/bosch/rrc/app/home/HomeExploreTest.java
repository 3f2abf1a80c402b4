package com.bosch.rrc.app.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.*;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeExploreTest {
    @Test
    public void demo() throws Exception {
        AppDriver app = new AppDriver();
        try {
            Login login = app.open(Login.class);
            login.findViewById(R.id.demo_login_button).performClick();
            app.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            d.dismiss();
            app.idle();
            try {
                SimulatorActivity main = app.followTo(SimulatorActivity.class, 3000);
                app.idle(2000);
                System.out.println(AppDriver.dump(main.getWindow().getDecorView()));
            } catch (Throwable t) { t.printStackTrace(System.out); }
            Class[] cs = {HomeControl.class, DhwControl.class, HolidayModeActivity.class, FireplaceActivity.class,
                NextSwitchpointActivity.class, BoilerError.class, InfoMaintenance.class, ManoMeterActivity.class};
            for (Class c : cs) {
                try {
                    Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
                    i.putExtra("set_clock", 2);
                    Activity a = app.open(c, i);
                    app.idle(1000);
                    System.out.println("=== " + c.getSimpleName() + "\n" + AppDriver.dump(a.getWindow().getDecorView()));
                } catch (Throwable t) {
                    System.out.println("=== " + c.getSimpleName() + " FAILED");
                    t.printStackTrace(System.out);
                }
            }
        } finally {
            app.stop();
        }
    }
}
