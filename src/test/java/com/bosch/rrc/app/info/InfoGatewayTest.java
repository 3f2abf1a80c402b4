/*
 * Exercises the My account screens from the info tab after a real login: changing the password,
 * the map location, the owner's contact mail, and the map row's behaviour when Play services are
 * missing. @Before logs in, opens tab 4, taps the My account row and keeps the list of account
 * rows. Each test taps a row, works the resulting screen or dialog, then checks the put the
 * gateway logged through Screens.put and, where relevant, the stored profile. The Play services
 * status is a static field, so @After resets it to SUCCESS for the next test.
 */
package com.bosch.rrc.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.main.InfoMyEasyAccount;
import com.bosch.rrc.app.main.MapClass;
import com.bosch.rrc.app.main.PasswordActivity;
import com.bosch.rrc.app.settings.Screens;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.common.ConnectionResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import standin.play.PlayMaps;
import standin.play.PlayPush;

/** The info tab's account screens after a real login, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InfoGatewayTest {
    private final AppDriver app = new AppDriver();
    private InfoMyEasyAccount account;
    private ListView rows;

    @Before
    public void openMyAccount() throws Exception {
        app.startStandIns();
        // Tab index 4 is the info tab; the My account row's title is formatted with the product
        // name, so the same string is built for the lookup.
        Fragment info = Screens.tab(app, app.loginToMainScreen(), 4);
        Screens.tapRow((ListView) info.getView().findViewById(R.id.infoList),
                info.getString(R.string.infoMyAccountTitle, info.getString(R.string.product_name)));
        account = app.followTo(InfoMyEasyAccount.class, 3000);
        rows = account.findViewById(android.R.id.list);
    }

    @After
    public void stop() throws Exception {
        // The missing-services case sets this static status; it is reset before stopping so that
        // later tests see Play services as available.
        PlayPush.Availability.status = ConnectionResult.SUCCESS;
        app.stop();
    }

    @Test
    public void newPasswordReachesGatewayAndProfile() throws Exception {
        Screens.tapRow(rows, account.findPreference("info_account_nefiteasy_password"));
        PasswordActivity screen = app.followTo(PasswordActivity.class, 3000);
        TextView first = screen.findViewById(R.id.firstNewPassEdit), second = screen.findViewById(R.id.secondNewPassEdit);
        first.setText("abcd");
        second.setText("abce");
        screen.findViewById(R.id.setPasswordButton).performClick();
        // Mismatched entries are refused before any length check.
        assertEquals(screen.getString(R.string.password_not_equal), message());
        Screens.ok();
        first.setText("abc");
        second.setText("abc");
        screen.findViewById(R.id.setPasswordButton).performClick();
        // Matching but three-character passwords get the incorrect-password message; "secret22"
        // below is then accepted.
        assertEquals(screen.getString(R.string.installIncorrectPasswordAlertMessage), message());
        Screens.ok();
        ((TextView) screen.findViewById(R.id.firstNewPassEdit)).setText("secret22");
        ((TextView) screen.findViewById(R.id.secondNewPassEdit)).setText("secret22");
        screen.findViewById(R.id.setPasswordButton).performClick();
        // The new password must reach the gateway as a put on the xmpp password path before the
        // profile is checked.
        assertNotNull(Screens.put(app, R.string.xmpp_password));
        app.idle(2000);
        // The profile is expected to hold the new password once the gateway has confirmed it,
        // hence the idle before reading it.
        assertEquals("secret22", ProfileManager.getInstance(screen).getCurrentProfile().getPassword());
    }

    @Test
    public void homeLocationChosenOnMapReachesGateway() throws Exception {
        Screens.tapRow(rows, account.findPreference("Maintenanceerror_map_btn"));
        MapClass map = app.followTo(MapClass.class, 3000);
        // Simulates a tap on the map at the given coordinates; saving from the menu then sends
        // them and closes the screen.
        PlayMaps.tap(52.0907374, 5.1214201);
        Shadows.shadowOf(map).clickMenuItem(R.id.mapclass_save_location);
        String put = Screens.put(app, R.string.xmpp_map_latitude);
        assertNotNull(put);
        // Only the first six decimals are matched, so the check holds whether the put carries the
        // full or a shortened latitude.
        assertEquals(true, put.contains("52.090737"));
        assertTrue(map.isFinishing());
        // The screen reports the saved location to its caller through the SAVE_GPS result extra.
        assertTrue(Shadows.shadowOf(map).getResultIntent().getBooleanExtra("SAVE_GPS", false));
        assertEquals(52.0907374, ProfileManager.getInstance(map).getCurrentProfile().getLocation().latitude, 1e-6);
    }

    @Test
    public void ownerContactSavedAtGatewayOnlyWhenValid() throws Exception {
        EditTextPreference email = (EditTextPreference) account.findPreference("info_account_contact_email");
        // The email row stays disabled until the account data has loaded, so the test waits for it
        // first.
        app.waitFor(email::isEnabled, AppDriver.WAIT);
        edit(email, "no mail address");
        // An invalid address is answered with a toast and must not be sent, which the put check
        // below confirms.
        assertEquals(account.getString(R.string.email_valid), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        edit(email, "owner@example.org");
        String put = Screens.put(app, R.string.xmpp_personal_details);
        assertNotNull(put);
        // The put sent to the gateway must hold the valid address and no trace of the refused
        // text.
        assertTrue(put, put.contains("owner@example.org") && !put.contains("no mail"));
        assertEquals("owner@example.org", email.getSummary().toString());
    }

    /** Types a value into an edit-text row's dialog and saves it. */
    private void edit(EditTextPreference pref, String value) {
        Screens.tapRow(rows, pref);
        pref.getEditText().setText(value);
        Screens.ok();
        app.idle();
    }

    @Test
    public void withoutPlayServicesTheMapRowOffersTheStoreLink() throws Exception {
        // With the service reported as missing, tapping the map row shows a dialog whose OK opens
        // the Play Store page for Play services.
        PlayPush.Availability.status = ConnectionResult.SERVICE_MISSING;
        Screens.tapRow(rows, account.findPreference("Maintenanceerror_map_btn"));
        Screens.ok();
        app.idle();
        Intent store = Shadows.shadowOf(account).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
    }

    private static String message() {
        // Reads the text of the latest dialog's message view, used for the password screen's
        // alerts.
        return ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
