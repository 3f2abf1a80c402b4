package com.bosch.rrc.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.EditTextPreference;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.register.Congratulation;
import com.bosch.rrc.app.activity.register.DeviceInfo;
import com.bosch.rrc.app.activity.register.InstallerInfo;
import com.bosch.rrc.app.activity.register.MaintenanceInfo;
import com.bosch.rrc.app.activity.register.PersonalInformation;
import com.bosch.rrc.app.activity.register.Privacy;
import com.bosch.rrc.app.activity.register.Summary;
import com.bosch.rrc.app.main.ConnectActivity;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A gateway whose update strategy is "onrequest" takes a first login through the registration pages. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /**
     * The page must be a NefitPreferenceActivity, and the key must name an EditTextPreference on
     * it. findPreference returns null for an unknown key, so setText then throws.
     */
    private static void enter(Activity page, String key, String value) {
        ((EditTextPreference) ((NefitPreferenceActivity) page).findPreference(key)).setText(value);
    }

    @Test
    public void firstLoginRegistersAndEndsOnTheMainScreen() throws Exception {
        AppDriver.freshProcess();
        // Only the strategy value in the data file changes; every other gateway value stays as in
        // the normal login tests.
        app.startStandIns(AppDriver.dataFile("\"/gateway/update/strategy\": \"automatic\"", "\"/gateway/update/strategy\": \"onrequest\""));
        app.login("123456789", "abcdefghijklmnop", "secret1");
        assertNotNull(app.followTo(ConnectActivity.class, AppDriver.WAIT));
        Activity page = app.followTo(Privacy.class, AppDriver.WAIT);
        assertNotNull("privacy page", page);
        // Steps.tap waits up to WAIT for the button with this text to be enabled before it taps.
        Steps.tap(app, page, context.getString(R.string.privacyAgree), AppDriver.WAIT);
        page = app.followTo(DeviceInfo.class, AppDriver.WAIT);
        assertNotNull("device page", page);
        Steps.tap(app, page, context.getString(R.string.stringNext), AppDriver.WAIT);
        page = app.followTo(PersonalInformation.class, AppDriver.WAIT);
        assertNotNull("personal page", page);
        // The keys are the ones this page's preferences define.
        enter(page, "per_name", "Jan Smit");
        enter(page, "per_telephone", "0612345678");
        enter(page, "per_email", "jan@example.com");
        Steps.tap(app, page, context.getString(R.string.stringNext), AppDriver.WAIT);
        page = app.followTo(InstallerInfo.class, AppDriver.WAIT);
        assertNotNull("installer page", page);
        enter(page, "inst_name", "Piet Bakker");
        enter(page, "bedrij", "Warmte BV");
        enter(page, "inst_telephone", "0201234567");
        enter(page, "_inst_email", "piet@example.com");
        Steps.tap(app, page, context.getString(R.string.stringNext), AppDriver.WAIT);
        page = app.followTo(MaintenanceInfo.class, AppDriver.WAIT);
        assertNotNull("maintenance page", page);
        Steps.tap(app, page, context.getString(R.string.stringNext), AppDriver.WAIT);
        // Next on the maintenance page sends the details; the installer put must carry the
        // installer's name and phone.
        String put = app.standIns.await("put /ecus/rrc/installerdetails", AppDriver.WAIT);
        assertTrue("installer details sent: " + put, put != null && put.contains("Piet Bakker") && put.contains("0201234567"));
        // A 1000 ms wait is enough here because that put is sent together with the installer put
        // just awaited.
        assertTrue("personal details sent", app.standIns.await("put /ecus/rrc/personaldetails", 1000) != null);
        page = app.followTo(Summary.class, AppDriver.WAIT);
        assertNotNull("summary page", page);
        Steps.tap(app, page, context.getString(R.string.stringNext), AppDriver.WAIT);
        page = app.followTo(Congratulation.class, AppDriver.WAIT);
        assertNotNull("congratulation page", page);
        page.findViewById(R.id.cong_btn_enter_home).performClick();
        assertNotNull("main screen", app.followTo(SimulatorActivity.class, AppDriver.WAIT));
        // The registration counts as ended only once the strategy is put back to "automatic" with
        // exactly this body.
        assertNotNull("registration ended", app.standIns.await("put /gateway/update/strategy {\"value\":\"automatic\"}", AppDriver.WAIT));

        // the app started anew: the next login goes straight to the main screen
        app.closeScreens();
        AppDriver.freshProcess();
        app.login("123456789", "abcdefghijklmnop", "secret1");
        assertNotNull(app.followTo(ConnectActivity.class, AppDriver.WAIT));
        // The screen that follows ConnectActivity must be SimulatorActivity rather than the
        // Privacy page.
        assertEquals(SimulatorActivity.class, app.follow(AppDriver.WAIT).getClass());
    }
}
