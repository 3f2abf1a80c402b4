/*
 * Runs the sign-in screen where the user types a serial number, access code and password for a
 * gateway, or enters demo mode instead. onCreate wires the fields, the text watchers and the
 * optional wear, widget, business-card and notification dialogs. onResume copies ProfileManager's
 * current profile into the form and may press login by itself. The text watchers switch the
 * current profile while the user types. Login validates the input, builds a Profile, may store it,
 * writes credentials to the "myPrefs" preferences and opens ConnectActivity; a QR scan returns
 * through onActivityResult, which sets the current profile that onResume then loads.
 */
package com.bosch.rrc.app.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import com.bosch.rrc.app.activity.EasyActivity;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitCaptureActivity;
import com.bosch.rrc.app.activity.NefitEditText;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.fcm.FcmRegistrationStore;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.rrc.app.util.EditTextWatcher;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.SpacedTextFormatter;
import com.bosch.rrc.app.util.StatusListener;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends EasyActivity implements StatusListener {

	private static final String TAG4 = Login.class.getSimpleName();

	private RrcGatewayManager settings;
	private ProfileManager profiles;

	private NefitButton loginButton;
	private SwitchCompat thermostatSwitch;
	private SwitchCompat passwordSwitch;
	private NefitButton demoButton;
	private NefitEditText serialField;
	private NefitEditText accessCodeField;
	private NefitEditText passwordField;
	/**
	 * Set true only by the Save button of the business-card dialog; on login it decides whether
	 * the card's values are added to the ConnectActivity intent.
	 */
	private boolean storeBusinessCard;

	/**
	 * Both hold the trimmed, space-free form values written by validateInput, which
	 * saveCredentials then stores; they stay empty until the first validation.
	 */
	private String accessCode = "";
	private String serialNumber = "";

	private SharedPreferences prefs;

	public static int loginCount;
	/**
	 * Starts true, is replaced by the "autoconnect" intent extra in onCreate, is cleared when a
	 * business-card or notification dialog is shown, and is set again by a QR scan of a stored
	 * profile with a remembered password; onResume and isActiveConnectionValid read it.
	 */
	private boolean autoConnect = true;

	private ContactInfo businessCard = null;
	private static final CharSequence EMPTY = "";

	/**
	 * Accepts an edit only when all inserted characters are letters, digits or spaces; otherwise
	 * the whole insertion is dropped, so pasting "AB-12" adds nothing while "AB 12" is kept.
	 */
	private InputFilter alphanumericFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String value = source.toString();
			if (value.matches("[a-zA-Z0-9 ]+")) {
				return source;
			}
			return EMPTY;
		}
	};

	/**
	 * Handles both buttons: login validates and hands off to ConnectActivity, and demo switches to
	 * the simulator.
	 */
	private View.OnClickListener clickListener = view -> {
		switch (view.getId()) {
			case R.id.login_btn_loging:
				if (validateInput()) {
					Profile currentProfile = buildProfileFromForm();
					// The current profile is set before the network check, so the entered values
					// are still the current profile when the form is loaded again.
					profiles.setCurrentProfile(currentProfile);
					if (!UiHelper.isNetworkConnected(Login.this, false)) {
						// show no internet alert
						Intent myIntent = new Intent(Login.this, NoConnection.class);
						Login.this.startActivity(myIntent);
						finish();
						return;
					}

					// Stores or updates the profile only if the thermostat switch is on.
					saveProfile(currentProfile);

					Logger.info(TAG4, "CurrentProfile; SerialNr: " + currentProfile.getSerialNumber());
					// Uses the serial and access code that validateInput has just written, plus
					// the password it handed to settings.
					saveCredentials(true);
					// A real login hides the demo button on later launches, because onCreate
					// checks isDemoDisabled.
					setDemoDisabled(Login.this, true);
					settings.setDemoMode(Login.this, false);
					Intent intent = new Intent(Login.this, ConnectActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("store_business_card", storeBusinessCard);
					// businessCard is non-null here, because the Save button that sets the flag
					// exists only after a card was parsed and its auth value matched.
					if (storeBusinessCard) {
						intent.putExtra("business_card_name", businessCard.getName());
						intent.putExtra("business_card_company", businessCard.getEmail());
						intent.putExtra("business_card_phone", businessCard.getPhone());
						intent.putExtra("business_card_mail", businessCard.getAddress());
					}
					intent.putExtra("validated_active_connection", isActiveConnectionValid());
					// While settings reports a connection in progress, nothing is started and this
					// screen stays open.
					if (!settings.isConnecting()) {
						startActivity(intent);
						Login.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
						finish();
					}
				}
				break;
			case R.id.demo_login_button:
				// Demo mode is set at once, but the simulator starts only when the dialog is
				// dismissed, by OK or otherwise; the buttons are disabled first so they can't be
				// pressed twice.
				settings.setDemoMode(Login.this, true);

				MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(Login.this);
				b.setTitle(R.string.demo);
				b.setMessage(R.string.demo_msg);
				b.setPositiveButton(android.R.string.ok, null);
				b.show().setOnDismissListener(dialog1 -> {
					NefitActivity.setActivityProgress(Login.this, true);
					loginButton.setEnabled(false);
					demoButton.setEnabled(false);
					Intent intent = new Intent(Login.this, SimulatorActivity.class);
					startActivity(intent);
					finish();
				});
				Logger.info(TAG4, "Entering demo mode");
				break;
			default:
				break;
		}

	};

	/**
	 * Writes the remember-password choice straight into the current profile; loadProfileToForm
	 * makes sure there is one before it sets the switch.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> profiles.getCurrentProfile().setRememberPassword(isChecked);

	/**
	 * The keyboard's Done action presses login; returning false leaves the event unconsumed.
	 */
	private TextView.OnEditorActionListener editorActionListener = (textView, actionId, keyEvent) -> {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			loginButton.performClick();
		}
		return false;
	};

	/**
	 * A full profile list blocks both adding a new profile and updating a stored one, because the
	 * contains check sits inside the isFull check.
	 */
	private void saveProfile(Profile currentProfile) {
		if (thermostatSwitch.isChecked()) {
			if (!profiles.isFull()) {
				if (profiles.contains(currentProfile)) {
					profiles.findBySerialNumber(currentProfile.getSerialNumber()).setRememberPassword(passwordSwitch.isChecked());
					profiles.findBySerialNumber(currentProfile.getSerialNumber()).setPassword(String.valueOf(passwordField.getText()));
				} else {
					Logger.info("", "Storing new RRCProfile " + currentProfile.getSerialNumber());
					profiles.addProfile(currentProfile);
				}
			}
		}
	}

	/**
	 * Creates a profile from the raw field text and, when a stored profile has the same serial,
	 * copies its name, energy settings, price, goal and location, so logging in again keeps them.
	 */
	private Profile buildProfileFromForm() {
		String serialNumber = serialField.getText().toString();
		Profile profile = new Profile(serialNumber, accessCodeField.getText().toString());
		profile.setPassword(passwordField.getText().toString());
		profile.setRememberPassword(passwordSwitch.isChecked());
		Profile existingProfile = profiles.findBySerialNumber(serialNumber);
		if (existingProfile != null) {
			profile.setDisplayName(existingProfile.getDisplayName());
			profile.setHedIndex(existingProfile.getHedIndex());
			profile.setHedName(existingProfile.getHedName());
			profile.setPrice(existingProfile.getPrice());
			profile.setMyGoal(existingProfile.getMyGoal());
			profile.setEnergyType(this, existingProfile.getEnergyType());
			profile.setShowAsGasUsage(existingProfile.isShowAsGasUsage());
			profile.setEnergySubtype(this, existingProfile.getEnergySubtype());
			profile.setRefreshed(existingProfile.isRefreshed());
			if (existingProfile.hasLocation()) {
				profile.setLocation(existingProfile.getLocation());
			}
		}
		return profile;
	}

	/**
	 * True only if auto-connect is still allowed and settings reports both an active connection
	 * and a ready session.
	 */
	private boolean isActiveConnectionValid() {
		return autoConnect && settings.isRrcConnectionActive() && settings.isRrcSessionReady();
	}

	/**
	 * Defaults to false until setDemoDisabled writes the flag.
	 */
	private boolean isDemoDisabled() {
		return prefs.getBoolean("disable_demo", false);
	}

	@Override
	public void onMessage(String token) {
	}

	/**
	 * Fills the form from the current profile and focuses the first empty field: the serial, else
	 * the access code, else the password with the cursor at its end. The keyboard is forced open
	 * only when that field is empty. Without a current profile it installs an empty one so the
	 * listeners always have one.
	 */
	private void loadProfileToForm() {
		Profile currentProfile = profiles.getCurrentProfile();
		if (currentProfile != null) {
			serialField.setText(currentProfile.getSerialNumber());
			accessCodeField.setText(currentProfile.getAccessCode());
			passwordSwitch.setChecked(currentProfile.isRememberPassword());
			if (currentProfile.isRememberPassword()) {
				passwordField.setText(currentProfile.getPassword());
			} else {
				passwordField.setText("");
			}

			if (currentProfile.getSerialNumber().equals("")) {
				serialField.requestFocus();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			} else {
				if (currentProfile.getAccessCode().equals("")) {
					accessCodeField.requestFocus();
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				} else {
					passwordField.requestFocus();
					String password = passwordField.getText().toString();
					passwordField.setSelection(password.length());
					if (password.equals("")) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}

		} else {
			profiles.setCurrentProfile(new Profile("", ""));
		}
	}

	/**
	 * The dialog appears only if the JSON has every key and "auth" equals UiHelper.hmacSha1 over
	 * name, company, phone and mail joined in that order; any other input returns silently with no
	 * dialog.
	 */
	private void parseBusinessCard(final String encoded) {
		String business;
		try {
			// The card arrives as Base64 of UTF-8 JSON with "auth" and a "card" object. Invalid
			// Base64 is caught here and the card is ignored.
			business = new String(Base64.decode(encoded, Base64.NO_WRAP), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
			Logger.debug(TAG4, "Could not convert encoded URI extra. Ignoring business card");
			return;
		}

		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
		builder.setTitle(R.string.installBusinessCardTitle);
		LayoutInflater inflater = getLayoutInflater();
		View personalInfo = inflater.inflate(R.layout.dialog_business_card, null);
		try {
			JSONObject json = new JSONObject(business);
			String auth = json.getString("auth");

			JSONObject jsonCard = json.getJSONObject("card");
			String name = jsonCard.getString("name");
			String company = jsonCard.getString("company");
			String phone = jsonCard.getString("phone");
			String email = jsonCard.getString("mail");

			String nameWithHash = name + company + phone + email;
			if (!UiHelper.hmacSha1(nameWithHash).equals(auth)) {
				Logger.debug(TAG4, "Auth not equal. Ignoring business card");
				return;
			}
			((TextView) personalInfo.findViewById(R.id.business_name_text)).setText(name);
			((TextView) personalInfo.findViewById(R.id.business_company_text)).setText(company);
			((TextView) personalInfo.findViewById(R.id.business_phone_text)).setText(phone);
			((TextView) personalInfo.findViewById(R.id.business_email_text)).setText(email);

			// The company is kept in the email field and the mail in the address field; the login
			// click reads them back with the same mapping into "business_card_company" and
			// "business_card_mail".
			businessCard = new ContactInfo();
			businessCard.setName(name);
			businessCard.setEmail(company);
			businessCard.setPhone(phone);
			businessCard.setAddress(email);

		} catch (JSONException e) {
			Logger.debug(TAG4, "JSONException when parsing business card: " + e.getMessage());
			return;
		}

		builder.setView(personalInfo);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.stringSave, (dialog, which) -> storeBusinessCard = true);
		builder.show();
		// show() returns at once, so storeBusinessCard is reset before the user answers, and only
		// a later tap on Save sets it true. autoConnect is cleared so onResume doesn't log in past
		// the dialog.
		autoConnect = false;
		storeBusinessCard = false;
	}

	/**
	 * validateInput passes false and the login click passes true; commit writes synchronously to
	 * "myPrefs".
	 */
	private void saveCredentials(boolean includePassword) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("name_serial", serialNumber);
		editor.putString("et_access_code", accessCode);
		if (includePassword) {
			editor.putString("alt_Psw", settings.getLoginPassword());
		}
		editor.commit();
	}

	/**
	 * Static so any Context can set the flag; it writes to the same "myPrefs" file that
	 * isDemoDisabled reads.
	 */
	public static void setDemoDisabled(Context context, boolean b) {
		SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("disable_demo", b);
		editor.commit();
	}

	/**
	 * An empty list or an already stored profile leaves the switch on and locked, so the first
	 * profile is always saved. A list with room lets the user choose, starting off, and a full
	 * list locks it off.
	 */
	private void updateThermostatSwitch() {
		if (profiles.isEmpty() || profiles.contains(profiles.getCurrentProfile())) {
			thermostatSwitch.setChecked(true);
			thermostatSwitch.setEnabled(false);
		} else if (!profiles.isFull()) {
			thermostatSwitch.setChecked(false);
			thermostatSwitch.setEnabled(true);
		} else {
			thermostatSwitch.setChecked(false);
			thermostatSwitch.setEnabled(false);
		}
	}

	// Checks the form and shows an alert for the first invalid field
	private boolean validateInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder windowToken = loginButton.getWindowToken();
		boolean valid = false;
		// Hides the keyboard before any alert shows.
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
		serialNumber = serialField.getText().toString().trim();
		accessCode = accessCodeField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();
		// The password goes to settings before the checks, so even a rejected one is held there.
		settings.setLoginPassword(password);
		// Spaces are removed before the length checks: "123 456 789" becomes 9 digits and passes,
		// and "ABCD EFGH IJKL MNOP" becomes 16 characters and passes.
		serialNumber = serialNumber.replace(" ", "");
		accessCode = accessCode.replace(" ", "");
		MultiChoiceDialogBuilder b;
		if (serialNumber.length() < 9) {
			b = new MultiChoiceDialogBuilder(this);
			b.setTitle(R.string.installIncorrectSerialNumberAlertTitle);
			b.setMessage(R.string.installIncorrectSerialNumberAlertMessage);
		} else if (accessCode.length() < 16) {
			b = new MultiChoiceDialogBuilder(this);
			b.setTitle(R.string.installIncorrectAccessCodeAlertTitle);
			b.setMessage(R.string.installIncorrectAccessCodeAlertMessage);
		} else if (password.length() >= 4 && password.length() <= 10) {
			saveCredentials(false);
			valid = true;
			b = null;
		} else {
			b = new MultiChoiceDialogBuilder(this);
			b.setTitle(R.string.installIncorrectPasswordAlertTitle);
			b.setMessage(R.string.installIncorrectPasswordAlertMessage);
		}
		if (b != null) {
			b.setNegativeButton(android.R.string.ok, null);
			// Closing the alert clears the progress indicator.
			b.show().setOnDismissListener(dialog -> NefitActivity.setActivityProgress(Login.this, false));
		}
		return valid;
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen first, then runs the default back handling.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NefitActivity.applyTransparentStatusBar(this);
		setContentView(R.layout.login);
		((TextView) findViewById(R.id.bottomInfo)).setText(getString(R.string.installCredentialsHint, getString(R.string.app_name)));

		if (getIntent().getBooleanExtra("opened_by_wear", false)) {
			MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(Login.this);
			b.setTitle(R.string.opened_by_wear_title);
			b.setMessage(getString(R.string.opened_by_wear_message, getString(R.string.app_name)));
			b.setPositiveButton(android.R.string.ok, null);
			b.show();
		}

		if (getIntent().getIntExtra("opened_by_widget", 0) != 0) {
			MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(Login.this);
			b.setTitle(R.string.opened_by_widget_title);
			b.setMessage(getString(R.string.opened_by_widget_message, getString(R.string.app_name)));
			b.setPositiveButton(android.R.string.ok, null);
			b.show();
		}

		// The managers are fetched before the watchers are added, because the watchers and the
		// listeners use them.
		settings = RrcGatewayManager.getInstance(getApplicationContext());
		profiles = ProfileManager.getInstance(getApplicationContext());


		serialField = findViewById(R.id.serialEdit);
		accessCodeField = findViewById(R.id.accessEdit);
		passwordField = findViewById(R.id.passwordEdit);
		passwordSwitch = findViewById(R.id.passwordSwitch);
		thermostatSwitch = findViewById(R.id.thermostatSwitch);
		// With location disabled the switch is hidden, but its checked state still decides
		// saveProfile.
		if (!SettingsDefaults.isLocationEnabled()) {
			thermostatSwitch.setVisibility(View.GONE);
		} else
		{
			thermostatSwitch.setVisibility(View.VISIBLE);
		}

		passwordSwitch.setOnCheckedChangeListener(checkedChangeListener);
		passwordField.setOnEditorActionListener(editorActionListener);

		passwordField.setTypeface(Typeface.DEFAULT);

		loginButton = ((NefitButton) findViewById(R.id.login_btn_loging));
		loginButton.setOnClickListener(clickListener);

		demoButton = ((NefitButton) findViewById(R.id.demo_login_button));
		demoButton.setOnClickListener(clickListener);

		NefitActivity.applyActionBarStyle(this);

		// Read before onResume, which uses it to decide on an automatic login.
		autoConnect = getIntent().getBooleanExtra("autoconnect", true);

		// Keep the keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Must be set before isDemoDisabled below and before any saveCredentials call.
		prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.installCredentialsTitle);
		}
		setTitle(R.string.installCredentialsTitle);

		// Set before the watchers: a new input type re-sets the text, which would fire them on the empty field.
		accessCodeField.setInputType(524433); //text | textVisiblePassword | textNoSuggestions
		// Besides the character filter, the field holds at most 19 characters, counting the
		// spaces.
		InputFilter[] filters = {alphanumericFilter, new InputFilter.LengthFilter(19)};
		accessCodeField.setFilters(filters);

		// After each edit, a serial that matches a stored profile (spaces ignored) makes that
		// profile current and reloads the form. Otherwise a new current profile is built from the
		// visible fields. Then the switch is updated and the text is regrouped.
		serialField.addTextChangedListener(new EditTextWatcher(serialField) {
			@Override
			public void formatText(EditText v) {
				String serialNumber = v.getText().toString().replace(" ", "");
				Profile p = profiles.findBySerialNumber(serialNumber);
				if (p == null) {
					p = new Profile(serialNumber, accessCodeField.getText().toString());
					p.setPassword(passwordField.getText().toString());
					p.setRememberPassword(passwordSwitch.isChecked());
					profiles.setCurrentProfile(p);
				} else {
					profiles.setCurrentProfile(p);
					loadProfileToForm();
				}
				updateThermostatSwitch();
				SpacedTextFormatter.groupBy3(v);
			}
		});

		// Works like the serial watcher, but looks the profile up by access code and regroups the
		// text with groupBy4.
		accessCodeField.addTextChangedListener(new EditTextWatcher(accessCodeField) {
			@Override
			public void formatText(EditText v) {
				String accessCode = v.getText().toString().replace(" ", "");
				Profile p = profiles.findByAccessCode(accessCode);
				if (p == null) {
					p = new Profile(serialField.getText().toString(), accessCode);
					p.setPassword(passwordField.getText().toString());
					p.setRememberPassword(passwordSwitch.isChecked());
					profiles.setCurrentProfile(p);
				} else {
					profiles.setCurrentProfile(p);
					loadProfileToForm();
				}
				updateThermostatSwitch();
				SpacedTextFormatter.groupBy4(v);
			}
		});

		accessCodeField.setTypeface(Typeface.DEFAULT);

		if (isDemoDisabled()) {
			demoButton.setVisibility(View.GONE);
		}

		if (getIntent().getData() != null) {
			// A link that opens this screen may carry a business card in its "card" query
			// parameter.
			String businessCart = getIntent().getData().getQueryParameter("card");
			if (businessCart != null) {
				parseBusinessCard(businessCart);
			}
		}

		NefitActivity.configureSwipeLayout((SwipeRefreshLayout) findViewById(R.id.container));

		if (getIntent().hasExtra("notification_extra")) {
			// autoLogin keeps the value from before autoConnect is cleared below, so OK presses
			// login only if automatic login was allowed; clearing autoConnect stops onResume from
			// logging in before the notice is read.
			final boolean autoLogin = autoConnect;
			MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(Login.this);
			b.setTitle(R.string.notice);
			b.setMessage(getIntent().getStringExtra("notification_extra"));
			b.setPositiveButton(android.R.string.ok, autoConnect ? (dialog, which) -> {
				if (autoLogin) {
					loginButton.performClick();
				}
			} : null);
			b.show();
			autoConnect = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	// Menu Item Selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.open_rq_camera:
				requestPermission(Manifest.permission.CAMERA, R.string.permissionCameraInfo,
						R.string.permissionCameraRejected, Login.this);
				return true;
			case R.id.select_rrc:
				Intent intent = new Intent(Login.this, RRCProfilesActivity.class);
				// The connecting flag is set before leaving, and the login click skips starting
				// ConnectActivity while it is set.
				settings.setConnecting(true);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Profile selection shows only with location enabled and at least one stored profile; the
		// QR item shows only with cloud sync enabled.
		menu.findItem(R.id.select_rrc).setVisible(SettingsDefaults.isLocationEnabled() && !ProfileManager.getInstance(this).isEmpty());
		menu.findItem(R.id.open_rq_camera).setVisible(SettingsDefaults.isCloudSyncEnabled());

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result of the QR code scan
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode != Activity.RESULT_CANCELED) {
				// The scanned JSON gives the serial under "u" and the access code under "a".
				// Because this runs before onResume, the profile chosen here is the one loaded
				// into the form next.
				String contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();
				Logger.info(TAG4, "QR-content scanned");
				try {
					JSONObject msg = new JSONObject(contents);
					Profile profile = profiles.findBySerialNumber(msg.getString("u"));
					if (profile == null) {
						profile = new Profile(msg.getString("u"), msg.getString("a"));
						profiles.setCurrentProfile(profile);
					} else {
						profiles.setCurrentProfile(profile);
						// A known profile with a remembered password turns auto-connect back on,
						// so onResume logs in with it.
						if (profile.isRememberPassword()) {
							autoConnect = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Unparseable content resets the form to an empty profile and shows a toast.
					Profile profile = new Profile("", "");
					profiles.setCurrentProfile(profile);
					Toast.makeText(this,"Invalid qr-code scanned", Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadProfileToForm();
		updateThermostatSwitch();
		// With location enabled, an empty current profile and stored profiles present, a hint
		// about choosing among them is shown.
		if (SettingsDefaults.isLocationEnabled() && new Profile("", "").equals(profiles.getCurrentProfile()) && !profiles.isEmpty()) {
			MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(this);
			b.setTitle(R.string.multipleRrcTitle);
			b.setMessage(R.string.multipleRrcInfomessage);
			b.setPositiveButton(android.R.string.ok, null);
			b.show();
		}

		// Firebase auto-init follows the push preference; the token is fetched only to be logged,
		// and any exception is printed and ignored.
		if (FcmRegistrationStore.checkPlayServices(this)) {
			try {
				FirebaseMessaging.getInstance().setAutoInitEnabled(FcmPrefs.isPushEnabled());
				if (FcmPrefs.isPushEnabled()) {
					FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {  Logger.verbose("Firebase token: ", token);});
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if (autoConnect) {
			// Presses login only when a remembered, non-empty password is in the field and the
			// button is still enabled; the demo path disables it.
			if (passwordSwitch.isChecked() && !passwordField.getText().toString().equals("") && loginButton.isEnabled()) {
				loginButton.performClick();
			}
		}
	}

	@Override
	public void onPrompt(String permission) {
		// Intent for QR code scanner
		if (permission.equals(Manifest.permission.CAMERA)) {
			// Starts a ZXing scan for QR codes in NefitCaptureActivity with the orientation
			// locked; the result returns to onActivityResult under IntentIntegrator.REQUEST_CODE.
			IntentIntegrator zBarIntegrator = new IntentIntegrator(Login.this);
			zBarIntegrator.setCaptureActivity(NefitCaptureActivity.class);
			zBarIntegrator.setDesiredBarcodeFormats("QR_CODE");
			zBarIntegrator.setOrientationLocked(true);
			zBarIntegrator.setPrompt("");
			zBarIntegrator.initiateScan();
		}
	}
}
