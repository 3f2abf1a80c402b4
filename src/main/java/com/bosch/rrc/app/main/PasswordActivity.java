/*
 * Lets the user view the stored password and set a new one. Two footer fields are checked for
 * being equal and for having 4 to 10 characters, and the new value is then sent to the gateway
 * behind a modal progress dialog. On success, passwordChangeCallback writes the new password to
 * appState, to the "alt_Psw" shared preference and to the matching profiles. The show-password
 * toggle later reads that same "alt_Psw" key. progressDialog is shared between the click handler
 * and both callback paths, which clear it after dismissing.
 */
package com.bosch.rrc.app.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class PasswordActivity extends NefitPreferenceActivity {
	private Preference currentPasswordPref;
	private EditText firstPasswordEdit;
	private EditText secondPasswordEdit;
	private ProgressDialog progressDialog;
	private boolean showPassword = false;

	private View.OnClickListener setPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String password = firstPasswordEdit.getText().toString();
			// -1 is a sentinel that means no validation error.
			int errorMessageRes = -1;

			// A mismatch is reported before length. The allowed length is 4 to 10 inclusive, so
			// "abc" is rejected and "abcdefghij" is accepted.
			if (!password.equals(secondPasswordEdit.getText().toString())) {
				errorMessageRes = R.string.password_not_equal;
			} else if (password.length() < 4 || password.length() > 10) {
				errorMessageRes = R.string.installIncorrectPasswordAlertMessage;
			}

			if (errorMessageRes == -1) {
				helper.sendPassword(password, passwordChangeCallback);
				progressDialog = UiHelper.createProgressDialog(PasswordActivity.this);
				// The dialog cannot be cancelled, so it only goes away through onSuccess or
				// onFailure.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.password_loading));
				progressDialog.show();
			} else {
				MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(PasswordActivity.this);
				builder.setTitle(R.string.login_password_wrong_local_title);
				builder.setMessage(errorMessageRes);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		}
	};

	private RrcGatewayManager.ResultCallback passwordChangeCallback = new RrcGatewayManager.ResultCallback() {
		@Override
		public void onSuccess() {
			// Both callbacks touch views and the dialog, so their work is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					CustomToast.makeText(PasswordActivity.this, R.string.password_succes, Toast.LENGTH_LONG).show();
					
					// The password is read again from the field. That works only because the
					// fields are cleared further down in this same block.
					final String password = firstPasswordEdit.getText().toString();
					appState.setLoginPassword(password);
					
					// This is the same key that showPasswordClickListener reads, so a revealed
					// summary shows the new password.
					SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = sp.edit();
					e.putString("alt_Psw", password);
					e.commit();
					
					// Persist password change
					ProfileManager profileManager = ProfileManager.getInstance(PasswordActivity.this);
					Profile currentProfile = profileManager.getCurrentProfile();
					// Both the current profile and the profile found by serial number are updated,
					// in case the manager holds them as separate objects.
					currentProfile.setPassword(password);
					Profile foundProfile = profileManager.findBySerialNumber(currentProfile.getSerialNumber());
					if (foundProfile != null) {
						foundProfile.setPassword(password);
					}

					firstPasswordEdit.setText("");
					secondPasswordEdit.setText("");
					
					// The summary is refreshed only while revealed; otherwise it keeps the hidden
					// placeholder.
					if (showPassword) {
						currentPasswordPref.setSummary(password);
					}
				}
			});
		}

		@Override
		public void onFailure() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					CustomToast.makeText(PasswordActivity.this, R.string.password_failed, Toast.LENGTH_LONG).show();
				}

			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflatePreferences(R.xml.password);
		
		currentPasswordPref = findPreference("current_password");
		// The password starts hidden, and showPassword starts false to match.
		currentPasswordPref.setSummary(R.string.password_hidden);
		currentPasswordPref.setOnPreferenceClickListener(showPasswordClickListener);
		
		View footerView = getLayoutInflater().inflate(R.layout.change_password_layout, null);

		firstPasswordEdit = (EditText) footerView.findViewById(R.id.firstNewPassEdit);
		secondPasswordEdit = (EditText) footerView.findViewById(R.id.secondNewPassEdit);

		footerView.findViewById(R.id.setPasswordButton).setOnClickListener(setPasswordClickListener);

		// The password form is added as a list footer below the preferences.
		addFooterView(footerView, null, false);
	}

	private Preference.OnPreferenceClickListener showPasswordClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Each tap flips between the stored password and the hidden placeholder.
			showPassword = !showPassword;
			
			if (showPassword) {
				SharedPreferences sp = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
				// The value is null if no password change has been saved yet.
				String password = sp.getString("alt_Psw", null);
								
				currentPasswordPref.setSummary(password);
			} else {
				currentPasswordPref.setSummary(R.string.password_hidden);
			}
			
			return true;
		}
	};
}
