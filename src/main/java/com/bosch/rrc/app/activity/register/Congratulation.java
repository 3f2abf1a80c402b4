package com.bosch.rrc.app.activity.register;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;

/**
 * The final activity that the user is directed to at conclusion of the registration process
 *
 */
public class Congratulation extends NefitActivity {
    
    /**
     * Brings Login back to the top of the stack, removing any activities above it, and tells it
     * not to reconnect on its own.
     */
    private void returnToLogin() {
        Intent intent = new Intent(this, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // Go to the top of activity stack
        intent.putExtra("autoconnect", false);              // Should not auto-connect
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back leads to Login rather than to the previous registration page.
        returnToLogin();
        // Finish so this page is not left behind under Login.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.congratulation);

        // Stores the current connection in the configuration's connection store. This runs on
        // every creation, so recreating the activity saves it again.
        ProfileManager profileManager = ProfileManager.getInstance(this);
        profileManager.setCurrentProfile(profileManager.getCurrentProfile());

        View btn = findViewById(R.id.cong_btn_enter_home);
        btn.setOnClickListener(new View.OnClickListener() {
            // FLAG_ACTIVITY_CLEAR_TASK is an API 11 constant that is inlined at build time, hence
            // the lint suppression.
            @SuppressLint("InlinedApi")
            @Override public void onClick(View v) {
                Intent intent = new Intent(Congratulation.this, SimulatorActivity.class);

                // Clear the entire activity stack since from now on,
                // the user has no reason to navigate back to the registration and login page
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TASK only takes effect together with NEW_TASK, which is added below.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Make the Home activity the "new task" activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Both labels take the app name as their format argument.
        if (SettingsDefaults.isWeatherEnabled()) {
                ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.warrantyCongratsLabel, getString(R.string.app_name)));
        } else {
            ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.installWizardCongratsLabel, getString(R.string.app_name)));
        }  
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Next page should not auto-connect
            returnToLogin();
            // Unlike back, this does not finish the page; it goes only if CLEAR_TOP removes it.
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
