/*
 * Settings screen where the user turns a HED device on or off and edits its name and comfort
 * temperature. Turning the switch on goes through four steps in order: the location permission
 * check, a rationale dialog and request, the profile and name validation in validateNameAndEnable,
 * and then applyHedState. applyHedState starts the HedStateCallback → HedStateListener →
 * HedResultListener chain, which sets the final switch state. Turning the switch off goes straight
 * to applyHedState(false). onStart loads the active device into hedSettings and fills the
 * preferences from it, and onCreateOptionsMenu finds the toolbar switch and sets its first state.
 */
package com.bosch.rrc.app.activity.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitEditTextPreference;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.main.InfoMyEasyAccount;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog.SelectionListener;
import com.bosch.rrc.app.nefit.hed.HedDevice;
import com.bosch.rrc.app.nefit.hed.HedDeviceManager;
import com.bosch.rrc.app.nefit.hed.HedDeviceRegistry;
import com.bosch.rrc.app.nefit.hed.HedProfileManager;
import com.bosch.rrc.app.nefit.hed.ResultCallback;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

public class HomeEntranceDetectionActivity extends NefitPreferenceActivity
{
    /**
     * Fine location alone is requested before Android Q.
     */
    private static final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    
    /**
     * From Android Q on, background location is a separate permission, so it is requested together
     * with fine location.
     */
    private static final String[] locationPermissionsWithBackground = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    
    /**
     * Stays null until onCreateOptionsMenu finds the toolbar switch; setSwitchState skips all view
     * updates while it is null.
     */
    private SwitchCompat switchView = null;
    
    /**
     * In demo mode toggles are ignored, so nothing is registered and the switch simply keeps the
     * user's position. setSwitchState detaches this listener while it changes the switch from
     * code, so only user toggles reach it.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (!appState.isDemoMode())
            {
                if (isChecked)
                {
                    checkLocationPermission();
                }
                else
                {
                    applyHedState(false);
                }
            }
        }
    };
    
    /**
     * Set in onCreate from the device registry. It is package-visible because HedStateCallback
     * calls getActiveDevice on it.
     */
    HedDeviceManager hedController;
    private Preference temperaturePreference;
    private NefitEditTextPreference namePreference;
    /**
     * Null until the lookup in onStart succeeds. The name and temperature preferences stay
     * disabled until then, so their listeners never see it null.
     */
    private HedDevice hedSettings;
    
    /**
     * An empty result array counts as not granted; Android delivers one when the request is
     * interrupted. Example: {GRANTED, DENIED} stops at the second entry and returns false.
     */
    private boolean allPermissionsGranted(final int[] grantResults)
    {
        boolean isGranted = false;
        if (grantResults.length > 0)
        {
            isGranted = true;
            for (int singleResult : grantResults)
            {
                if (singleResult != PackageManager.PERMISSION_GRANTED)
                {
                    isGranted = false;
                    break;
                }
            }
        }
        return isGranted;
    }
    
    /**
     * Below Android M, permissions are granted at install time, so validation starts at once. From
     * M on, only the permissions not yet held are collected. Example: on Q with fine location
     * granted and background location not granted, only background location is requested.
     */
    private void checkLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final var permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? locationPermissionsWithBackground : locationPermissions;
            
