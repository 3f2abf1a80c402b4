package com.bosch.rrc.app.history;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryExploreTest {
    static View text(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = text(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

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
            SimulatorActivity main = app.followTo(SimulatorActivity.class, 3000);
            app.idle(1000);
            for (String tab : new String[] {"Program", "History"}) {
                try {
                    text(main.findViewById(R.id.tabs), tab).performClick();
                    app.idle(3000);
                    System.out.println("=== TAB " + tab + "\n" + AppDriver.dump(main.findViewById(R.id.pager)));
                } catch (Throwable t) {
                    t.printStackTrace(System.out);
                }
            }
        } finally {
            app.stop();
        }
    }
}
