/*
 * Runs the phone and watch sides together over PlayWear. Each test starts with the app logged in
 * to the main screen. PlayWear.send puts a watch message on the channel, and awaitMessage and
 * awaitItem poll PlayWear's sent messages and data items while idling the app. The first test
 * checks the connect handshake and the status object; the second opens WearActivity, reads the
 * shown setpoint, taps plus and follows the change to the thermostat request. tearDown also resets
 * PlayWear so messages and items do not leak into the next test.
 */
package com.bosch.rrc.app.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.wear.WearActivity;
import com.bosch.rrc.wear.library.Serializer;
import com.bosch.rrc.wear.library.WearStatusObject;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.play.PlayWear;

/** The phone side of the watch (WearService) and the watch app (WearActivity), joined by the data layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void loggedIn() throws Exception {
        app.startStandIns();
        assertNotNull(app.loginToMainScreen());
    }

    @After
    public void stop() throws Exception {
        app.stop();
        AppDriver.freshProcess();
        PlayWear.reset();
    }

    /**
     * Polls until AppDriver.WAIT ms have passed, idling 200 ms between rounds, and returns the
     * bytes of the first item whose URI path matches; returns null on timeout. Only the path is
     * compared, so the host part of the URI does not matter.
     */
    private byte[] awaitItem(String path) {
        for (long end = System.currentTimeMillis() + AppDriver.WAIT; System.currentTimeMillis() < end; app.idle(200)) {
            for (Map.Entry<Uri, byte[]> e : PlayWear.items().entrySet()) {
                if (e.getKey().getPath().equals(path)) return e.getValue();
            }
        }
        return null;
    }

    /**
     * Uses the same polling as awaitItem, over sent messages matched by path.
     */
    private PlayWear.Sent awaitMessage(String path) {
        for (long end = System.currentTimeMillis() + AppDriver.WAIT; System.currentTimeMillis() < end; app.idle(200)) {
            for (PlayWear.Sent s : PlayWear.sent()) if (s.path.equals(path)) return s;
        }
        return null;
    }

    @Test
    public void watchRequestGetsTheThermostatStatusBack() throws Exception {
        PlayWear.send(PlayWear.WATCH, PlayWear.PHONE.getId(), "/message-connect-now", new byte[0]);
        // The reply payload's first four bytes, read as a big-endian int by ByteBuffer, must equal
        // 1.
        assertEquals(1, ByteBuffer.wrap(awaitMessage("/message-connect-now-response").data).getInt());

        PlayWear.send(PlayWear.WATCH, PlayWear.PHONE.getId(), "/message-ui-status", new byte[0]);
        // The status comes back as a data item, not a message, and is deserialized into a
        // WearStatusObject.
        WearStatusObject status = (WearStatusObject) Serializer.deserialize(awaitItem("/uistatusobject"));
        assertEquals(20.5f, status.getSetpointTemperature().getValue(), 0.01f);
        assertEquals("clock", status.getCurrentMode());
        assertTrue(status.getClockringPoints().size() > 0);
    }

    @Test
    public void watchScreenShowsTheStatusAndRaisesTheSetpoint() throws Exception {
        WearActivity watch = app.open(WearActivity.class);
        assertNotNull(awaitMessage("/message-connect-now-response"));
        // Advances the main looper by 10 s so delayed work on the watch side runs before the item
        // is awaited.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNotNull(awaitItem("/uistatusobject"));
        app.idle(500);
        String screen = AppDriver.dump(watch.getWindow().getDecorView());
        assertTrue(screen, screen.contains("20.5"));

        plus(watch.getWindow().getDecorView()).performClick();
        assertNotNull(awaitMessage("/message-change-temp"));
        String put = null;
        // Up to 40 rounds of 500 ms idle, each checking with a 1 ms await, so the app keeps
        // running between checks; about 20 s in total.
        for (int i = 0; i < 40 && put == null; i++) {
            app.idle(500);
            put = app.standIns.await("put /heatingCircuits/hc1/manualTempOverride/temperature", 1);
        }
        // One press takes the 20.5 setpoint to 21.
        assertEquals("put /heatingCircuits/hc1/manualTempOverride/temperature {\"value\":21}", put);
    }

    /**
     * Depth-first search from the given view; the first Button whose text is exactly "+" wins, and
     * null is returned when there is none. contentEquals compares against a CharSequence, so the
     * Button's text need not be a String.
     */
    private static Button plus(View view) {
        if (view instanceof Button && "+".contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = plus(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