            final var requiredPermissions = new ArrayList<String>();
            for (final var permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    requiredPermissions.add(permission);
                }
            }
            
            // The rationale dialog has only an OK button, because the cancel callback is null. OK
            // requests exactly the missing permissions.
            if (!requiredPermissions.isEmpty())
            {
                // We need to explain why we are asking the user for this permission.
                showConfirmDialog(R.string.settings_hed_hint_location_title, R.string.AUTO_AWAY_PRIVACY_HED, () -> requestLocationPermissions(requiredPermissions), null);
            }
            else
            {
                validateNameAndEnable();
            }
            
        }
        else
        {
            validateNameAndEnable();
        }
    }
    
    /**
     * If the current profile is not yet stored and the profile store is full, the user is told and
     * OK unchecks the switch. If it is not stored and there is room, it is added first. After
     * that, the name must be 1 to 14 characters before the device is enabled.
     */
    private void validateNameAndEnable()
    {
        var profileDefinition = ProfileManager.getInstance(this);
        if (!profileDefinition.contains(profileDefinition.getCurrentProfile()) && profileDefinition.isFull())
        {
            showConfirmDialog(R.string.settingsTableHed, R.string.settings_hed_popup_title, () -> uncheckSwitch(), null);
            return;
        }
        else if (!profileDefinition.contains(profileDefinition.getCurrentProfile()) && !profileDefinition.isFull())
        {
            profileDefinition.addProfile(profileDefinition.getCurrentProfile());
        }
        
        final String name = namePreference.getText();
        // Example: an empty name or a 15-character name shows the length error, and OK unchecks
        // the switch.
        if (name.isEmpty() || name.length() > 14)
        {
            showConfirmDialog(R.string.settingsTableHed, R.string.settings_hed_name_length_error, () -> uncheckSwitchForName(), null);
        }
        else
        {
            applyHedState(true);
        }
    }
    
    /**
     * Shows progress until the callback chain clears it. The requested state travels in
     * HedStateCallback: true registers the current profile and false unregisters it.
     */
    private void applyHedState(boolean isOn)
    {
        NefitActivity.setActivityProgress(this, true);
        var hedStateCallback = new HedStateCallback(this, isOn);
        var profile = ProfileManager.getInstance(this).getCurrentProfile();
        if (isOn)
        {
            HedProfileManager.getInstance().registerProfile(this, profile, hedStateCallback);
        }
        else
        {
            HedProfileManager.getInstance().unregisterProfile(this, profile, hedStateCallback);
        }
    }
    
    private void requestLocationPermissions(final List<String> requiredPermissions)
    {
        // 1234 is the request code that onRequestPermissionsResult matches.
        requestPermissions(requiredPermissions.toArray(new String[0]), 1234);
    }
    
    private void uncheckSwitch()
    {
        setSwitchState(true, false);
    }
    
    private void uncheckSwitchForName()
    {
        setSwitchState(true, false);
    }
    
    private void showNoUserProfilesDialog()
    {
        MultiChoiceDialogBuilder alert = new MultiChoiceDialogBuilder(this);
        alert.setTitle(R.string.settings_hed_popup_title);
        alert.setMessage(R.string.settings_hed_popup_text_noemptyuserprofiles);
        alert.setNeutralButton(android.R.string.ok, null);
        alert.show();
    }
    
    /**
     * The listener is removed around setChecked, so a change made from code does not restart the
     * permission or apply flow. The checked state is also stored in the UI status. Progress is
     * shown exactly when the switch is disabled, and this happens even when switchView is null:
     * setSwitchState(false, false) leaves the spinner running.
     */
    final void setSwitchState(boolean enabled, boolean checked)
    {
        if (switchView != null)
        {
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(checked);
            appState.getUiStatus().setHedEnabled(checked);
            switchView.setEnabled(enabled);
            switchView.setOnCheckedChangeListener(checkedChangeListener);
        }
        
        NefitActivity.setActivityProgress(this, !enabled);
    }
    
    /**
     * Does nothing once the activity is finishing, and otherwise posts to the UI thread, because
     * callers may be device callbacks.
     */
    private void showNoUserProfilesDialogSafely()
    {
        if (!isFinishing())
        {
            runOnUiThread(this::showNoUserProfilesDialog);
        }
    }
    
    /**
     * OK runs okCallback. A Cancel button is added only when cancelCallback is non-null, and every
     * caller here passes null.
     */
    private void showConfirmDialog(final int title, final int message, final Runnable okCallback, @Nullable final Runnable cancelCallback)
    {
        MultiChoiceDialogBuilder alert = new MultiChoiceDialogBuilder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, (dialog, option) -> okCallback.run());
        if (cancelCallback != null)
        {
            alert.setNegativeButton(android.R.string.cancel, (dialog, id) -> cancelCallback.run());
        }
        alert.show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart and onCreateOptionsMenu, which both call getActiveDevice on
        // it.
        hedController = HedDeviceRegistry.getInstance(this).getCurrentDevice();
        final var prefs = getPreferenceManager();
        // Preference values for this screen are kept in their own shared-preferences file.
        prefs.setSharedPreferencesName("settingsHomeEntranceDetection");
        inflatePreferences(R.xml.settings_homeentrancedetection);
        
        namePreference = (NefitEditTextPreference) prefs.findPreference("hedName");
        namePreference.setPositiveButtonText(R.string.stringSave);
        namePreference.setEnabled(false);
        namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            // The value is trimmed and must be 1 to 14 characters long. Example: "  Hall  "
            // becomes "Hall", is sent to the device and is shown. The listener always returns
            // false so the framework does not store the raw input; setText stores the trimmed
            // value instead.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                var hedName = ((String) newValue).trim();
                if (hedName.equals("") || hedName.length() > 14)
                {
                    CustomToast.makeText(HomeEntranceDetectionActivity.this, getString(R.string.settings_hed_name_length_error), Toast.LENGTH_LONG).show();
                }
                else
                {
                    hedSettings.setName(hedName);
                    namePreference.setSummary(hedName);
                    namePreference.setText(hedName);
                    namePreference.setSummary(hedName);
                }
                return false;
            }
        });
        
        final EditText nameEditText = namePreference.getEditText();
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // nameInputFilter keeps only ASCII letters, digits and whitespace, and LengthFilter then
        // caps the text at 14 characters. Example: pasting "Café!" leaves "Caf".
        nameEditText.setFilters(new InputFilter[] {
                nameInputFilter, new LengthFilter(14)
        });
        
        temperaturePreference = prefs.findPreference("hedTemp");
        temperaturePreference.setEnabled(false);
        temperaturePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference pref)
            {
                // The picker is bounded to 5 to 30 degrees, uses the app's step size and starts
                // from the device's current value.
                final TemperaturePickerDialog dialog = new TemperaturePickerDialog(HomeEntranceDetectionActivity.this, hedSettings.getTemperatureSensor(), minComfortTemperature, maxComfortTemperature, appState.getTemperatureStep());
                dialog.setTitle(R.string.hedComfortTemperature);
                dialog.setPositiveButton(R.string.stringSave, null);
                dialog.setNegativeButton(R.string.stringCancel, null);
                dialog.addListener(new SelectionListener()
                {
                    @Override
                    public void onTemperaturesSelected(final FixedTemperature newPresetTemperature, final FixedTemperature newComfortTemperature)
                    {
                        // Only the comfort value is applied; the preset temperature from the
                        // picker is ignored.
                        hedSettings.setTemperatureListener(newComfortTemperature);
                        temperaturePreference.setSummary(newComfortTemperature.formatWithUnit(appState.getTemperatureStep()));
                    }
                });
                dialog.show();
                return true;
            }
        });
    }
    
    /**
     * Field initializers run before onCreate, so this is set before onCreate uses it. It always
     * returns a string, never null, so the filtered text always replaces the input.
     */
    private InputFilter nameInputFilter = (source, start, end, dest, dstart, dend) -> source.toString().replaceAll("[^a-zA-Z0-9\\s]", "");
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        
        // The switch is the first child of the menu item's action view. If any link is missing,
        // switchView stays null.
        MenuItem menuItem = menu.findItem(R.id.action_switch);
        RelativeLayout layout = null;
        switchView = null;
        if (menuItem != null)
        {
            layout = (RelativeLayout) menuItem.getActionView();
        }
        
        if (layout != null)
        {
            switchView = (SwitchCompat) layout.getChildAt(0);
        }
        
        if (switchView != null)
        {
            // If the lookup fails, the switch is disabled and unchecked and progress stays on. If
            // it succeeds, the switch is enabled and shows whether the device is connected.
            hedController.getActiveDevice(new ResultCallback<HedDevice>()
            {
                @Override
                public void onFailure()
                {
                    setSwitchState(false, false);
                }
                
                @Override
                public void onSuccess(HedDevice result)
                {
                    setSwitchState(true, result.isConnected());
                }
            });
        }
        
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by requestLocationPermissions is handled. If every permission was
        // granted, validation continues; otherwise the switch is unchecked.
        if (requestCode == 1234)
        {
            if (allPermissionsGranted(grantResults))
            {
                validateNameAndEnable();
            }
            else
            {
                setSwitchState(true, false);
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        final var prefs = getPreferenceManager();
        
        // These two hint entries are disabled, so they are for reading only.
        Preference p = prefs.findPreference("hedHintGeneral");
        p.setEnabled(false);
        p.setLayoutResource(R.layout.preference_layout_clickable);
        p.setSummary(getString(R.string.settings_hed_hint_general_summary, getString(R.string.app_name)));
        
        p = prefs.findPreference("hedHintInternet");
        p.setEnabled(false);
        p.setLayoutResource(R.layout.preference_layout_clickable);
        
        p = prefs.findPreference("hedHintLocation");
        // The location and devices hints open the account info screen.
        p.setOnPreferenceClickListener(accountClickListener);
        p.setSummary(getString(R.string.settings_hed_hint_location_summary, getString(R.string.product_name)));
        
        p = prefs.findPreference("hedHintDevices");
        p.setOnPreferenceClickListener(accountClickListener);
        p.setSummary(getString(R.string.settings_hed_hint_devices_summary, getString(R.string.product_name)));
        
        // Progress stays on until a lookup callback calls setSwitchState, which clears it only
        // when it enables the switch.
        NefitActivity.setActivityProgress(this, true);
        
        hedController.getActiveDevice(new ResultCallback<HedDevice>()
        {
            @Override
            public void onFailure()
            {
                // Failure leaves hedSettings null, so the name and temperature entries stay
                // disabled.
                showNoUserProfilesDialogSafely();
                setSwitchState(false, false);
            }
            
            @Override
            public void onSuccess(final HedDevice result)
            {
                // Caches the device for the preference listeners before enabling them.
                hedSettings = result;
                namePreference.setText(result.getName());
                namePreference.setSummary(result.getName());
                namePreference.setEnabled(true);
                
                temperaturePreference.setSummary(result.getTemperatureSensor().formatWithUnit(appState.getTemperatureStep()));
                temperaturePreference.setEnabled(true);
                
                setSwitchState(true, result.isConnected());
            }
        });
    }
    
    /**
     * Finishes this screen after starting the account screen, so Back does not return here.
     */
    private Preference.OnPreferenceClickListener accountClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            Intent i = new Intent(HomeEntranceDetectionActivity.this, InfoMyEasyAccount.class);
            startActivity(i);
            finish();
            return true;
        }
    };
    
    public static final FixedTemperature minComfortTemperature = FixedTemperature.ofValue(5F);
    public static final FixedTemperature maxComfortTemperature = FixedTemperature.ofValue(30F);
}
