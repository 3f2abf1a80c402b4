/*
 * Lets the user pick one of two clock programs with radio-style preferences kept in the
 * "pref_select_prog" preference file. onResume checks the radio for appState's active program,
 * then attaches programChangeListener. When a radio is checked, that listener sends the choice to
 * the controller, records it in appState and re-syncs both radios.
 */
package com.bosch.rrc.app.main;

import android.os.Bundle;
import android.preference.Preference;

import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.NefitRadioButtonPreference;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;

public class SelectClockProgramActivity extends NefitPreferenceActivity {
	private RrcCommandSender rrcCommandSender;
	private NefitRadioButtonPreference program0Pref;
	private NefitRadioButtonPreference program1Pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPreferenceManager().setSharedPreferencesName("pref_select_prog");
		inflatePreferences(R.xml.selectclockprogram);

		rrcCommandSender = new RrcCommandSender(this);

		program0Pref = (NefitRadioButtonPreference) findPreference("clockprogram0");
		program1Pref = (NefitRadioButtonPreference) findPreference("clockprogram1");
	}

	private Preference.OnPreferenceChangeListener programChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Unchecking a radio falls to the final branch and is refused, so one of the two
			// programs always stays checked.
			boolean isChecked = (Boolean) newValue;
			
			int programIndex = 0;
			if (preference.equals(program0Pref) && isChecked) {
				programIndex = 0;
			} else if (preference.equals(program1Pref) && isChecked) {
				programIndex = 1;
			} else {
				return false;
			}
			
			// The command is sent first, and the local state is then updated without waiting for a
			// reply.
			rrcCommandSender.sendClockProgActive(programIndex);
			appState.setProgramActive(programIndex);

			// Both radios are set explicitly, so checking one unchecks the other.
			updateProgramSelection(programIndex);

			return true;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		// Show current active program.
		String logTag = "";
		// The log tag is an empty string.
		Logger.debug(logTag, "onresume");
		
		int programIndex = appState.getProgramActive();
		updateProgramSelection(programIndex);

		// The listeners are attached after the initial selection is shown.
		program0Pref.setOnPreferenceChangeListener(programChangeListener);
		program1Pref.setOnPreferenceChangeListener(programChangeListener);
	}

	private void updateProgramSelection(int programIndex) {
		program0Pref.setChecked(programIndex == 0);
		program1Pref.setChecked(programIndex == 1);
	}
}
