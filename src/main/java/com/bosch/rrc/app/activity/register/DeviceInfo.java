/*
 * Shows the thermostat serial, boiler id and appliance serial of the connected system, and keeps
 * the Next button disabled until every awaited value has arrived. When the session is ready it
 * starts the boiler id fetch and the brand request and counts the outstanding answers in
 * pendingCount. Each answer stores its value in the "myPrefs" shared preferences, sets the
 * matching summary and calls onItemLoaded. The brand answer may add an appliance serial request,
 * so the count can grow while loading. Next opens PersonalInformation, and the home button returns
 * to Login without auto-connect.
 */
package com.bosch.rrc.app.activity.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.util.BoilerRecognizer;
import com.bosch.rrc.app.util.content.FailableCallback;
import com.bosch.tt.bosch.control.R;

/**
 * The registration activity displaying device info. This is used in both the install-wizard and warranty flows.
 *
 */
public class DeviceInfo extends NefitPreferenceActivity {
    /**
     * Answers awaited on each session start: the boiler id fetch and the brand response. The
     * thermostat serial request is not counted.
     */
    private static final Integer PENDING_COUNT = 2;
    private Preference serialNumberPref;
    private Preference boilerIdPref;
    private Preference applianceSerialPref;
    private NefitButton nextButton;
    /**
     * Outstanding answers: set in onSessionReady, lowered by onItemLoaded and raised when an
     * appliance serial request is added.
     */
    private int pendingCount;

    /**
     * Handles the appliance serial and brand responses through one editor, which is committed
     * after the branch and its onItemLoaded call.
     */
    private RrcGatewayManager.ResponseListener settingListener = new RrcGatewayManager.ResponseListener() {
        @Override
		public void onResponse(int id) {
            SharedPreferences.Editor prefEditor = getPreferenceManager().getSharedPreferences().edit();
			if (id == R.string.xmpp_appliance_serial) {
				prefEditor.putString("applianceSerial", appState.getCvSerial());
				applianceSerialPref.setSummary(appState.getCvSerial());

                onItemLoaded();
            } else if (id == R.string.xmpp_system_interface_brandbit) {

                BoilerRecognizer.BoilerType type = appState.getBoilerRecognizer().getBoilerType();
                // Only Buderus systems whose boiler is neither IRT nor OpenTherm ask for an
                // appliance serial. The count is raised before onItemLoaded lowers it, so the
                // serial stays awaited: starting from 2, the brand answer gives 3 then 2, the
                // boiler id gives 1 and the serial gives 0.
                if(appState.getBrandBit().equals("Buderus") && type != BoilerRecognizer.BoilerType.IRT_BOILER &&
                        type != BoilerRecognizer.BoilerType.OPENTHERM_BOILER) {
                    appState.requestPutWith(R.string.xmpp_appliance_serial, settingListener);
                    pendingCount++;
                } else {
                    // Other systems show dots and store an empty serial, and no further answer is
                    // awaited.
                    applianceSerialPref.setSummary(R.string.dots);
                    prefEditor.putString("applianceSerial", "");
                }

                onItemLoaded();
			}
            prefEditor.commit();
		}
	};

	/**
	 * Fetches the boiler id and shows it in its preference.
	 */
	private void loadBoilerId() {
		appState.getBoilerRecognizer().fetchName(this, appState.getFirmware(), new FailableCallback<String>() {
            @Override public void onReady() {
                showContentInvalid(DeviceInfo.this);
            }
            @Override public void onUnavailable() {}
            
            @Override
            public void onValue(String result) {
                SharedPreferences.Editor prefEditor = getPreferenceManager().getSharedPreferences().edit();
                prefEditor.putString("boilerId", result);
                prefEditor.commit();

                boilerIdPref.setSummary(result);
                onItemLoaded();
            }
        });
	}

    private void onItemLoaded() {
        pendingCount--;
        // Enable the next button once all pending requests have answered
        if (pendingCount == 0) {
            nextButton.setEnabled(true);
            // Hides the progress indicator that onSessionReady turned on.
            NefitActivity.setActivityProgress(this, false);
        }
    }

	@Override protected void onSessionReady() {
		super.onSessionReady();
        NefitActivity.setActivityProgress(this, true);
        // The count is set before the requests are sent, since each answer decrements it.
        pendingCount = PENDING_COUNT;

		loadBoilerId();
        appState.requestPut(R.string.xmpp_rrc_serial);
        appState.requestPutWith(R.string.xmpp_system_interface_brandbit, settingListener);
	}

    /* @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsDefaults.isWeatherEnabled()) {
            setTitle(getResources().getString(R.string.warrantyTitle));
        } else {
            setTitle(getResources().getString(R.string.installWizardTitle));
        }

        getPreferenceManager().setSharedPreferencesName("myPrefs");
        inflatePreferences(R.xml.deviceinfo);

        serialNumberPref = findPreference("serialNumber");
        boilerIdPref = findPreference("boilerId");
        applianceSerialPref = findPreference("applianceSerial");

        // Reads the serial stored under name_serial in the same myPrefs file and copies it under
        // serialNumber; if there is no entry, the summary and the stored value are empty.
        SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String serial = prefs.getString("name_serial", "");
        serialNumberPref.setSummary(serial);

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("serialNumber", serial);
        prefEditor.commit();

        nextButton = new NefitButton(this, null);
        nextButton.setText(R.string.stringNext);
        // Stays disabled until onItemLoaded sees the count reach zero.
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));
        nextButton.setOnClickListener(new View.OnClickListener() {
        	@Override public void onClick(View v) {
        		Intent intent = new Intent(DeviceInfo.this, PersonalInformation.class);
        		startActivity(intent);
        	}
        });

        addFooterView(nextButton, null, false);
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

    /* @see android.app.Activity#onPause() */
    @Override protected void onPause() {
    	super.onPause();
    	// Detaches settingListener from appState. onSessionReady attaches it again through
    	// requestPutWith.
    	appState.removeResponseListener(settingListener);
    }
}
