/*
 * Drives demo mode from the login screen. openDemo clicks the demo button, checks the notice
 * dialog's text, confirms it and waits for SimulatorActivity; each test starts from there. The
 * tests read the home list's preference rows by title, follow a mode change through HomeControl
 * and back with its result delivered by hand, and visit every pager tab in turn. setUp and
 * tearDown reset process state so demo changes do not carry over between tests.
 */
package com.bosch.rrc.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.history.HistoryFragment;
import com.bosch.rrc.app.main.HomeControl;
import com.bosch.rrc.app.main.InfoFragment;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.MainHomeFragment;
import com.bosch.rrc.app.program.ClockProgramFragment;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Demo mode from Login: notice, then the main screen with the locally built demo state. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        AppDriver.freshProcess();
    }

    private SimulatorActivity openDemo() throws Exception {
        Login login = app.open(Login.class);
        login.findViewById(R.id.demo_login_button).performClick();
        app.idle();
        // The notice is the newest dialog; the idle before it lets the click's dialog be created
        // and shown.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.demo_msg), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Confirming the notice is the step the test expects to lead to SimulatorActivity.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SimulatorActivity main = app.followTo(SimulatorActivity.class, AppDriver.WAIT);
        assertNotNull("main screen opened", main);
        // Half a second of idle lets the home tab fill its rows before callers read them.
        app.idle(500);
        return main;
    }

    /**
     * Linear search of the adapter for a Preference whose title text equals the given one;
     * String.valueOf turns a null title into "null" instead of throwing. A missing row throws an
     * AssertionError naming the title, so the calling test fails at that point.
     */
    private static Preference row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void demoButtonOpensMainScreenWithDemoState() throws Exception {
        SimulatorActivity main = openDemo();
        ListView home = main.findViewById(android.R.id.list);
        // The demo state shows a setpoint of 20.5 °C and clock control in the control type row.
        assertEquals("20.5 °C", row(home, main.getString(R.string.mainHome_pref_setTargetTemp)).getSummary().toString());
        assertEquals(main.getString(R.string.homeTableClock), row(home, main.getString(R.string.mainHome_pref_controlType)).getSummary().toString());
    }

    /** A demo change (manual mode, chosen in HomeControl) stays after the main screen resumes and refreshes. */
    @Test
    public void demoChangeSurvivesResume() throws Exception {
        SimulatorActivity main = openDemo();
        ListView home = main.findViewById(android.R.id.list);
        Preference controlledBy = row(home, main.getString(R.string.mainHome_pref_controlType));
        // performItemClick takes a position, so the row's index is found by identity with indexOf.
        home.performItemClick(null, indexOf(home, controlledBy), 0);
        // The request intent is kept because Robolectric does not deliver activity results on its
        // own; receiveResult below hands HomeControl's result back to main with it.
        Intent request = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        HomeControl control = app.followTo(HomeControl.class, 3000);
        ListView modes = control.findViewById(android.R.id.list);
        modes.performItemClick(null, indexOf(modes, control.findPreference("manual")), 0);
        // After back, HomeControl's recorded result code and intent are read from its shadow and
        // passed to main.
        control.onBackPressed();
        Shadows.shadowOf(main).receiveResult(request, Shadows.shadowOf(control).getResultCode(),
                Shadows.shadowOf(control).getResultIntent());
        // The controller that opened main is found in app.opened, so main goes through a real
        // pause and resume.
        app.opened.stream().filter(c -> c.get() == main).findFirst().get().pause().resume();
        // Thirty seconds of looper time cover three 10 s refreshes, so a refresh that overwrote
        // the demo change would show in the summary.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the home tab refreshes every 10 s
        app.idle();
        assertEquals(main.getString(R.string.homeTableManual), controlledBy.getSummary().toString());
    }

    /**
     * Finds an item's position by identity (==) rather than equals, so rows that look alike cannot
     * be confused; throws if the item is not listed.
     */
    private static int indexOf(ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) return i;
        }
        throw new AssertionError("not listed: " + item);
    }

    @Test
    public void eachTabOpensInDemo() throws Exception {
        SimulatorActivity main = openDemo();
        ViewPager pager = main.findViewById(R.id.pager);
        // This order must match the pager positions: home, clock program, history, settings, info.
        Class<?>[] tabs = {MainHomeFragment.class, ClockProgramFragment.class, HistoryFragment.class,
                SettingsFragment.class, InfoFragment.class};
        assertEquals(tabs.length, pager.getAdapter().getCount());
        for (int i = 0; i < tabs.length; i++) {
            pager.setCurrentItem(i);
            app.idle(500);
            // Assumes the index in the fragment manager's list equals the tab index.
            Fragment page = main.getSupportFragmentManager().getFragments().get(i);
            assertTrue(tabs[i].getSimpleName(), tabs[i].isInstance(page));
            // A page counts as shown only when it is resumed and has a view; the isFinishing check
            // catches a tab switch that closes the activity.
            assertTrue(tabs[i].getSimpleName() + " shown", page.isResumed() && page.getView() != null);
            assertFalse(main.isFinishing());
        }
    }
}
