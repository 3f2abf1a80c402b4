/*
 * Lists the saved gateway profiles as preferences, each with its display name and the serial
 * number grouped by three. Tapping a profile makes it current and opens Login. The menu offers
 * multi-select removal and single-select editing, and both are shown only while profiles exist.
 * onResume rebuilds the screen from ProfileManager. Afterwards, refreshProfileList restyles the
 * rows, wires the tap listener and invalidates the menu. Every path back leaves through
 * returnToLogin with autoconnect off.
 */
package com.bosch.rrc.app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.util.SpacedTextFormatter;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

public class RRCProfilesActivity extends NefitPreferenceActivity {
	private ProfileManager profileManager;
	private Profile selectedProfile;
	private List<Profile> profileList;

	/**
	 * Login is started before the activity finishes, so back always returns there.
	 */
	@Override
	public void onBackPressed() {
		returnToLogin();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		profileManager = ProfileManager.getInstance(this);
		inflatePreferences(R.xml.rrc_profiles);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.credentialBookmarksTitle);
		}
		
		setTitle(R.string.credentialBookmarksTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rrc_profiles, menu);
		// The edit and discard actions make no sense without profiles, so they are hidden then.
		// refreshProfileList recomputes this through supportInvalidateOptionsMenu.
		if (profileManager.isEmpty()) {
			menu.findItem(R.id.action_edit_rrcprofile).setVisible(false);
			menu.findItem(R.id.action_discard_rrcprofile).setVisible(false);
		} else {
			menu.findItem(R.id.action_edit_rrcprofile).setVisible(true);
			menu.findItem(R.id.action_discard_rrcprofile).setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Items other than home, discard and edit go to the superclass unhandled.
		if (id != android.R.id.home && id != R.id.action_discard_rrcprofile && id != R.id.action_edit_rrcprofile) {
			return super.onOptionsItemSelected(item);
		}

		if (id == android.R.id.home) {
			returnToLogin();
		} else if (id == R.id.action_discard_rrcprofile) {
			showRemoveProfilesDialog();
		} else if (id == R.id.action_edit_rrcprofile) {
			showEditProfileDialog();
		}
		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen is cleared and rebuilt on every resume, so edits made elsewhere show up.
		getPreferenceScreen().removeAll();

		if (!profileManager.isEmpty()) {
			List<Profile> profiles = profileManager.getProfiles();
			for (Profile profile : profiles) {
				Preference preference = new Preference(this);
				preference.setTitle(profile.getDisplayName());
				// For example, a serial of 123456789 would be shown with a space after every three
				// digits.
				preference.setSummary(SpacedTextFormatter.groupEvery3(profile.getSerialNumber()));
				getPreferenceScreen().addPreference(preference);
			}
			
			// Only a non-empty screen is restyled; the method also indexes the last preference.
			refreshProfileList();
		}
	}

	private void returnToLogin() {
		Intent intent = new Intent(this, Login.class);
		// Autoconnect is turned off so that Login does not reconnect straight away.
		intent.putExtra("autoconnect", false);
		startActivity(intent);
		finish();
	}

	private void removeProfilePreference(String removeSerialNo) {
		getPreferenceScreen().getPreferenceCount();
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			Preference pref = getPreferenceScreen().getPreference(i);
			// Summaries show the serial number grouped with spaces.
			if (pref.getSummary().toString().replace(" ", "").equals(removeSerialNo)) {
				getPreferenceScreen().removePreference(pref);
			}
		}
		// This restyles the new last row and refreshes the menu visibility.
		refreshProfileList();
	}
	
	private void showRemoveProfilesDialog() {
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
		builder.setTitle(R.string.rrcprofiles_remove_event);
		final List<Profile> profiles = profileManager.getProfiles();
		List<String> items = new ArrayList<String>();
		// checked runs parallel to profiles by index. Its values start false, matching the
		// all-false initial array given to the dialog.
		final List<Boolean> checked = new ArrayList<Boolean>();
		for (Profile profile : profiles) {
			items.add(profile.getDisplayName());
			checked.add(Boolean.FALSE);
		}
		String str[] = items.toArray(new String[items.size()]);
		builder.setMultiChoiceItems(str, new boolean[items.size()], new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked.set(which, isChecked);
			}
		});
		builder.setPositiveButton(R.string.rrcprofiles_dialog_remove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < profiles.size(); i++) {
						if (checked.get(i)) {
							profileManager.removeProfile(profiles.get(i).getSerialNumber());
							removeProfilePreference(profiles.get(i).getSerialNumber());
							// After each removal the current profile is replaced with an empty
							// one, so a removed profile cannot stay selected.
							profileManager.setCurrentProfile(new Profile("", ""));
						}
					}

					// Once nothing is left, the screen is pointless and Login is shown.
					if (profileManager.isEmpty()) {
						returnToLogin();
					}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void showEditProfileDialog() {
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
		builder.setTitle(R.string.rrcprofiles_edit_event);
		profileList = profileManager.getProfiles();
		List<String> items = new ArrayList<String>();
		for (Profile profile : profileList) {
			items.add(profile.getDisplayName());
		}
		// The default matches the preselected index 0, so pressing edit without a tap still edits
		// the first profile.
		selectedProfile = profileList.get(0);
		builder.setSingleChoiceItems(items.toArray(new String[items.size() - 1]), 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position of the
				// selected item
				selectedProfile = profileList.get(which);
			}
		});
		builder.setPositiveButton(R.string.rrcprofiles_dialog_edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The app state is marked as connecting before the edit screen opens.
				appState.setConnecting(true);

				Intent editProfileIntent = new Intent(RRCProfilesActivity.this, EditRrcProfileActivity.class);
				// The serial number is passed under an empty extra key.
				editProfileIntent.putExtra("", selectedProfile.getSerialNumber());
				startActivity(editProfileIntent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	private Preference.OnPreferenceClickListener profileClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Save profile.
			String serialNo = String.valueOf(preference.getSummary());
			Profile profile = profileManager.findBySerialNumber(serialNo);
			profileManager.setCurrentProfile(profile);

			// And log in.
			Intent intent = new Intent(RRCProfilesActivity.this, Login.class);
			// A profile with a remembered password connects automatically, and any other profile
			// stops at the login form.
			intent.putExtra("autoconnect", profile.isRememberPassword());
			startActivity(intent);
			finish();

			return true;
		}
	};

	/**
	 * Each row gets the clickable layout and the shared tap listener. If profiles exist, the last
	 * row then gets the bottom-edge layout. The menu is invalidated so onCreateOptionsMenu runs
	 * again.
	 */
	private void refreshProfileList() {
		if (getPreferenceScreen() != null) {
			final int count = getPreferenceScreen().getPreferenceCount();
			for (int i = 0; i < count; i++) {
				Preference pref = getPreferenceScreen().getPreference(i);
				getPreferenceScreen().getPreference(i).setLayoutResource(R.layout.preference_layout_clickable);
				pref.setOnPreferenceClickListener(profileClickListener);
			}
		}
		if (!profileManager.isEmpty()) {
			getPreferenceScreen().getPreference(getPreferenceScreen().getPreferenceCount() - 1).setLayoutResource(R.layout.preference_layout_clickable_bottom);
		}	
		
		supportInvalidateOptionsMenu();
	}
}
