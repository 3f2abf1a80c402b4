/*
 * Presents the maintenance company's name, phone, e-mail and company fields, bound to the ser_
 * keys of myPrefs that InstallerInfo also writes. The summaries stay current through the
 * activity's own change callback. Next applies the same contact rule as InstallerInfo, then sends
 * the four values through RrcCommandSender and opens Summary; a failed check shows a toast
 * instead. The activity registers itself as the listener in onCreate and unregisters in onDestroy.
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
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;

/**
 * Registration page that acquires the contact info of the maintenance company.
 *
 */
public class MaintenanceInfo extends NefitPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference namePref;
    private EditTextPreference phonePref;
    private EditTextPreference emailPref;
    private EditTextPreference companyPref;

    /**
     * Created at the end of onCreate and used only by the Next handler, which cannot run until
     * onCreate has returned.
     */
    private RrcCommandSender infoSaver;

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            String nameVal = namePref.getText();
            String telephoneVal = phonePref.getText();
            String emailVal = emailPref.getText();
            String companyVal = companyPref.getText();
            
            // Same rule as InstallerInfo: a blank name and company pass, otherwise a phone or
            // e-mail is required.
            if ((nameVal.length() == 0 && companyVal.length() == 0) || telephoneVal.length() !=0 || emailVal.length() != 0) {
                // The arguments go in the order name, e-mail, telephone, company, which differs
                // from the order the fields are read.
                infoSaver.sendInstallerDetails(nameVal, emailVal, telephoneVal, companyVal);
    
                Intent intent = new Intent(MaintenanceInfo.this, Summary.class);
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
        // Set before inflation so the fields bind to the ser_ entries in myPrefs.
        manager.setSharedPreferencesName("myPrefs");

        inflatePreferences(R.xml.maintenance_info);
        // The activity itself is the listener. onDestroy unregisters it.
        manager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        namePref = (EditTextPreference)findPreference("ser_name");
        phonePref = (EditTextPreference)findPreference("ser_telephone");
        emailPref = (EditTextPreference)findPreference("ser_email");
        companyPref = (EditTextPreference)findPreference("ser_bedrij");

        Button nextButton = new NefitButton(this);
        nextButton.setText(R.string.stringNext);
        nextButton.setOnClickListener(nextListener);
        nextButton.setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));

        addFooterView(nextButton, null, false);

        infoSaver = new RrcCommandSender(this);
        // Initial summaries for values already stored, such as those InstallerInfo copied.
        updateAllSummaries();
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to any key refreshes all four summaries.
        updateAllSummaries();
    }

    /* @see android.app.Activity#onDestroy() */
    @Override public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
