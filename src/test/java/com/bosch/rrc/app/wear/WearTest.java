package com.bosch.rrc.app.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.rrc.wear.library.Serializer;
import com.bosch.rrc.wear.library.WearStatusObject;
import com.bosch.tt.bosch.control.R;
import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.play.PlayWear;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void login() throws Exception {
        app.startStandIns();
        Login login = app.open(Login.class);
        ((EditText) login.findViewById(R.id.serialEdit)).setText("123456789");
        ((EditText) login.findViewById(R.id.accessEdit)).setText("abcdefghijklmnop");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("secret1");
        ((CompoundButton) login.findViewById(R.id.passwordSwitch)).setChecked(true);
        login.findViewById(R.id.login_btn_loging).performClick();
        assertNotNull(app.followTo(SimulatorActivity.class, 90000));
    }

    private byte[] awaitItem(String path, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (java.util.Map.Entry<Uri, byte[]> e : PlayWear.items().entrySet()) {
                if (e.getKey().getPath().equals(path)) return e.getValue();
            }
            app.idle(200);
        }
        return null;
    }

    private PlayWear.Sent awaitMessage(String path, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (PlayWear.Sent s : PlayWear.sent()) if (s.path.equals(path)) return s;
            app.idle(200);
        }
        return null;
    }

    @Test
    public void demoWatch() throws Exception {
        app.startStandIns();
        Login login = app.open(Login.class);
        login.findViewById(R.id.demo_login_button).performClick();
        app.idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertNotNull(app.followTo(SimulatorActivity.class, 30000));
        com.bosch.rrc.wear.WearActivity watch = app.open(com.bosch.rrc.wear.WearActivity.class);
        awaitMessage("/message-connect-now-response", 10000);
        app.idle(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        awaitItem("/uistatusobject", 10000);
        app.idle(500);
        System.out.println(AppDriver.dump(watch.getWindow().getDecorView()));
        for (PlayWear.Sent s : PlayWear.sent()) System.out.println("SENT " + s.from.getId() + " " + s.path);
    }

    @Test
    public void watchRequestGetsTheThermostatStatus() throws Exception {
        login();
        PlayWear.send(PlayWear.WATCH, PlayWear.PHONE.getId(), "/message-connect-now", new byte[0]);
        assertEquals(1, ByteBuffer.wrap(awaitMessage("/message-connect-now-response", 30000).data).getInt());
        PlayWear.send(PlayWear.WATCH, PlayWear.PHONE.getId(), "/message-ui-status", new byte[0]);
        WearStatusObject status = (WearStatusObject) Serializer.deserialize(awaitItem("/uistatusobject", 30000));
        System.out.println("STATUS " + status);
        assertEquals(20.5f, status.getSetpointTemperature().getValue(), 0.01f);
    }
}
