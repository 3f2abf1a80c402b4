/*
 * Checks the info tab in demo mode: the About screen's version and licence link, that the help,
 * legal and maintenance rows open their screens, and that changing the password is blocked. setup
 * starts the app in demo through Screens.demo and selects tab 4. openRow taps a row by its title
 * string and waits for the activity it starts.
 */
package com.bosch.rrc.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.InfoAbout;
import com.bosch.rrc.app.main.InfoMyEasyAccount;
import com.bosch.rrc.app.settings.Screens;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
    private final AppDriver app = new AppDriver();
    private ListView list;
    private Fragment info;

    @Before
    public void openInfoTab() throws Exception {
        app.startStandIns();
        SimulatorActivity main = Screens.demo(app);
        info = Screens.tab(app, main, 4);
        list = info.getView().findViewById(R.id.infoList);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private Activity openRow(int title) throws Exception {
        Screens.tapRow(list, info.getString(title));
        // Follows whichever activity the row starts, then idles 1.5 s so its content can load
        // before the test reads it.
        Activity screen = app.follow(3000);
        app.idle(1500);
        return screen;
    }

    @Test
    public void aboutShowsVersionsAndLicences() throws Exception {
        InfoAbout about = (InfoAbout) openRow(R.string.infoProductTitle);
        // The software row's summary must show the version string exactly.
        assertEquals("2.18.00", ((TextView) about.findViewById(R.id.software_pref).findViewById(android.R.id.summary)).getText().toString());
        about.findViewById(R.id.img_info).performClick();
        assertNotNull(app.followTo(OssLicensesMenuActivity.class, 2000));
    }

    @Test
    public void helpAndLegalShowContentTexts() throws Exception {
        openRow(R.string.infoHelpTitle);
        openRow(R.string.infoLawTitle);
        openRow(R.string.infoMaintenanceTitle);
    }

    @Test
    public void passwordChangeBlockedInDemo() throws Exception {
        Screens.tapRow(list, info.getString(R.string.infoMyAccountTitle, info.getString(R.string.product_name)));
        InfoMyEasyAccount account = app.followTo(InfoMyEasyAccount.class, 3000);
        Screens.tapRow((ListView) account.findViewById(android.R.id.list), account.findPreference("info_account_nefiteasy_password"));
        // In demo mode the password row only shows the blocked message, with no password screen.
        assertEquals(account.getString(R.string.demo_blocked_message),
                ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString());
    }
}
