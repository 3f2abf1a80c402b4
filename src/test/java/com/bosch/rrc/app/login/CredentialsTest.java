/*
 * Tests the two ways credentials reach the Login form. One is a QR scan result fed back to Login
 * as an activity result. The other is a deep link whose card query parameter carries
 * Base64-encoded JSON with an auth value. cardLink builds such links, and field reads a form field
 * with its spaces removed. The card test checks that a card with a wrong auth raises no dialog,
 * that a matching card can be accepted, and that the card reaches the gateway as installer details
 * after login.
 */
package com.bosch.rrc.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.activity.NefitCaptureActivity;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Credentials from a scanned QR code and from an installer's business-card link. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /**
     * Spaces are stripped so the comparison does not depend on how the form groups the digits.
     */
    private static String field(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().replace(" ", "");
    }

    @Test
    public void scannedCodeFillsTheForm() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Login login = app.open(Login.class);
        ShadowActivity shadow = Shadows.shadowOf(login);
        shadow.clickMenuItem(R.id.open_rq_camera);
        // The camera menu item must start the capture activity for a result; its component and its
        // SCAN_FORMATS extra are checked next.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(NefitCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // the scanner hands back its result in the library's own form
        Result code = new Result("{\"u\":\"987654321\",\"a\":\"qrstuvwxyzabcdef\"}", null, null, BarcodeFormat.QR_CODE);
        // CaptureManager.resultIntent wraps the barcode in the intent the scanner library returns,
        // and receiveResult hands it to Login as RESULT_OK for the scan intent.
        shadow.receiveResult(scan, Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(code, null), null));
        @SuppressWarnings("unchecked")
        ActivityController<Login> c = (ActivityController<Login>) app.opened.get(0);
        // Pausing and resuming sends Login through its resume path after the result. The fields
        // should then hold the JSON's "u" and "a" values.
        c.pause().resume();
        app.idle();
        assertEquals("987654321", field(login, R.id.serialEdit));
        assertEquals("qrstuvwxyzabcdef", field(login, R.id.accessEdit));
    }

    /**
     * The JSON has the shape {"auth":…, "card":{name, company, phone, mail}}. It is encoded as
     * UTF-8 bytes, then Base64, then URL-encoding, and placed in the card query parameter.
     */
    private Intent cardLink(String name, String company, String phone, String mail, String auth) throws Exception {
        JSONObject card = new JSONObject().put("name", name).put("company", company).put("phone", phone).put("mail", mail);
        String json = new JSONObject().put("auth", auth).put("card", card).toString();
        // The standard Base64 alphabet can produce '+', '/' and '='. Uri.encode keeps those
        // characters intact inside the query.
        String encoded = Base64.getEncoder().encodeToString(json.getBytes("UTF-8"));
        return new Intent(context, Login.class).setData(Uri.parse("https://link.example/login?card=" + Uri.encode(encoded)));
    }

    @Test
    public void truncatedCardLinkOpensLoginWithoutACard() throws Exception {
        // A single character cannot form a complete Base64 group. Login must still open, and no
        // dialog may appear within 500 ms.
        Intent link = new Intent(context, Login.class).setData(Uri.parse("https://link.example/login?card=A"));
        assertNotNull(app.open(Login.class, link));
        assertNull(Steps.dialog(app, null, 500));
    }

    @Test
    public void businessCardIsCheckedAndItsInstallerSentAfterLogin() throws Exception {
        // The auth given here is not the HMAC of the card fields, so no card dialog may show.
        app.open(Login.class, cardLink("Piet Bakker", "Warmte BV", "0201234567", "piet@example.com", "0123456789abcdef"));
        assertNull("a card whose auth does not match is refused", Steps.dialog(app, null, 500));

        app.startStandIns();
        // A matching auth is UiHelper.hmacSha1 over name, company, phone and mail concatenated in
        // that order, with no separators.
        String auth = UiHelper.hmacSha1("Piet Bakker" + "Warmte BV" + "0201234567" + "piet@example.com");
        Login login = app.open(Login.class, cardLink("Piet Bakker", "Warmte BV", "0201234567", "piet@example.com", auth));
        AlertDialog d = Steps.dialog(app, null, 2000);
        assertNotNull("the card is offered", d);
        assertTrue(Steps.text(d), Steps.text(d).contains("Piet Bakker") && Steps.text(d).contains("0201234567"));
        // The positive button accepts the card; the login that follows should then send it on.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((TextView) login.findViewById(R.id.serialEdit)).setText("123456789");
        ((TextView) login.findViewById(R.id.accessEdit)).setText("abcdefghijklmnop");
        ((TextView) login.findViewById(R.id.passwordEdit)).setText("secret1");
        login.findViewById(R.id.login_btn_loging).performClick();
        assertNotNull("main screen", app.followTo(SimulatorActivity.class, AppDriver.WAIT));
        String put = app.standIns.await("put /ecus/rrc/installerdetails", AppDriver.WAIT);
        assertTrue("card sent as installer details: " + put, put != null && put.contains("Piet Bakker") && put.contains("Warmte BV"));
    }
}
