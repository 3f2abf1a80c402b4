package com.bosch.rrc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the app under Robolectric from its launcher activity main.Login with the host
 * stand-ins running, and prints each screen it reaches. Not a test: surefire leaves it out unless named.
 * Input: -Dstart.action=show|demo|login (default show), -Dstart.serial, -Dstart.code, -Dstart.password (default:
 * the stand-in's account from the data file), -Dstart.data=a data file for the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        String data = System.getProperty("start.data");
        if (data == null) app.startStandIns(); else app.startStandIns(data);
        try {
            String action = System.getProperty("start.action", "show");
            Activity screen = action.equals("login")
                    ? app.login(System.getProperty("start.serial", "123456789"),
                            System.getProperty("start.code", "abcdefghijklmnop"),
                            System.getProperty("start.password", "secret1"))
                    : app.open(Login.class);
            app.idle(2000);
            print(screen);
            if (action.equals("demo")) {
                screen.findViewById(R.id.demo_login_button).performClick();
                app.idle();
                dismissDialog();
            } else if (!action.equals("login")) {
                return;
            }
            for (int i = 0; i < 10 && !(screen instanceof SimulatorActivity); i++) {
                Activity next = follow(app);
                if (next == null) break;
                screen = next;
                app.idle(3000);
                dismissDialog();
                print(screen);
            }
        } finally {
            app.stop();
        }
    }

    /** The next screen the app starts, answering a dialog it shows meanwhile; null if none within AppDriver.WAIT. */
    private static Activity follow(AppDriver app) throws Exception {
        long end = System.currentTimeMillis() + AppDriver.WAIT;
        while (System.currentTimeMillis() < end) {
            Activity next = app.follow(500);
            if (next != null) return next;
            dismissDialog();
        }
        return null;
    }

    private static void dismissDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog\n" + AppDriver.dump(dialog.getWindow().getDecorView()));
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.dismiss();
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"\n"
                + AppDriver.dump(screen.getWindow().getDecorView()));
    }
}
