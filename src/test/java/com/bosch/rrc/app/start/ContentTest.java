/*
 * Covers how the login screen gets its content on a first start. setUp gives each test a device
 * with fine location granted and a last GPS fix. One test lets the content arrive and compares the
 * installed terms file byte for byte with the served copy. The other blocks every content source
 * and expects the NoCMSData screen to replace Login.
 */
package com.bosch.rrc.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.NoCMSData;
import com.bosch.tt.bosch.control.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

/** First start loads the content for the device's locale (EasyActivity.loadCms -> ContentManager). */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    private final AppDriver app = new AppDriver();
    private Application device;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        // a device with location allowed and a last fix
        device = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(device).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = Shadows.shadowOf((LocationManager) device.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.24);
        fix.setLongitude(6.18);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and given a last fix at 52.24, 6.18, so the device reports a
        // known position from the start.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        AppDriver.freshProcess();
    }

    @Test
    public void loadsContentFromTheContentServer() throws Exception {
        app.startStandIns();
        Login login = app.open(Login.class);
        File tos = new File(device.getFilesDir(), "cms/ZZ/zz/tos.txt");
        // Polls up to 100 times with 100 ms of idle each, stopping once the file under
        // files/cms/ZZ/zz exists.
        for (int i = 0; i < 100 && !tos.exists(); i++) app.idle(100);
        assertTrue("content installed", tos.exists());
        // Both files are read as UTF-8 text, so any difference in bytes fails the comparison.
        String served = new String(Files.readAllBytes(new File("stubs/hosts/cms/1/tos.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals(served, new String(Files.readAllBytes(tos.toPath()), StandardCharsets.UTF_8));
        // The extra idle lets any follow-up work after installation run, so a later switch away
        // from Login would show up as isFinishing.
        app.idle(500);
        assertTrue("Login stays", !login.isFinishing());
    }

    /** No content server, no cached content, and the app's storage cannot take the bundled content. */
    @Test
    public void showsNoCmsDataWhenAllSourcesFail() throws Exception {
        // A plain file named cms occupies the path the content directory needs, so nothing can be
        // stored under it; the assert also confirms no cms entry existed before. startStandIns is
        // not called here, so no content server runs either.
        assertTrue(new File(device.getFilesDir(), "cms").createNewFile());
        Login login = app.open(Login.class);
        // Waits for the screen Login moves to and requires it to be NoCMSData.
        NoCMSData screen = app.followTo(NoCMSData.class, AppDriver.WAIT);
        assertNotNull("NoCMSData shown", screen);
        assertTrue(login.isFinishing());
        String text = ((TextView) screen.findViewById(R.id.no_cms_data_instruction)).getText().toString();
        // startsWith allows more text after the resource string; the full text serves as the
        // failure message.
        assertTrue(text, text.startsWith(screen.getString(R.string.noCMSDataInstruction)));
    }
}
