package com.bosch.rrc.app.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;

/**
 * Last registration page before Congratulation: lists what the earlier pages stored in "myPrefs"
 * (device, personal, installer and maintenance details).
 */
public class Summary extends NefitPreferenceActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsDefaults.isWeatherEnabled()) {
            setTitle(getResources().getString(R.string.warrantyTitle));
        } else {
            setTitle(getResources().getString(R.string.installWizardTitle));
        }

        getPreferenceManager().setSharedPreferencesName("myPrefs");
        inflatePreferences(R.xml.summary);

        Button nextButton = new NefitButton(this);
        nextButton.setText(R.string.stringNext);
        nextButton.setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The registration is complete: later logins go straight to the main screen.
                new RrcCommandSender(Summary.this).sendLoginGetRequest();
                startActivity(new Intent(Summary.this, Congratulation.class));
            }
        });
        addFooterView(nextButton, null, false);

        updateAllSummaries();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to the login screen, without connecting again on its own.
            Intent intent = new Intent(this, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("autoconnect", false);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
