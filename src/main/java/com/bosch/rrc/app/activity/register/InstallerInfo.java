/*
 * Collects an installer's name, phone, e-mail and company as editable preferences stored in the
 * "myPrefs" file, and refreshes their summaries whenever any preference changes. Pressing Next
 * checks that a given name or company comes with a phone number or e-mail. If it does, the four
 * values are copied under the ser_ keys and MaintenanceInfo opens; if not, a toast asks for
 * contact details. The change listener is registered in onCreate and unregistered in onDestroy.
 */
package com.bosch.rrc.app.activity.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;

/**
 * Registration page used by the install wizard flow to acquire contact info for particular "installers".
 * If a name or company is entered, a telephone number or e-mail address is required as well.
 *
 */
public class InstallerInfo extends NefitPreferenceActivity {
    private EditTextPreference namePref;
    private EditTextPreference phonePref;
    private EditTextPreference emailPref;
    private EditTextPreference companyPref;
    
    /**
     * Fires for a change to any key in the file, not only the four installer fields, and refreshes
     * every summary.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateAllSummaries();
        }
    };
    
    /**
     * Copies the installer values in one commit under the ser_ keys, which are the keys
     * MaintenanceInfo uses to look up its preferences.
     */
    protected void saveInstallerInfo(String nameVal, String emailVal, String telephoneVal, String companyVal) {
 
        SharedPreferences.Editor prefEditor = getPreferenceManager().getSharedPreferences().edit();
        prefEditor.putString("ser_name", nameVal);
        prefEditor.putString("ser_email", emailVal);
        
        prefEditor.putString("ser_telephone", telephoneVal);

        prefEditor.putString("ser_bedrij", companyVal);
        prefEditor.commit();
        
    }
    
    
    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            String nameVal = namePref.getText();
            String telephoneVal = phonePref.getText();
            String emailVal = emailPref.getText();
            String companyVal = companyPref.getText();
            
            // Passes when both name and company are empty, or when a phone or e-mail is given.
            // Example: a name with no company, phone or e-mail fails and shows the toast, while
            // four empty fields pass.
            if ((nameVal.length() == 0 && companyVal.length() == 0) || telephoneVal.length() !=0 || emailVal.length() != 0) {

                saveInstallerInfo(nameVal, emailVal, telephoneVal, companyVal);
    
                Intent intent = new Intent(InstallerInfo.this, MaintenanceInfo.class);
                startActivity(intent);
            } else {
                CustomToast.makeText(getApplicationContext(), R.string.addContactInformationLabel, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    
    /* @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (SettingsDefaults.isWeatherEnabled()) {
            setTitle(getResources().getString(R.string.warrantyTitle));
        } else {
            setTitle(getResources().getString(R.string.installWizardTitle));
        }
        

        PreferenceManager manager = getPreferenceManager();
        // Must come before inflation so the preferences read and write the myPrefs file rather
        // than the default one.
        manager.setSharedPreferencesName("myPrefs");

        inflatePreferences(R.xml.installer_info);
        // Registered on the same file the preferences use and removed again in onDestroy.
        manager.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);

        namePref = (EditTextPreference)findPreference("inst_name");
        phonePref = (EditTextPreference)findPreference("inst_telephone");
        emailPref = (EditTextPreference)findPreference("_inst_email");
        companyPref = (EditTextPreference)findPreference("bedrij");

        Button nextButton = new NefitButton(this);
        nextButton.setText(R.string.stringNext);
        nextButton.setOnClickListener(nextListener);
        nextButton.setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));

        addFooterView(nextButton, null, false);

        // Fills in summaries for values already stored, since the listener fires only on later
        // changes.
        updateAllSummaries();
    }

    @Override public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // App icon in action bar clicked; go back to the login screen
                Intent intent = new Intent(this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // Go to the top of activity stack
                intent.putExtra("autoconnect", false);              // Should not auto-connect
                startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
