package com.bosch.rrc.app.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

/** Job 5 and the LAN branch of job 1: losing the connection, a blocked thermostat, no network, and the LAN fallback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Steps.freshApp();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void network(int type, boolean up) {
        ShadowConnectivityManager shadow = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadow.setNetworkInfo(type, info);
        if (!up) shadow.setActiveNetworkInfo(null);
    }

    @Test
    public void lostGatewayLeadsToNoConnectionAndTryAgainToLogin() throws Exception {
        app.startStandIns();
        assertNotNull(app.loginToMainScreen());
        app.standIns.stop();
        assertNotNull("the watchdog gives up", app.followTo(NoConnection.class, 90000));
        Activity noConnection = app.opened.get(app.opened.size() - 1).get();
        noConnection.findViewById(R.id.no_conn_btn_try_again).performClick();
        Login login = app.followTo(Login.class, 5000);
        assertNotNull("try again opens Login", login);
    }

    @Test
    public void blockedThermostatOpensTheBlockedScreen() throws Exception {
        app.startStandIns(Steps.dataFile("\"BBE\":\"false\"", "\"BBE\":\"true\""));
        assertNotNull(app.loginToMainScreen());
        Activity blocked = app.followTo(BlockedActivity.class, 10000);
        assertNotNull("blocked screen", blocked);
        assertTrue(AppDriver.dump(blocked.getWindow().getDecorView()).contains(context.getString(R.string.eserviceBlockRevokePermission)));
        blocked.findViewById(R.id.disconnect_preference).performClick();
        assertNotNull("back to Login", app.followTo(Login.class, 5000));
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
        assertNotNull("main screen over the LAN", app.loginToMainScreen());
        assertNull("nothing asked over XMPP", app.standIns.await("get ", 1));
    }
}
