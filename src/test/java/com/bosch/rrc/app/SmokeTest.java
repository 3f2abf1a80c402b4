package com.bosch.rrc.app;

import android.app.Activity;
import com.bosch.rrc.app.main.Login;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opensLogin() throws Exception {
        AppDriver app = new AppDriver();
        app.startStandIns();
        try {
            Login login = app.open(Login.class);
            app.idle(3000);
            System.out.println(AppDriver.dump(login.getWindow().getDecorView()));
            Activity next = app.follow(2000);
            System.out.println("NEXT: " + next);
            if (next != null) System.out.println(AppDriver.dump(next.getWindow().getDecorView()));
        } finally {
            app.stop();
        }
    }
}
