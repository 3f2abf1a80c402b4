/*
 * Shows the privacy statement from R.xml.privacy under a title that depends on
 * SettingsDefaults.isWeatherEnabled(). Below the list it adds an agree button. Tapping it opens
 * DeviceInfo, and up/home returns to Login.
 */
package com.bosch.rrc.app.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;

/**
 * First registration page (warranty and install-wizard flows): shows the privacy statement; agreeing
 * leads to DeviceInfo.
 */
public class Privacy extends NefitPreferenceActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsDefaults.isWeatherEnabled()) {
            setTitle(getResources().getString(R.string.warrantyTitle));
        } else {
            setTitle(getResources().getString(R.string.installWizardTitle));
        }

        // This page only shows the statement, so it sets no preferences file name.
        inflatePreferences(R.xml.privacy);

        Button agreeButton = new NefitButton(this);
        agreeButton.setText(R.string.privacyAgree);
        agreeButton.setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Agreeing only moves on to the next page; nothing about the agreement is stored
                // here.
                startActivity(new Intent(Privacy.this, DeviceInfo.class));
            }
        });
        addFooterView(agreeButton, null, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to the login screen, without connecting again on its own.
            Intent intent = new Intent(this, Login.class);
            // Finishes the registration pages above an existing Login, so back does not return to
            // them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("autoconnect", false);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
