package com.bosch.rrc.app.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.BlockedActivity;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.NoConnection;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Losing the connection, a blocked thermostat, no network, and the LAN fallback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Runs before every test, so each one begins from the driver's fresh-process state rather
        // than from what the previous test left.
        AppDriver.freshProcess();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /**
     * Replaces the shadow's NetworkInfo for one connection type with a connected or a disconnected
     * one. For example, calling it for TYPE_WIFI and then TYPE_MOBILE with up false leaves both
     * types disconnected and no active network.
     */
    private void network(int type, boolean up) {
        ShadowConnectivityManager shadow = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The arguments are the detailed state, the type, subtype 0, available true and the coarse
        // state, so up and down differ only in the two states.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadow.setNetworkInfo(type, info);
        // Only a network going down touches the active network. Bringing one up leaves the active
        // network info as it was.
        if (!up) shadow.setActiveNetworkInfo(null);
    }

    @Test
    public void lostGatewayLeadsToNoConnectionAndTryAgainToLogin() throws Exception {
        app.startStandIns();
        assertNotNull(app.loginToMainScreen());
        app.standIns.stop();
        // The wait is 90 s, far longer than AppDriver.WAIT, so that the app's own retries have
        // time to run out first.
        assertNotNull("the watchdog gives up", app.followTo(NoConnection.class, 90000));
        // The controller opened last is taken as the NoConnection screen that followTo just
        // reached.
        Activity noConnection = app.opened.get(app.opened.size() - 1).get();
        noConnection.findViewById(R.id.no_conn_btn_try_again).performClick();
        Login login = app.followTo(Login.class, AppDriver.WAIT);
        assertNotNull("try again opens Login", login);
        // with the gateway back, the thermostat's password logs in again
        app.startStandIns();
        ((TextView) login.findViewById(R.id.passwordEdit)).setText("secret1");
        login.findViewById(R.id.login_btn_loging).performClick();
        assertNotNull("logged in again", app.followTo(SimulatorActivity.class, AppDriver.WAIT));
    }

    @Test
    public void blockedThermostatOpensTheBlockedScreen() throws Exception {
        app.startStandIns(AppDriver.dataFile("\"BBE\":\"false\"", "\"BBE\":\"true\""));
        assertNotNull(app.loginToMainScreen());
        Activity blocked = app.followTo(BlockedActivity.class, AppDriver.WAIT);
        assertNotNull("blocked screen", blocked);
        assertTrue(AppDriver.dump(blocked.getWindow().getDecorView()).contains(context.getString(R.string.eserviceBlockRevokePermission)));
        blocked.findViewById(R.id.disconnect_preference).performClick();
        assertNotNull("back to Login", app.followTo(Login.class, AppDriver.WAIT));
    }

    @Test
    public void withoutNetworkLoginShowsNoConnection() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, false);
        app.login("123456789", "abcdefghijklmnop", "secret1");
        assertNotNull("login offline", app.followTo(NoConnection.class, 3000));
    }

    @Test
    public void overWifiTheLanGatewayServesWhenTheCloudIsUnreachable() throws Exception {
        app.startStandIns();
        System.setProperty("xmpp.port", "1");
        network(ConnectivityManager.TYPE_WIFI, true);
        SimulatorActivity main = app.loginToMainScreen();
        assertNotNull("main screen over the LAN", main);
        app.idle(2000);
        String screen = AppDriver.dump(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("\"20.5 °C\""));
        assertNull("nothing asked over XMPP", app.standIns.await("get ", 1));
        // a screen opened on top and closed again: the main screen stays, the session holds over the LAN
        main.findViewById(R.id.select_clock_program).performClick();
        // follow(5000) yields the screen the tap opened; back closes it and expects main in front
        // again.
        app.back(app.follow(5000), main);
        assertNull("no new login", app.followTo(Login.class, 2000));
    }
}
