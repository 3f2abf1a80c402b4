package com.bosch.rrc.app.login;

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

/** Job 2: a gateway whose update strategy is "onrequest" takes a first login through the registration pages. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static void enter(Activity page, String key, String value) {
        ((EditTextPreference) ((NefitPreferenceActivity) page).findPreference(key)).setText(value);
    }

    @Test
    public void firstLoginRegistersAndEndsOnTheMainScreen() throws Exception {
        AppDriver.freshProcess();
        app.startStandIns(AppDriver.dataFile("\"/gateway/update/strategy\": \"automatic\"", "\"/gateway/update/strategy\": \"onrequest\""));
        app.login("123456789", "abcdefghijklmnop", "secret1");
        assertNotNull(app.followTo(ConnectActivity.class, 5000));
        Activity page = app.followTo(Privacy.class, 40000);
        assertNotNull("privacy page", page);
        Steps.tap(app, page, context.getString(R.string.privacyAgree), 5000);
        page = app.followTo(DeviceInfo.class, 5000);
        assertNotNull("device page", page);
        Steps.tap(app, page, context.getString(R.string.stringNext), 20000);
        page = app.followTo(PersonalInformation.class, 5000);
        assertNotNull("personal page", page);
        enter(page, "per_name", "Jan Smit");
        enter(page, "per_telephone", "0612345678");
        enter(page, "per_email", "jan@example.com");
        Steps.tap(app, page, context.getString(R.string.stringNext), 5000);
        page = app.followTo(InstallerInfo.class, 5000);
        assertNotNull("installer page", page);
        enter(page, "inst_name", "Piet Bakker");
        enter(page, "bedrij", "Warmte BV");
        enter(page, "inst_telephone", "0201234567");
        enter(page, "_inst_email", "piet@example.com");
        Steps.tap(app, page, context.getString(R.string.stringNext), 5000);
        page = app.followTo(MaintenanceInfo.class, 5000);
        assertNotNull("maintenance page", page);
        Steps.tap(app, page, context.getString(R.string.stringNext), 5000);
        String put = app.standIns.await("put /ecus/rrc/installerdetails", 20000);
        assertTrue("installer details sent: " + put, put != null && put.contains("Piet Bakker") && put.contains("0201234567"));
        assertTrue("personal details sent", app.standIns.await("put /ecus/rrc/personaldetails", 1000) != null);
        page = app.followTo(Summary.class, 5000);
        assertNotNull("summary page", page);
        Steps.tap(app, page, context.getString(R.string.stringNext), 5000);
        page = app.followTo(Congratulation.class, 5000);
        assertNotNull("congratulation page", page);
        page.findViewById(R.id.cong_btn_enter_home).performClick();
        assertNotNull("main screen", app.followTo(SimulatorActivity.class, 10000));
    }
}
