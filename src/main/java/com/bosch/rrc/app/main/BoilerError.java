/*
 * Shows the boiler's fault and maintenance state as a preference screen and lets the user contact
 * their installer about it. When the session is ready it asks the gateway for installer details,
 * display and cause codes and the maintenance request. Their responses reach stateCallback, which
 * rebuilds the screen through updatePreferences, while a ten-second HandlerTimer keeps polling the
 * UI status until onPause. updatePreferences also derives errorType, which picks the template and
 * subject that sendErrorEmail uses. Requests made through requestWithCallback are tracked in
 * pendingCallbacks, so updateKeepAwake can keep a progress indicator on until every response and
 * the appliance-name fetch have arrived.
 */
package com.bosch.rrc.app.main;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.RrcGatewayManager.ResponseListener;
import com.bosch.rrc.app.schedule.ConnectionInfo;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.security.AssetHashVerifier;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.app.util.content.FailableCallback;
import com.bosch.rrc.wear.library.timer.HandlerTimer;
import com.bosch.tt.bosch.control.R;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BoilerError extends NefitPreferenceActivity {

	/**
	 * Categories and preferences are looked up once in onCreate and kept here, because
	 * updatePreferences detaches them from the screen with removeAll and re-adds them on every
	 * refresh; without these references they could not be found again.
	 */
	private PreferenceCategory maintenanceCategory;
	private PreferenceCategory cvCategory;
	private PreferenceCategory actionsCategory;
	private Preference companyPreference;
	private Preference cvStatusPreference;
	private Preference errorCodePreference;
	private Preference errorDescriptionPreference;
	private Preference eserviceMailPreference;
	private Preference sidEmailPreference;
	private Preference callPreference;
	private Preference cancelPreference;
	/**
	 * loading stays true while the appliance-name fetch is pending, and progressShown records
	 * whether the progress indicator is on, so updateKeepAwake switches it only on a change.
	 */
	private Boolean loading = false;
	private Boolean progressShown = false;

	private ContactInfo installerInfo = null;
	private ConnectionInfo customerInfo = null;
	/**
	 * An empty name means it has not been fetched yet; updatePreferences disables the mail
	 * preferences until it is set, and onSessionReady clears it again.
	 */
	private String applianceName = ""; // name of the appliance
	private String errorDescription = "";
	/**
	 * Set by updatePreferences and read by getEmailTemplate and sendErrorEmail: -1 means no
	 * classified fault (the user picks a description), 1 locking, 2 maintenance, 3 preventive.
	 */
	private int errorType = -1;
	private ProgressDialog progressDialog;

	/**
	 * Maps a gateway request id to the listener to run when refreshCallback receives its response;
	 * a second request with the same id replaces the earlier listener.
	 */
	private HashMap<Integer, ResponseListener> pendingCallbacks; //!< pending Rrc Gateway call backs
	
	private Timer timer;
	private Handler handler2;
	private RefreshTask task;

	/**
	 * Posts through handler2 so the service-state request runs on the thread that created handler2
	 * in onCreate, not on the Timer's own thread.
	 */
	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			handler2.post(new Runnable() {
				public void run() {
					appState.requestPutWith(R.string.xmpp_service_state, stateCallback);

				}
			});
		}
	}

	/**
	 * One listener serves several preferences and picks its branch by comparing object identity;
	 * returning false leaves the click unconsumed.
	 */
	private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference == eserviceMailPreference) {
				// Mail is offered only when the installer address exists, passes isValidInput and
				// the gateway is connected; otherwise one of two info dialogs explains whether the
				// connection or the address is missing.
				if (installerInfo != null
						&& installerInfo.getAddress() != null
						&& installerInfo.isValidInput(installerInfo
								.getAddress()) && appState.isXmppConnected()) {

					MultiChoiceDialogBuilder build = new MultiChoiceDialogBuilder(BoilerError.this);
					build.setTitle(R.string.eserviceVerifyTitle);
					build.setMessage(R.string.eserviceVerifyMessage);
					build.setNegativeButton(android.R.string.no, null);
					build.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									
									// With no classified fault the user first picks a description.
									// On firmware that passes isAtLeast21703 the temporary SID is
									// fetched first, and the xmpp_temp_sid branch of stateCallback
									// sends the mail and closes the dialog; on older firmware the
									// mail goes out at once.
									if (errorType == -1) {
										showDescriptionDialog();
									} else {
										progressDialog = UiHelper.createProgressDialog(BoilerError.this);
										progressDialog.setMessage(getString(R.string.boiler_please_wait));
										progressDialog.show();
										if (appState.getFirmware().isAtLeast21703()) {
											requestWithCallback(R.string.xmpp_temp_sid, stateCallback);
										} else {
											sendErrorEmail();
											if (progressDialog != null) {
												progressDialog.dismiss();
												progressDialog = null;
											}
										}
									}
								}
							});
					build.show();
				} else if (!appState.isXmppConnected()) {
					MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(
							BoilerError.this);
					b.setTitle(R.string.boiler_no_title);
					b.setMessage(R.string.boiler_no_local_msg);
					b.setPositiveButton(android.R.string.ok, null);
					b.show();
				} else {
					MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(
							BoilerError.this);
					b.setTitle(R.string.boiler_no_title);
					b.setMessage(R.string.boiler_no_email_msg);
					b.setPositiveButton(android.R.string.ok, null);
					b.show();
				}
			} else if (preference == callPreference) {
				if (installerInfo != null && installerInfo.getPhone() != null
						&& !installerInfo.getPhone().equalsIgnoreCase("")) {
					// ACTION_DIAL opens the dialer with the number filled in and leaves placing
					// the call to the user.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + installerInfo.getPhone()));
					startActivity(intent);
				} else {
					MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(
							BoilerError.this);
					b.setTitle(R.string.boiler_no_title);
					b.setMessage(R.string.boiler_no_phone_msg);
					b.setPositiveButton(android.R.string.ok, null);
					b.show();
				}
			} else if (preference == errorCodePreference) {
				// If no installed app handles the servicetool scheme, the exception is caught and
				// printed and the click does nothing.
				try {
					startActivity(buildDiagnoseIntent());
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else if (preference == cancelPreference) {
				// After the invalidate is sent, the service-state response refreshes the screen
				// and closes this progress dialog in stateCallback.
				helper.sendServiceInvalidate();
				progressDialog = UiHelper.createProgressDialog(BoilerError.this);
				progressDialog.setMessage(getString(R.string.boiler_please_wait));
				progressDialog.show();
				requestWithCallback(R.string.xmpp_service_state, stateCallback);

			} else if (preference == sidEmailPreference) {
				sendSidEmail();
			}
			return false;
		}
	};

	private class PendingCallbackMap extends HashMap<Integer, ResponseListener> {

	}

	/** A gateway time (yyyy-MM-dd'T'HH:mm:ss) as dd-MM-yyyy HH:mm, or the fallback when it cannot be read. */
	static String formatOrDefault(String time, String fallback) {
		try {
			// Any exception yields the fallback, including a ParseException on text that doesn't
			// match the pattern or a null time. parse(String) reads only a leading match, so
			// trailing text after the seconds is ignored.
			return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(time));
		} catch (Exception e) {
			return fallback;
		}
	}
	/**
	 * Created in onCreate, started in onSessionReady and stopped in onPause.
	 */
	private HandlerTimer refreshTimer;

	private ResponseListener stateCallback = new ResponseListener() {
		@Override
		public void onResponse(int rrcId) {

			switch (rrcId) {
			// A cause-code response falls through to the maintenance-request case, so both rebuild
			// the screen.
			case R.string.xmpp_cause_code:
				// continue
			case R.string.xmpp_boiler_maint_request:
				updatePreferences();
				break;
			case R.string.xmpp_home_ui_status:
				// On each poll the fault flags and display code are requested without a listener.
				// Only the cause-code request carries stateCallback, so the screen is rebuilt once
				// per poll instead of once per flag.
				if (isBoilerConnected()) {
					appState.requestPut(R.string.xmpp_home_ignition_problem);
					appState.requestPut(R.string.xmpp_home_short_tap);
					appState.requestPut(R.string.xmpp_home_closing_valve);
					appState.requestPut(R.string.xmpp_home_system_leaking);
					appState.requestPut(R.string.xmpp_home_refill_needed);
					appState.requestPut(R.string.xmpp_display_code);
					appState.requestPutWith(R.string.xmpp_cause_code,
							stateCallback);
				}
				break;
			// Reached from the mail confirmation on newer firmware, once the temporary SID has
			// arrived.
			case R.string.xmpp_temp_sid:
				sendErrorEmail();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case R.string.xmpp_service_state:
				updatePreferences();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case R.string.xmpp_installer_details:
				// Both details objects are kept for loadEmailTemplate and sendErrorEmail. The
				// company row shows the installer's email field, while the two mail rows show the
				// address field.
				installerInfo = appState.getInstallerDetails();
				customerInfo = appState.getPersonalDetails();
				companyPreference.setSummary(installerInfo.getEmail());
				eserviceMailPreference.setSummary(installerInfo.getAddress());
				sidEmailPreference.setSummary(installerInfo.getAddress());
				callPreference.setSummary(installerInfo.getPhone());
				break;
			case R.string.xmpp_service_company_name:
				MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(BoilerError.this);
				b.setTitle(R.string.boiler_no_title);
				// The installer name and the email field are compared after lowercasing both; when
				// they differ, the message also names the other company and its email.
				if (appState.getInstallerName().toLowerCase().equals(appState.getInstallerDetails().getEmail().toLowerCase())) {
					b.setMessage(getString(R.string.boilerEserviceAccessMessage, appState.getInstallerName()));
				} else {
					b.setMessage(getString(R.string.boilerEserviceAccessOtherCompanyMessage, appState.getInstallerName(),
							appState.getInstallerName(), appState.getInstallerDetails().getEmail()));
				}
				b.setPositiveButton(android.R.string.ok, null);
				b.show();
			}
		}
	};

	RrcGatewayManager.ResponseListener refreshCallback = new RrcGatewayManager.ResponseListener() {

		// Completes requests made by requestWithCallback: on the UI thread it removes the pending
		// entry, runs the stored listener, and then lets updateKeepAwake turn the progress off
		// once the map is empty.
		public void onResponse(final int rrcId) {
			runOnUiThread(new Runnable() {

				public void run() {

					pendingCallbacks.remove(rrcId).onResponse(rrcId);
					updateKeepAwake();
				}
			});
		}
	};

	/**
	 * Reads the named asset and fills in the installer, customer and appliance placeholders, with
	 * the customer email taken from getCode. Any other placeholder is left for the caller to
	 * replace. On an IOException an empty string is returned.
	 */
	private String loadEmailTemplate(String template) {
		AssetManager assetManager = getAssets();
		String body = "";
		try {
			InputStream inputStream = assetManager.open(template);
			body = UiHelper.readStream(inputStream);
			body = body.replace("$INSTALLER_NAME", installerInfo.getName());
			body = body.replace("$CUSTOMER_NAME",
					customerInfo.getFirstField());
			body = body.replace("$CUSTOMER_EMAIL", customerInfo.getCode());
			body = body.replace("$CUSTOMER_PHONENO",
					customerInfo.getPhone());
			body = body.replace("$APPLIANCE_NAME", applianceName);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Despite its name this fetches only the appliance name. loading stays true until onValue, so
	 * updateKeepAwake keeps the progress indicator on meanwhile.
	 */
	private void loadInstallerDetails() {
		// try to get appliance name
		loading = true;
		appState.getBoilerRecognizer().fetchName(BoilerError.this, appState.getFirmware(),
				new FailableCallback<String>() {
					@Override
					public void onReady() {
						showContentInvalid(BoilerError.this);
					}

					@Override
					public void onValue(String value) {
						// got the appliance name
						loading = false;
						applianceName = value;
						updatePreferences();
						updateKeepAwake();
					}

					@Override
					public void onUnavailable() {

					}
				});
	}

	/**
	 * Produces {"diagnose":{"displaycode":..,"causecode":..},"auth":..}, where auth is the HMAC of
	 * the display code joined to the int-cast cause code; display code "A1" with cause code 5
	 * signs "A15". If a put fails, whatever was added so far is returned.
	 */
	private String buildDiagnoseJson() {
		JSONObject root = new JSONObject();
		try {
			JSONObject diagnose = new JSONObject();
			diagnose.put("displaycode", appState.getDisplayCode());
			diagnose.put("causecode", appState.getCauseCode());
			root.put("diagnose", diagnose);
			root.put("auth", UiHelper.hmacSha1(appState.getDisplayCode()
					+ (int) appState.getCauseCode()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * Returns template to be used
	 * 
	 * @return template
	 */
	private String getEmailTemplate(int errorType) {
		// Maps errorType to the asset path held in a string resource: -1 manual, 1 locking, 2
		// maintenance, 3 preventive; any other value gives null.
		switch (errorType) {
		case -1:
			return getString(R.string.boiler_emailtemplate_manual);
		case 1:
			return getString(R.string.boiler_emailtemplate_locking);
		case 2:
			return getString(R.string.boiler_emailtemplate_maintenance);
		case 3:
			return getString(R.string.boiler_emailtemplate_preventive_maintenance);
		default:
			return null;
		}
	}

	private Intent buildDiagnoseIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NO_WRAP keeps the Base64 text on one line so no line breaks end up inside the URI query.
		intent.setData((Uri
				.parse("servicetool://diagnose/?diagnose="
						+ new String(Base64.encode(buildDiagnoseJson()
								.getBytes(), Base64.NO_WRAP)))));
		return intent;
	}

	private boolean isBoilerConnected() {
		return appState.getBoilerRecognizer().isNotOnOff(); 
	}

	/**
	 * Telephony counts as present when the SIM is ready or the device reports the telephony
	 * feature; with no TelephonyManager it is absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null) {
			// no telephony manager
			return false;
		} else {
			int simState = telMgr.getSimState();
			return (simState == TelephonyManager.SIM_STATE_READY)
					|| getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY);
		}
	}

	/**
	 * Builds the subject and body for the current errorType, fills the JSON request template and
	 * sends it through the gateway only if the template asset passes AssetHashVerifier. The
	 * confirmation dialog at the end runs either way.
	 */
	private void sendErrorEmail() {
		String emailTo = "";
		String emailSubject = "";
		String mailBody = "";
		String fromEmail = "";
		String template = getEmailTemplate(errorType);
		String json = getString(R.string.email_template_json);
		mailBody = loadEmailTemplate(template);
		switch (errorType) {
		case -1:
			emailSubject = getString(R.string.errorMailRequestSubject);
			mailBody = mailBody.replace("$ERROR_DESCRIPTION", errorDescription);
			break;
		case 1:
			emailSubject = getString(R.string.boiler_emailsubject_locking);
			boolean computerTool = appState.getBoilerRecognizer().isOtherBoiler();
			// $DIAGNOSE_PARAM must be replaced first, because the inserted text contains $PROBLEM
			// and $CAUSECODE, which the next replace fills in. The quotes are backslash-escaped
			// because the body is placed inside a JSON string.
			if (computerTool) {
				mailBody = mailBody
						.replace(
								"$DIAGNOSE_PARAM",
								"<a href=\\\"https://www.vendor.example/eserviceredirect/diagnose/?diagnose=$DIAGNOSE_PARAM\\\">($PROBLEM, $CAUSECODE)</a>");
			} else {
				mailBody = mailBody.replace("$DIAGNOSE_PARAM",
						"($PROBLEM, $CAUSECODE)");
			}

			// Date and time come from the boiler clock in the UI status, not from the phone.
			String time = new SimpleDateFormat("HH:mm").format(appState
					.getUiStatus().getClock().getTime());
			String date = new SimpleDateFormat("dd-MM-yyyy")
					.format(appState.getUiStatus().getClock().getTime());

			mailBody = mailBody.replace("$PROBLEM", appState.getDisplayCode())
					.replace("$CAUSECODE",
							String.valueOf((int) appState.getCauseCode()))
					.replace("$DATE", date).replace("$TIME", time);
			break;
		case 2:
			emailSubject = getString(R.string.errorMailRequestSubject);
			break;
		case 3:
			emailSubject = getString(R.string.errorMailPreventSubject);
			mailBody = mailBody
					.replace("$PROBLEM",
							getString(R.string.errorMailPreventProblem))
					.replace("$DESCRIPTION",
							getString(R.string.errorMailPreventDescription));
			// The ignition timestamp is split at "T". Unless it gives exactly two parts, for
			// example text with no "T" at all, $DATE and $TIME become empty.
			String[] date1Time = appState.getIgnitionProblemTsp().split("T");
			String date1 = "";
			String time1 = "";
			if (date1Time.length == 2) {
				date1 = date1Time[0];
				time1 = date1Time[1];
			}
			mailBody = mailBody.replace("$DATE", date1)
					.replace("$TIME", time1);
			break;

		default:
			break;
		}
		emailTo = installerInfo.getAddress();
		fromEmail = customerInfo.getCode();

		// $BODY is replaced last, so placeholder-like text inside the mail body is not substituted
		// a second time.
		json = json.replace("$TO_EMAIL", emailTo)
				.replace("$FROM_EMAIL", fromEmail)
				.replace("$SUBJECT", emailSubject).replace("$BODY", mailBody);

		if (AssetHashVerifier.verifyAsset(this.getAssets(), template)) {
			appState.sendEmailRequest(json, this);
		}

		// The dialog is built on the UI thread whichever thread called this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MultiChoiceDialogBuilder b = new MultiChoiceDialogBuilder(BoilerError.this);
				b.setTitle(R.string.boiler_email_title);
				b.setMessage(getString(R.string.errorSendAlertMessage, installerInfo.getAddress()));
				b.setPositiveButton(android.R.string.ok, null);
				b.show();
			}
		});
	}

	/**
	 * Unlike sendErrorEmail, this hands the mail to an external mail app through a mailto
	 * ACTION_SENDTO intent instead of sending it through the gateway.
	 */
	private void sendSidEmail() {

		String emailTo = "";
		String mailBody = "";
		String emailSubject = getString(R.string.errorMailRequestSubject);

		mailBody = loadEmailTemplate("boiler_storing_email_templates/template_sid.txt");

		// The unknown-company block is added when the installer's email field differs from the
		// installer name, ignoring case; otherwise the placeholder is removed.
		if (!appState.getInstallerDetails().getEmail()
				.equalsIgnoreCase(appState.getInstallerName())) {
			mailBody = mailBody.replace(
					"$WRONG_COMPANY_NAME",
					loadEmailTemplate("boiler_storing_email_templates/template_sid_unknown_company.txt"));
		} else {
			mailBody = mailBody.replace("$WRONG_COMPANY_NAME", "");
		}
		// $SID is replaced after the unknown-company text is inserted, so a $SID inside that text
		// is filled as well.
		mailBody = mailBody.replace("$SID", appState.getSid());

		emailTo = installerInfo.getAddress();

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", emailTo, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		// Html.fromHtml turns the template's HTML into styled text for the mail app.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
		startActivity(emailIntent);
	}

	@Override
	protected void onSessionReady() {
		super.onSessionReady();
		// Clears the maintenance request and the appliance name, so the mail rows stay disabled
		// until loadInstallerDetails delivers a fresh name.
		appState.setMaintRequest("");
		actionsCategory.removeAll();
		applianceName = "";
		loadInstallerDetails();
		// Installer and personal details are requested only when installer support is on; the
		// boiler values are requested only when isBoilerConnected holds.
		if (FcmPrefs.isInstallerSupported()) {
			appState.requestPut(R.string.xmpp_personal_details);
			requestWithCallback(R.string.xmpp_installer_details, stateCallback);
		}
		if (isBoilerConnected()) {
			appState.requestPut(R.string.xmpp_display_code);
			appState.requestPut(R.string.xmpp_cause_code);
			requestWithCallback(R.string.xmpp_boiler_maint_request,
					stateCallback);
		}
		task = new RefreshTask();
		timer = new Timer();
		// Starts the ten-second UI-status polling, which onPause stops again.
		refreshTimer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingCallbacks = new PendingCallbackMap();
		inflatePreferences(R.xml.boiler_error);

		maintenanceCategory = (PreferenceCategory) findPreference(getString(R.string.maintenance_supported_by));
		cvCategory = (PreferenceCategory) findPreference(getString(R.string.boiler_cv));
		actionsCategory = (PreferenceCategory) findPreference(getString(R.string.boilerEserviceActions));

		// The whole boiler category is hidden when isBoilerConnected is false; updatePreferences
		// adds it back only in the true case.
		if (!isBoilerConnected()) {
			getPreferenceScreen().removePreference(cvCategory);
		}

		companyPreference = findPreference(getString(R.string.maintenance_supported_by_company));
		companyPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(BoilerError.this,
								InfoMaintenance.class);
						BoilerError.this.startActivity(intent);
						return false;
					}
				});
		cvStatusPreference = findPreference(getString(R.string.boiler_cv_status));
		errorCodePreference = findPreference(getString(R.string.boiler_cv_error_code));
		errorDescriptionPreference = findPreference(getString(R.string.boiler_cv_error_description));
		eserviceMailPreference = findPreference(getString(R.string.boilerErrorEserviceMail));
		sidEmailPreference = findPreference(getString(R.string.boilerErrorEserviceSidEmail));
		callPreference = findPreference(getString(R.string.boilerErrorEserviceCall));
		cancelPreference = findPreference(getString(R.string.boilerErrorEserviceCancel));

		eserviceMailPreference.setOnPreferenceClickListener(preferenceClickListener);
		sidEmailPreference.setOnPreferenceClickListener(preferenceClickListener);
		callPreference.setOnPreferenceClickListener(preferenceClickListener);
		cancelPreference.setOnPreferenceClickListener(preferenceClickListener);

		// Without telephony the call row stays disabled, so the dial intent is never started.
		if (!hasTelephony()) {
			callPreference.setEnabled(false);
		}
		
		// The error-code and description rows are taken out here and re-added by updatePreferences
		// only when a fault needs them.
		if(isBoilerConnected()) {
			cvCategory.removePreference(errorCodePreference);
			cvCategory.removePreference(errorDescriptionPreference);
		}

		UiHelper.setClickableLayouts(cvCategory);
		actionsCategory.removeAll();
		getPreferenceScreen().removePreference(actionsCategory);
		handler2 = new Handler();

		updatePreferences();
		// Created here but started only in onSessionReady; each tick requests the UI status, whose
		// response drives the fault-flag requests in stateCallback.
		refreshTimer = new HandlerTimer(10000L,
				new HandlerTimer.Callback() {
					@Override
					public void onTick() {
						appState.requestPutWith(
								R.string.xmpp_home_ui_status, stateCallback);
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling and unregisters refreshCallback from appState; the task and timer are
		// cancelled and cleared.
		refreshTimer.stop();
		appState.removeResponseListener(refreshCallback);
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void requestWithCallback(int commandId,
			RrcGatewayManager.ResponseListener activityCallback) {
		// The listener is stored and the progress indicator updated before the request goes out,
		// so a response that arrives at once still finds its entry.
		pendingCallbacks.put(commandId, activityCallback);
		updateKeepAwake();
		appState.requestPutWith(commandId, refreshCallback);
	}

	private void updatePreferences() {
		// Faults are checked in priority order and the first match wins: the BLE flag (errorType
		// 1), then ignition (3), short tap, closing valve, leak, refill and maintenance (2). A
		// lone short tap gives installerSupport and an orange maintenance summary with the
		// description row, while errorType stays -1, so the mail asks for a description.
		Boolean criticalError = false;
		errorType = -1;

		Boolean installerSupport = false;
		boolean refillNeeded = false;
		int uiCvError = -1;

		if (appState.getUiStatus().isBleEnabled()) {
			criticalError = true;
			errorType = 1;
		} else {
			if (appState.isIgnitionProblem()) {
				uiCvError = R.string.boiler_preventive_error;
				errorType = 3;
				criticalError = true;
			} else if (appState.isShortTap()) {
				uiCvError = R.string.boiler_short_tap_error;
				criticalError = true;
				installerSupport = true;
			} else if (appState.isClosingValve()) {
				uiCvError = R.string.boiler_closing_valve_error;
				criticalError = true;
				installerSupport = true;
			} else if (appState.isSystemLeaking()) {
				uiCvError = R.string.boiler_system_leak_error;
				criticalError = true;
				installerSupport = true;
			} else if (appState.isRefillNeeded()) {
				uiCvError = R.string.boiler_refill_needed_text;
				criticalError = true;
				installerSupport = true;
				refillNeeded = true;
			} else if (appState.getUiStatus().isBoilerMaintenanceRequired()) {
				uiCvError = R.string.errorBoilerRequestService;
				criticalError = true;
				errorType = 2;
				installerSupport = true;
			}
		}
		// Clearing the screen and re-adding the categories in this order fixes their display order
		// on each rebuild.
		getPreferenceScreen().removeAll();
		if (FcmPrefs.isInstallerSupported()) {
			getPreferenceScreen().addPreference(maintenanceCategory);
		}

		actionsCategory.removeAll();
		if (isBoilerConnected()) {
			getPreferenceScreen().addPreference(cvCategory);
			cvCategory.removeAll();
			cvCategory.addPreference(cvStatusPreference);
			if (criticalError) {
				// With no installer support and no refill the status reads as a failure, as for
				// the BLE flag or an ignition problem; refill and the other faults read as
				// refill-needed or maintenance.
				if (!installerSupport && !refillNeeded) {
					cvStatusPreference
							.setSummary(R.string.homeStateFailure);
				} else {
					if (refillNeeded) {
						cvStatusPreference
								.setSummary(R.string.boiler_refill_needed_title);
					} else {
						cvStatusPreference
								.setSummary(R.string.homeStateMaintenance);
					}
				}
				// Must run after the summary is set, because it colours the current summary text.
				setStatusColor(installerSupport);
				String code = appState.getDisplayCode(); 
				errorCodePreference.setSummary(code);

				Intent intent = buildDiagnoseIntent();
				List<ResolveInfo> resolveInfos = getPackageManager()
						.queryIntentActivities(intent, 0);

				// The error code becomes clickable only when some app resolves the diagnose intent
				// and the boiler is recognised as isOtherBoiler.
				if (!resolveInfos.isEmpty() && appState.getBoilerRecognizer().isOtherBoiler()) {
						errorCodePreference.setEnabled(true);
						errorCodePreference.setSelectable(true);
						errorCodePreference
								.setOnPreferenceClickListener(preferenceClickListener);
				}
				cvCategory.addPreference(errorCodePreference);
			} else {
				int status = appState.getUiStatus().getBurnerInfo(); 
				// Burner info 2 shows heating and 3 shows hot-water operation; every other value,
				// including 0 and 1, shows standby.
				switch (status) {
				default:
					cvStatusPreference
							.setSummary(R.string.homeStateStandBy);
					break;
				case 2:
					cvStatusPreference
							.setSummary(R.string.homeStateCVState);
					break;
				case 3:
					cvStatusPreference
							.setSummary(R.string.homeStateHotWaterOperation);
					break;
				}
			}
			if (uiCvError != -1) {
				errorDescriptionPreference.setSummary(uiCvError);
				cvCategory.addPreference(errorDescriptionPreference);
			}
		}

		actionsCategory.setTitle(R.string.boilerEserviceActions);
		// only show eService options if installer is supported
		if (FcmPrefs.isInstallerSupported()) {
			getPreferenceScreen().addPreference(actionsCategory);
			actionsCategory.addPreference(eserviceMailPreference);
			if (applianceName.equals("")) {
				eserviceMailPreference.setEnabled(false);
			} else {
				eserviceMailPreference.setEnabled(true);
			}

			actionsCategory.addPreference(callPreference);
		} else if (criticalError) {
			getPreferenceScreen().addPreference(actionsCategory);
			actionsCategory.addPreference(eserviceMailPreference);
			eserviceMailPreference.setEnabled(false);
			eserviceMailPreference.setTitle("");
			eserviceMailPreference
					.setSummary(R.string.boilerNoInstallerDetailsInfo);

		}
		if (applianceName.equals("")) {
			sidEmailPreference.setEnabled(false);
		} else {
			sidEmailPreference.setEnabled(true);
		}

		// Clickable layouts are applied only when the category has rows.
		if (actionsCategory.getPreferenceCount() > 0) {
			UiHelper.setClickableLayouts(actionsCategory);
		}
	}

	/**
	 * Update color of status
	 * 
	 * @param installerSupport
	 *            true for orange, false for red
	 */
	private void setStatusColor(boolean installerSupport) {
		Spannable span = new SpannableString(cvStatusPreference.getSummary());
		int expressColor = getResources().getColor(
				installerSupport ? R.color.orange
						: R.color.preference_red);
		// The colour span covers the whole summary, from 0 to its length.
		span.setSpan(new ForegroundColorSpan(expressColor), 0, span.length(),
				0);
		cvStatusPreference.setSummary(span);
	}

	private void showDescriptionDialog() {
		MultiChoiceDialogBuilder build = new MultiChoiceDialogBuilder(
				BoilerError.this);
		build.setTitle(R.string.boilerErrorDescriptionEmptyMessage);
		build.setItems(R.array.boiler_descriptions,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The tapped index picks the matching entry of the same string array, and
						// sendErrorEmail then uses it for $ERROR_DESCRIPTION with the manual
						// template.
						errorDescription = getResources().getStringArray(
								R.array.boiler_descriptions)[arg1]; // get
						// string
						// value
						sendErrorEmail();
					}
				});
		build.setNegativeButton(android.R.string.cancel, null);
		build.show();
	}

	/**
	 * Call setActivityProgress code if there are ANY pending callbacks or we
	 * are loading
	 */
	private void updateKeepAwake() {
		// Switches only on a change. The first pending request or a running name fetch turns
		// progress on; it goes off once the map is empty and loading is false, and repeated calls
		// in the same state do nothing.
		if (pendingCallbacks.isEmpty() && !loading && progressShown) {
			NefitActivity.setActivityProgress(this, false);
			progressShown = false;

		} else if ((!pendingCallbacks.isEmpty() || loading) && !progressShown) {
			NefitActivity.setActivityProgress(this, true);
			progressShown = true;
		}
	}

}
