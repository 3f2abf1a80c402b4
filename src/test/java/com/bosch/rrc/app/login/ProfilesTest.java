/*
 * Tests the profile store through the Login form. submit fills the form, turns on the keep switch
 * when it can and taps login, five times for five thermostats and once more for a sixth that must
 * not be kept. The list opened from Login's menu is then used to choose one, which refills the
 * form, to rename the first, and to delete the second. freshProcess is called inside the test
 * because this class has no @Before.
 */
package com.bosch.rrc.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.EditRrcProfileActivity;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.RRCProfilesActivity;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Up to five thermostats are kept from the login form; the list chooses, edits and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Fills the form, keeps the thermostat when the switch allows it, taps login (the connect screen is not followed). */
    private boolean submit(String serial, String access) {
        Login login = app.open(Login.class);
        ((TextView) login.findViewById(R.id.serialEdit)).setText(serial);
        ((TextView) login.findViewById(R.id.accessEdit)).setText(access);
        ((TextView) login.findViewById(R.id.passwordEdit)).setText("secret1");
        // The keep switch decides whether the thermostat on the form is stored as a profile.
        SwitchCompat keep = login.findViewById(R.id.thermostatSwitch);
        // The switch is tapped only when it is enabled and still off, so a disabled switch is
        // never touched.
        if (keep.isEnabled() && !keep.isChecked()) keep.performClick();
        // The result is the switch state after the optional tap, so a switch that stays disabled
        // and off reports false.
        boolean kept = keep.isChecked();
        login.findViewById(R.id.login_btn_loging).performClick();
        // The connect screen that the login tap queued is dropped from the application's started
        // activities, so it is never opened.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return kept;
    }

    @Test
    public void keepsFiveChoosesEditsAndDeletes() throws Exception {
        AppDriver.freshProcess();
        // This produces serials 111111111 to 111111115, with access codes ending in the same
        // digit.
        for (int i = 1; i <= 5; i++) assertTrue("thermostat " + i + " kept", submit("11111111" + i, "abcdefghijklmno" + i));
        assertFalse("a sixth is not kept", submit("111111116", "abcdefghijklmno6"));

        Login login = app.open(Login.class);
        Shadows.shadowOf(login).clickMenuItem(R.id.select_rrc);
        Activity list = app.followTo(RRCProfilesActivity.class, 3000);
        assertNotNull(list);
        String screen = AppDriver.dump(list.getWindow().getDecorView());
        // The list shows serials in groups of three, so the 1st profile reads "111 111 111".
        for (int i = 1; i <= 5; i++) assertTrue(screen, screen.contains("\"111 111 11" + i + "\""));
        assertFalse(screen, screen.contains("\"111 111 116\""));

        // choose one: it fills the login form
        Steps.tapRow(app, list, "111111114");
        login = app.followTo(Login.class, 3000);
        assertEquals("111111114", ((TextView) login.findViewById(R.id.serialEdit)).getText().toString().replace(" ", ""));
        assertEquals("abcdefghijklmno4", ((TextView) login.findViewById(R.id.accessEdit)).getText().toString().replace(" ", ""));

        // edit the first: a name
        Shadows.shadowOf(login).clickMenuItem(R.id.select_rrc);
        list = app.followTo(RRCProfilesActivity.class, 3000);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_edit_rrcprofile);
        AlertDialog d = Steps.dialog(app, null, 2000);
        // The dialog is confirmed without changing its selection, and the serial shown on the edit
        // screen proves that the first profile was picked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity edit = app.followTo(EditRrcProfileActivity.class, 3000);
        assertNotNull(edit);
        assertEquals("111 111 111", ((TextView) edit.findViewById(R.id.serialEdit)).getText().toString());
        ((TextView) edit.findViewById(R.id.nameEdit)).setText("Holiday home");
        edit.findViewById(R.id.save_btn).performClick();
        list = app.followTo(RRCProfilesActivity.class, 3000);
        assertTrue(AppDriver.dump(list.getWindow().getDecorView()).contains("\"Holiday home\""));

        // delete the second
        Shadows.shadowOf(list).clickMenuItem(R.id.action_discard_rrcprofile);
        // The earlier edit dialog is passed as previous so it is not returned again while the
        // delete dialog is still opening.
        AlertDialog remove = Steps.dialog(app, d, 2000);
        // The row with serial 111111112 is ticked before the confirm button deletes it.
        AppDriver.find(remove.getWindow().getDecorView(), "111111112").performClick();
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        screen = AppDriver.dump(list.getWindow().getDecorView());
        assertFalse(screen, screen.contains("\"111 111 112\""));
        // The third profile must survive, so only the ticked row is removed.
        assertTrue(screen, screen.contains("\"111 111 113\""));
    }
}
