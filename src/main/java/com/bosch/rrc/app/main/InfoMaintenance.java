/*
 * Lets the user view and edit installer contact details held on the gateway. onResume shows
 * progress and requests the details; detailsListener copies the returned ContactInfo into four
 * text fields, enables them and ends progress, and onPause removes that listener again. Each edit
 * passes through changeListener, which checks phone and email entries, updates the ContactInfo and
 * sends the whole model back through RrcCommandSender. An edit relies on maintenanceInfo, which is
 * assigned only when a details response arrives.
 */
package com.bosch.rrc.app.main;

import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;

public class InfoMaintenance extends NefitPreferenceActivity {
    /**
     * Model shared by the response listener, which replaces it, and the change listener, which
     * changes it and sends it.
     */
    private ContactInfo maintenanceInfo = null;
    private EditTextPreference nameField, phoneField, emailField, companyField;
    private RrcCommandSender commandSender;
    private PreferenceManager preferenceManager = null;
    private Handler handler;

    /* UI preferences */
    private void setPreferenceValue(EditTextPreference pref, String value) {
        pref.setText(value);
        pref.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = getPreferenceManager();
        // Set before inflating, so the inflated edit fields keep their text in the infoMaintenance
        // preferences file.
        preferenceManager.setSharedPreferencesName("infoMaintenance");

        // inflate XML layout for this activity
        inflatePreferences(R.xml.info_maintenance);
        //create command sender instance
        commandSender = new RrcCommandSender(this);
        //get preferences references
        nameField = (EditTextPreference) preferenceManager.findPreference(
                "Maintenanceerror_name");
        // All four fields share changeListener, which tells them apart by their key.
        nameField.setOnPreferenceChangeListener(changeListener);

        companyField = (EditTextPreference) preferenceManager.findPreference(
                "Maintenanceerror_company");
        companyField.setOnPreferenceChangeListener(changeListener);

        phoneField = (EditTextPreference) preferenceManager.findPreference(
                "Maintenanceerror_phone");
        phoneField.setOnPreferenceChangeListener(changeListener);

        emailField = (EditTextPreference) preferenceManager.findPreference(
                "Maintenanceerror_email");
        emailField.setOnPreferenceChangeListener(changeListener);

        handler = new Handler();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.warning("InfoMaintenace", "onPause");
        // remove XMPP listener
        appState.removeResponseListener(detailsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Request a refresh of data as soon as their variables ready.
        // add XMPP listener
        NefitActivity.setActivityProgress(this, true);
        // Registers detailsListener with this request; because onPause removes it, a response that
        // arrives after pausing is not applied.
        appState.requestPutWith(R.string.xmpp_installer_details, detailsListener);
    }

    // XMPP response listener
    private RrcGatewayManager.ResponseListener detailsListener =
            new RrcGatewayManager.ResponseListener() {
                @Override
                public void onResponse(int id) {
                    if (id == R.string.xmpp_installer_details) {
                        // get installer details value from RRC and show it on
                        // the details fields
                        maintenanceInfo = appState.getInstallerDetails();
                        // Field-to-property mapping: name to name, company to email, phone to
                        // phone and email to address; changeListener writes back with the same
                        // mapping.
                        setPreferenceValue(nameField, maintenanceInfo.getName());
                        setPreferenceValue(companyField,
                                maintenanceInfo.getEmail());
                        setPreferenceValue(phoneField, maintenanceInfo.getPhone());
                        setPreferenceValue(emailField,
                                maintenanceInfo.getAddress());

                        updateAllSummaries();
                        NefitActivity.setActivityProgress(InfoMaintenance.this, false);
                    }
                }
            };


    private Preference.OnPreferenceChangeListener changeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // nulls will be treated as empty strings
                    String key = pref.getKey();
                    // A null new value becomes an empty string, and every branch below accepts an
                    // empty string, so clearing a field is always allowed.
                    String value = newValue != null ? newValue.toString() : "";

                    if (key.equals("Maintenanceerror_name")) {
                        maintenanceInfo.setName(value);
                        setPreferenceValue(nameField, maintenanceInfo.getName());
                    } else if (key.equals("Maintenanceerror_company")) {
                        // TODO why do we set the "email" field in the "company" dialog?
                        maintenanceInfo.setEmail(value);
                        setPreferenceValue(companyField,
                                maintenanceInfo.getEmail());
                    } else if (key.equals("Maintenanceerror_phone")) {
                        // An invalid phone number shows a toast and returns false, so the field
                        // keeps its old text and nothing is sent.
                        if (maintenanceInfo.isValidPhone(value) || (value.equals(""))) {
                            maintenanceInfo.setPhone(value);
                            setPreferenceValue(phoneField, maintenanceInfo.getPhone());
                        } else {
                            CustomToast.makeText(
                                    getApplicationContext(), R.string.phone_valid, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    } else if (key.equals("Maintenanceerror_email")) {
                        // The email field is checked with isValidInput and stored as the address,
                        // following the mapping used when the details are loaded.
                        if (maintenanceInfo.isValidInput(value) || (value.equals(""))) {
                            maintenanceInfo.setAddress(value);
                            setPreferenceValue(emailField, maintenanceInfo.getAddress());
                        } else {
                            CustomToast.makeText(getApplicationContext(),
                                    R.string.email_valid, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    } else {
                        // Only the four keys wired up in onCreate are expected; any other key
                        // throws.
                        throw new IllegalArgumentException("unsupported key: " + key);
                    }

                    // The whole model is sent on every accepted change, not just the field that
                    // changed.
                    commandSender.sendInstallerDetailsModel(maintenanceInfo);

                    // Summaries are refreshed after sending so the visible text matches the new
                    // values.
                    updateAllSummaries();

                    return true;
                }
            };
}
