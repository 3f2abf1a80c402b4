/*
 * Lets the user edit a stored profile, identified by the serial number passed in the launching
 * intent. The display name and remembered password are editable; the serial number and access code
 * are shown formatted and disabled. The password switch shows or hides the password field, and
 * saving writes every field back through ProfileManager. Save, back and the home button all leave
 * the same way: they set appState connecting, start RRCProfilesActivity and finish this screen.
 */
package com.bosch.rrc.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.activity.NefitEditText;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.SpacedTextFormatter;
import com.bosch.tt.bosch.control.R;

public class EditRrcProfileActivity extends NefitActivity {
  private TextView passwordLabel;
  private EditText passwordEdit;
  private EditText nameEdit;
  private NefitEditText serialEdit;
  private NefitEditText accessEdit;
  private SwitchCompat passwordSwitch;
  private ProfileManager profileManager;
  private NefitButton saveButton;

  /**
   * Key for every ProfileManager lookup; read once from the intent in onCreate.
   */
  private String serialNumber;

  private CompoundButton.OnCheckedChangeListener checkedListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Passing an empty string means that turning the switch on shows an empty password field
          // rather than the stored one.
          updatePasswordVisibility("");
        }
      };

  private View.OnClickListener clickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean state = passwordSwitch.isChecked();
          String password = passwordEdit.getText().toString();

          // Remembering a password with an empty field is refused with an alert, and nothing is
          // saved or closed.
          if (state && password.equals("")) {

            MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(EditRrcProfileActivity.this);
            builder.setTitle(R.string.installIncorrectPasswordAlertTitle);
            builder.setMessage(R.string.installIncorrectPasswordAlertMessage);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
          }
          else
          {

            // Each setter looks the profile up again by the serial from the intent. The serial
            // number is written last, after every lookup that uses it.
            profileManager
                .findBySerialNumber(serialNumber)
                .setDisplayName(nameEdit.getText().toString());
            profileManager
                .findBySerialNumber(serialNumber)
                .setAccessCode(accessEdit.getText().toString());
            profileManager
                .findBySerialNumber(EditRrcProfileActivity.this.serialNumber)
                .setPassword(password);
            profileManager.findBySerialNumber(serialNumber).setRememberPassword(state);
            profileManager
                .findBySerialNumber(serialNumber)
                .setSerialNumber(serialEdit.getText().toString());
            appState.setConnecting(true);
            Intent intent = new Intent(EditRrcProfileActivity.this, RRCProfilesActivity.class);
            startActivity(intent);
            finish();
          }
        }
      };

  private void returnToProfiles() {
    appState.setConnecting(true);
    Intent intent = new Intent(EditRrcProfileActivity.this, RRCProfilesActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * When the switch is off the field is hidden and cleared, so saving then stores an empty
   * password.
   */
  private void updatePasswordVisibility(String password) {
    if (passwordSwitch.isChecked()) {
      passwordLabel.setVisibility(View.VISIBLE);
      passwordEdit.setVisibility(View.VISIBLE);
      passwordEdit.setText(password);
    } else {
      passwordLabel.setVisibility(View.GONE);
      passwordEdit.setVisibility(View.GONE);
      passwordEdit.setText("");
    }
  }

  /**
   * returnToProfiles already starts the profiles screen and finishes; the default back handling
   * then runs as well.
   */
  @Override
  public void onBackPressed() {
    returnToProfiles();
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug("", "EditRrcProfileActivity onCreate");
    profileManager = ProfileManager.getInstance(EditRrcProfileActivity.this);

    setContentView(R.layout.activity_edit_rrcprofile);

    serialEdit = (NefitEditText) findViewById(R.id.serialEdit);
    accessEdit = (NefitEditText) findViewById(R.id.accessEdit);
    passwordLabel = (TextView) findViewById(R.id.passwordText);
    passwordEdit = (EditText) findViewById(R.id.passwordEdit);
    nameEdit = (EditText) findViewById(R.id.nameEdit);
    passwordSwitch = (SwitchCompat) findViewById(R.id.passwordSwitch);
    saveButton = (NefitButton) findViewById(R.id.save_btn);
    saveButton.setOnClickListener(clickListener);

    Intent i = getIntent();
    serialNumber = i.getStringExtra("");

    // Serial and access code are formatted with groupEvery3 and groupEvery4 and then disabled, so
    // only the name and password can change here.
    serialEdit.setText(
        SpacedTextFormatter.groupEvery3(profileManager.findBySerialNumber(serialNumber).getSerialNumber()));
    accessEdit.setText(SpacedTextFormatter.groupEvery4(profileManager.findBySerialNumber(
        serialNumber).getAccessCode()));
    ProfileManager pm = ProfileManager.getInstance(EditRrcProfileActivity.this);
    nameEdit.setText(pm.findBySerialNumber(serialNumber).getDisplayName());
    serialEdit.setEnabled(false);
    accessEdit.setEnabled(false);

    // The switch is set before its listener is attached, so restoring the saved flag does not
    // clear the password. updatePasswordVisibility then fills in the stored password.
    passwordSwitch.setChecked(
        ProfileManager.getInstance(this).findBySerialNumber(serialNumber).isRememberPassword());
    passwordSwitch.setOnCheckedChangeListener(checkedListener);

    updatePasswordVisibility(profileManager.findBySerialNumber(serialNumber).getPassword());

    if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.editCredentialsTitle);
    setTitle(R.string.editCredentialsTitle);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.debug("", "EditRrcProfileActivity onDestroy");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button leaves the same way as back.
    switch (item.getItemId()){
      case android.R.id.home:
        returnToProfiles();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Logger.debug("", "EditRrcProfileActivity onPause");
  }
}
