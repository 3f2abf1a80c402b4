/*
 * Shows the self-learning settings screen, built from an XML preference resource, and shows its
 * settings category only while self-learning is on. The first on/off state comes from the
 * launching intent's "value" extra. After that, the action-bar switch changes it, sends the new
 * operation mode through the inherited helper and copies it into the shared app state. The reset
 * and copy rows each open a confirmation dialog, and only its positive button sends a command
 * through the sender created in onCreate. onCreate must run before the menu is built, because the
 * switch listener adds and removes the category that onCreate caches.
 */
package com.bosch.rrc.app.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.tt.bosch.control.R;

/**
 * This activity is responsible for showing the Self Learning function in the
 * settings menu.
 */
public class SelfLearningActivity extends NefitPreferenceActivity {

	/**
	 * Held as a field so the same category object can be added back to the screen after it has
	 * been removed.
	 */
	private PreferenceCategory selfLearningCategory;
	private Preference infoPreference;
	private Preference resetPreference;
	private Preference copyPreference;

	/**
	 * onCreate overwrites this from the intent extra, falling back to false when the extra is
	 * absent. The menu switch takes its first checked state from it.
	 */
	private boolean selfLearningEnabled = false;

	private RrcCommandSender settingsController;
	
	private PreferenceScreen preferenceScreen;

	/**
	 * Shared by both action rows. Comparing identity against the cached fields picks the dialog;
	 * true marks the click as handled, and false lets any other preference fall through.
	 */
	Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference == resetPreference) {
				showResetDialog();
				return true;
			} else if (preference == copyPreference) {
				showCopyDialog();
				return true;
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getString(R.string.selfLearningTitle));
		inflatePreferences(R.xml.selflearning);

		preferenceScreen = getPreferenceScreen();
		// These keys must match the selflearning XML. A key that is not found gives null, and the
		// listener registration below would then throw.
		selfLearningCategory = (PreferenceCategory) findPreference("Settings");
		infoPreference = findPreference("info");
		resetPreference = findPreference("reset_selflearningprogram");
		copyPreference = findPreference("copy_clockprogram");

		resetPreference.setOnPreferenceClickListener(preferenceClickListener);
		copyPreference.setOnPreferenceClickListener(preferenceClickListener);

		// The product name is passed twice, filling both format arguments of the info text.
		infoPreference.setTitle(getString(R.string.selfLearningInfoText, getString(R.string.product_name), getString(R.string.product_name)));
		// The "value" extra decides whether the category stays visible; without it, self-learning
		// is treated as off.
		selfLearningEnabled = getIntent().getBooleanExtra("value", false);
		settingsController = new RrcCommandSender(this);

		// Runs after every field is assigned, so a disabled mode hides the category before the
		// screen is first drawn.
		removeCategoryIfDisabled();
		
	}

	/**
	 * Method will remove the category if Self Learning mode isn't active.
	 */
	private void removeCategoryIfDisabled() {
		if (!selfLearningEnabled) {
			preferenceScreen.removePreference(selfLearningCategory);
		}
	}


	private void showCopyDialog() {
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
		builder.setTitle(R.string.selfLearningCopyAlertTitle);
		builder.setMessage(R.string.selfLearningCopyAlertMessage);
		builder.setPositiveButton(R.string.selfLearningCopyAlertConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button sends the copy command, with -1.0F as its argument.
				// Cancel has no listener and sends nothing.
				settingsController.sendSelfLearningCopy(-1.0F);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void showResetDialog() {
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
		builder.setTitle(R.string.selfLearningResetAlertTitle);
		builder.setMessage(getString(R.string.selfLearningResetAlertMessage, getString(R.string.product_name)));
		builder.setPositiveButton(R.string.selfLearningResetAlertConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only confirmation sends the "reset" command; cancelling leaves the program
				// untouched.
				settingsController.sendSelfLearningReset("reset");
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.switch_menu, menu);
		MenuItem switchItem = menu.findItem(R.id.action_switch);
		RelativeLayout actionView = null;
		SwitchCompat holidayModeSwitch = null;
		// Each cast step is guarded, so a missing menu item, action view or child leaves the
		// switch unset while the menu still shows.
		if (switchItem != null) {
			actionView = (RelativeLayout) switchItem.getActionView();
		}
		if (actionView != null) {
			holidayModeSwitch = (SwitchCompat) actionView.getChildAt(0);
		}
		if (holidayModeSwitch != null) {
			// The checked state is set before the listener is attached, so restoring the initial
			// state sends no command.
			holidayModeSwitch.setChecked(selfLearningEnabled);
			holidayModeSwitch.setOnCheckedChangeListener(checkedChangeListener);
		}
		return true;
	}

	/**
	 * Turning on sends the "Basic" self-learning mode and shows the category; turning off only
	 * hides it. In both cases the chosen operation-mode string is sent, then stored in the app
	 * state and its UI status, so other screens read the new mode.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			String operationMode;
			if (isChecked) {
				operationMode = getString(R.string.hc1_operationMode_selflearning);
				helper.sendSelfLearningMode("Basic");
				preferenceScreen.addPreference(selfLearningCategory);

			} else {
				operationMode = getString(R.string.hc1_operationMode_auto);
				preferenceScreen.removePreference(selfLearningCategory);
			}
			helper.sendOperationMode(operationMode);
			appState.setOperationMode(operationMode);
			appState.getUiStatus().setControlMode(operationMode);
			
		}
	};
}
