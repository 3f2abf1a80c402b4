package com.bosch.rrc.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.main.ConnectActivity;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.NoConnection;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in through the XMPP stand-in; the connect chain's reads, brand check and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void logsInAndShowsTheThermostatsValues() throws Exception {
        app.startStandIns();
        SimulatorActivity main = app.loginToMainScreen();
        assertNotNull("main screen reached", main);
        app.idle(2000);
        String screen = AppDriver.dump(main.getWindow().getDecorView());
        // The dump puts each text in quotes, so matching "\"20.5 °C\"" finds that exact text and
        // not part of a longer one.
        assertTrue(screen, screen.contains("\"Set temperature\"") && screen.contains("\"20.5 °C\""));
        assertTrue(screen, screen.contains("\"Clock program\""));
        // the chain's reads, in the code's order
        List<String> gets = new ArrayList<>();
        // Keeps the path of each logged read: the first 4 characters, "get ", are cut off.
        for (String line : app.standIns.lines()) if (line.startsWith("get ")) gets.add(line.substring(4));
        // Each path must first appear after the previous path's first appearance. indexOf gives -1
        // for a missing path, and -1 > -1 fails, so a missing read also fails the test. For
        // example, brandID at index 4 and appliance type at 3 would fail on brandID.
        int last = -1;
        for (String path : new String[] {"/gateway/uuid", "/ecus/rrc/uiStatus", "/gateway/versionFirmware", "/system/appliance/type",
                "/gateway/brandID", "/system/appliance/cm/type", "/gateway/update/strategy"}) {
            int at = gets.indexOf(path);
            assertTrue(path + " after the one before it in " + gets, at > last);
            last = at;
        }
        // A successful login leaves a profile stored under the serial it used.
        assertNotNull("the thermostat is stored", ProfileManager.getInstance(context).findBySerialNumber("123456789"));
    }

    @Test
    public void wrongAccessCodeReturnsToLoginWithItsMessage() throws Exception {
        app.startStandIns();
        app.login("123456789", "abcdefghijklmnoX", "secret1");
        assertNotNull(app.followTo(ConnectActivity.class, AppDriver.WAIT));
        // The ConnectActivity controllers are removed from the opened list so that teardown does
        // not pause them.
        Steps.keepUnpaused(app, ConnectActivity.class);
        AlertDialog d = Steps.dialog(app, null, AppDriver.WAIT);
        assertNotNull("a message", d);
        assertTrue(Steps.text(d), Steps.text(d).contains(context.getString(R.string.login_codes_incorrect_msg)));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull("back on Login", app.followTo(Login.class, AppDriver.WAIT));
    }

    @Test
    public void wrongPasswordReturnsToLoginWithItsMessage() throws Exception {
        app.startStandIns();
        app.login("123456789", "abcdefghijklmnop", "wrong12");
        assertNotNull(app.followTo(ConnectActivity.class, AppDriver.WAIT));
        AlertDialog d = Steps.dialog(app, null, AppDriver.WAIT);
        assertNotNull("a message", d);
        assertTrue(Steps.text(d), Steps.text(d).contains(context.getString(R.string.login_password_incorrect_msg)));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull("back on Login", app.followTo(Login.class, AppDriver.WAIT));
    }

    @Test
    public void gatewayOfAnotherBrandIsRefused() throws Exception {
        // The data file's brandId 4 becomes 11, which the brand check in the chain refuses.
        app.startStandIns(AppDriver.dataFile("\"brandId\": 4", "\"brandId\": 11"));
        app.login("123456789", "abcdefghijklmnop", "secret1");
        assertNotNull(app.followTo(ConnectActivity.class, AppDriver.WAIT));
        AlertDialog d = Steps.dialog(app, null, AppDriver.WAIT);
        assertNotNull("a message", d);
        assertTrue(Steps.text(d), Steps.text(d).contains(context.getString(R.string.login_app_wrong_message)));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull("back on Login", app.followTo(Login.class, AppDriver.WAIT));
        // The cm type read follows brandID in the order checked above, so no log line for it
        // within 1 ms shows that the chain stopped at the brand check.
        assertEquals("the chain stops at the brand check", null, app.standIns.await("get /system/appliance/cm/type", 1));
    }

    @Test
    public void gatewayThatDoesNotAnswerEndsOnNoConnection() throws Exception {
        // The offline flag is added beside brandId, leaving the gateway unanswered until the app
        // gives up.
        app.startStandIns(AppDriver.dataFile("\"brandId\": 4", "\"brandId\": 4, \"offline\": true"));
        app.login("123456789", "abcdefghijklmnop", "secret1");
        assertNotNull(app.followTo(ConnectActivity.class, AppDriver.WAIT));
        assertNotNull("no answer within 20 s", app.followTo(NoConnection.class, AppDriver.WAIT));
    }
}
