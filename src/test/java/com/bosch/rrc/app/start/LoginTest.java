/*
 * Tests the launcher screen, Login. The first test checks the three text fields, the switches and
 * buttons, and the toolbar menu on a first start. It also checks that the QR menu item starts
 * NefitCaptureActivity once the camera is allowed. The second test feeds a table of bad inputs
 * into the form and clicks log in for each row. It expects the first failing check's message, with
 * no activity started and Login still open.
 */
package com.bosch.rrc.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.NefitCaptureActivity;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The launcher screen: credentials form, switches, buttons, menu and the code's input checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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

    @Test
    public void opensWithFormButtonsAndMenu() throws Exception {
        Login login = app.open(Login.class);
        for (int id : new int[]{R.id.serialEdit, R.id.accessEdit, R.id.passwordEdit}) {
            assertTrue(login.findViewById(id) instanceof EditText);
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // The password switch starts unchecked.
        assertFalse(((SwitchCompat) login.findViewById(R.id.passwordSwitch)).isChecked());
        assertEquals(View.VISIBLE, login.findViewById(R.id.thermostatSwitch).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_loging).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.demo_login_button).getVisibility());

        // The menu is read from the toolbar with id action_bar, which holds Login's options items.
        Menu menu = ((Toolbar) login.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.open_rq_camera).isVisible());
        // no thermostat saved yet on a first start
        assertFalse(menu.findItem(R.id.select_rrc).isVisible());

        // QR scan: with the camera allowed, the scanner screen opens
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, this click must start the scanner directly.
        Shadows.shadowOf(login).clickMenuItem(R.id.open_rq_camera);
        // getNextStartedActivity takes the oldest started intent not yet taken; it must name
        // NefitCaptureActivity.
        Intent scan = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(NefitCaptureActivity.class.getName(), scan.getComponent().getClassName());
    }

    /** The first failing check shows its message and nothing is connected: serial (9), access code (16), password (4-10). */
    @Test
    public void refusesShortInputWithTheCodesMessage() throws Exception {
        Login login = app.open(Login.class);
        while (Shadows.shadowOf(login).getNextStartedActivity() != null) ; // the location prompt of the first start
        // Each row holds serial, access code, password and the expected message. The rows go from
        // all empty to one wrong field at a time, so each check is reached only after the earlier
        // ones pass: serial 12345 has 5 characters where 9 are needed, access code abcdefgh has 8
        // of 16, and password abc has 3, below the minimum of 4.
        String[][] cases = {
                {"", "", "", login.getString(R.string.installIncorrectSerialNumberAlertMessage)},
                {"12345", "abcdefghijklmnop", "secret1", login.getString(R.string.installIncorrectSerialNumberAlertMessage)},
                {"123456789", "abcdefgh", "secret1", login.getString(R.string.installIncorrectAccessCodeAlertMessage)},
                {"123456789", "abcdefghijklmnop", "abc", login.getString(R.string.installIncorrectPasswordAlertMessage)}};
        for (String[] c : cases) {
            ((TextView) login.findViewById(R.id.serialEdit)).setText(c[0]);
            ((TextView) login.findViewById(R.id.accessEdit)).setText(c[1]);
            ((TextView) login.findViewById(R.id.passwordEdit)).setText(c[2]);
            // The click runs the checks, and idle lets the resulting dialog show.
            login.findViewById(R.id.login_btn_loging).performClick();
            app.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog body must equal the expected message exactly, which pins down which check
            // failed.
            assertEquals(c[3], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The negative button dismisses the dialog, so the next row starts with no dialog
            // open.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The queue was drained before the rows, so any intent found here would have been
            // started by this click.
            assertNull("nothing started for " + c[0], Shadows.shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        }
    }
}
