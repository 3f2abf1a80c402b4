/*
 * Registration page that collects the user's name, telephone and e-mail. The three fields are
 * edited as preferences stored in the "myPrefs" file, and a change listener on that file keeps
 * their summaries current. The footer Next button copies the three texts into a ConnectionInfo. If
 * it is complete, the button sends it and opens InstallerInfo; otherwise it shows a toast. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.bosch.rrc.app.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.schedule.ConnectionInfo;
import com.bosch.tt.bosch.control.R;

/**
 * Registration page for the user's own contact details (name, telephone, e-mail), kept in "myPrefs"
 * and sent to the thermostat as its personal details; leads to InstallerInfo.
 */
public class PersonalInformation extends NefitPreferenceActivity {
    /**
     * Looked up by key in onCreate after R.xml.personal_information is inflated, and read by
     * nextListener on every click.
     */
    private EditTextPreference namePref;
    private EditTextPreference phonePref;
    private EditTextPreference emailPref;

    /** Kept in a field: SharedPreferences holds its listeners only weakly. */
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> updateAllSummaries();

    /** All three fields must be given, with a valid telephone number and e-mail address. */
    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            ConnectionInfo personalDetails = new ConnectionInfo();
            personalDetails.setFirstField(namePref.getText());
            personalDetails.setPhone(phonePref.getText());
            // The e-mail text goes in through setCode; ConnectionInfo has no e-mail setter in use
            // here.
            personalDetails.setCode(emailPref.getText());

            if (personalDetails.isComplete()) {
                // startActivity follows at once; nothing here waits for a reply to the send.
                helper.sendPersonalDetails(personalDetails);
                startActivity(new Intent(PersonalInformation.this, InstallerInfo.class));
            } else {
                // The page stays open, so the user can correct the fields and tap Next again.
                CustomToast.makeText(getApplicationContext(), R.string.addContactInformationLabel, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsDefaults.isWeatherEnabled()) {
            setTitle(getResources().getString(R.string.warrantyTitle));
        } else {
            setTitle(getResources().getString(R.string.installWizardTitle));
        }

        // Must come before inflatePreferences, so the inflated preferences read and write
        // "myPrefs", and so the listener registered below watches that same file.
        getPreferenceManager().setSharedPreferencesName("myPrefs");
        inflatePreferences(R.xml.personal_information);
        // Any change to any key in "myPrefs" refreshes every summary, not just the edited field's.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);

        namePref = (EditTextPreference) findPreference("per_name");
        phonePref = (EditTextPreference) findPreference("per_telephone");
        emailPref = (EditTextPreference) findPreference("per_email");

        // The Next button sits below the preference list, not inside it.
        Button nextButton = new NefitButton(this);
        nextButton.setText(R.string.stringNext);
        nextButton.setOnClickListener(nextListener);
        nextButton.setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));
        addFooterView(nextButton, null, false);

        // Fills in the summaries once at start, because the listener only fires on later changes.
        updateAllSummaries();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate before the base class tears the activity down.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to the login screen, without connecting again on its own.
            Intent intent = new Intent(this, Login.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing Login in the task comes to the front and
            // the registration pages above it are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("autoconnect", false);
            startActivity(intent);
            return true;
        }
        // Every item other than home is left to the base class.
        return super.onOptionsItemSelected(item);
    }
}
