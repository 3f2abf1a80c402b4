/*
 * Lets the user switch heating between weather-dependent and room control and pick a heating type
 * (radiator, floor or convector). onCreate inflates the preferences and caches them.
 * onCreateOptionsMenu then wires the action-bar switch, shows a progress indicator and asks the
 * gateway for the stored heating type through controlTypeListener. That listener enables and
 * checks the matching radio preference, and only then attaches the change listener that sends a
 * new type plus its default parameters. updateWeatherUi reads the mode string from appState and
 * uses weatherSwitch, which exists only after onCreateOptionsMenu has run.
 */
package com.bosch.rrc.app.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.NefitRadioButtonPreference;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

/**
 * This activity is used for weather dependent heating settings.
 */
public class WeatherDependentActivity extends NefitPreferenceActivity {

    private static final String TAG = WeatherDependentActivity.class.getSimpleName();

    private Preference infoPreference;
    private PreferenceCategory firstHeaderCategory;
    private PreferenceCategory weatherParamsCategory;
    private NefitRadioButtonPreference radiatorPreference;
    private NefitRadioButtonPreference floorPreference;
    private NefitRadioButtonPreference convectorPreference;

    private SwitchCompat weatherSwitch;

    private RrcCommandSender controlSettings;

    private Preference weatherSetPreference;

    private TextView informationLabel;

    /**
     * Only weatherSetPreference opens the parameter screen; returning false for any other
     * preference leaves its click to the default handling.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == weatherSetPreference) {
                Intent intent = new Intent(WeatherDependentActivity.this, WeatherDependentParamsActivity.class);
                startActivity(intent);
                return true;
            }

            return false;
        }
    };

    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only a change to checked is acted on. Unchecking events are ignored because the
            // three radio preferences are kept mutually exclusive by hand below.
            if (newValue == Boolean.TRUE) {
                String heatingType = null;

                if (preference == radiatorPreference) {
                    floorPreference.setChecked(false);
                    convectorPreference.setChecked(false);

                    heatingType = getString(R.string.weather_rrc_radiator);
                } else if (preference == floorPreference) {
                    radiatorPreference.setChecked(false);
                    convectorPreference.setChecked(false);

                    heatingType = getString(R.string.weather_rrc_floor);
                } else if (preference == convectorPreference) {
                    radiatorPreference.setChecked(false);
                    floorPreference.setChecked(false);

                    heatingType = getString(R.string.weather_rrc_convector);
                }

                // heatingType stays null only when the preference is none of the three radio
                // preferences, so nothing is stored or sent.
                if (heatingType != null) {
                    Logger.info(TAG, "Selected heating type: " + heatingType);
                    appState.setWeatherDependentType(heatingType);
                    controlSettings.sendWeatherDependentType(heatingType);
                }

                // heating type index: 0 radiator, 1 floor heating, 2 convector
                if (preference == radiatorPreference) {
                    applyHeatingParams(0);
                } else if (preference == floorPreference) {
                    applyHeatingParams(1);
                } else if (preference == convectorPreference) {
                    applyHeatingParams(2);
                }
            }

            // Returning false tells the preference framework not to apply or persist the new value
            // itself. The other two choices have already been unchecked above.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before inflatePreferences so the inflated preferences store their values in the
        // "weather_prefs" file rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName("weather_prefs");
        inflatePreferences(R.xml.weather_dependent);

        // Keys come from string resources, and the casts assume the XML declares these exact
        // preference types.
        firstHeaderCategory = (PreferenceCategory) findPreference(getString(R.string.weatherDependent_pref_first_header));
        weatherParamsCategory = (PreferenceCategory) findPreference(getString(R.string.weatherDependent_pref_weather_params));
        infoPreference = findPreference(getString(R.string.weatherDependent_pref_info));
        radiatorPreference = (NefitRadioButtonPreference) findPreference(getString(R.string.weatherDependent_pref_weather_radiator));
        floorPreference = (NefitRadioButtonPreference) findPreference(getString(R.string.weatherDependent_pref_floor_heating));
        convectorPreference = (NefitRadioButtonPreference) findPreference(getString(R.string.weatherDependent_pref_convector));
        weatherSetPreference = findPreference(getString(R.string.weatherDependent_pref_weather_set_title));
        // Only the click listener is attached here. The radio change listeners are added in
        // controlTypeListener once the gateway has answered.
        weatherSetPreference.setOnPreferenceClickListener(preferenceClickListener);

        controlSettings = new RrcCommandSender(this);

        // Built in code and attached as a non-selectable list footer by updateWeatherUi, and only
        // while weather control is on.
        informationLabel = new TextView(getApplicationContext());
        informationLabel.setText(R.string.weatherDepInformationLabel);
        informationLabel.setPadding(UiHelper.dpToPx(5), UiHelper.dpToPx(20), UiHelper.dpToPx(5), 0);
        informationLabel.setTextColor(getResources().getColor(R.color.preference_enabled_text));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);

        RelativeLayout switchLayout = null;
        MenuItem switchItem = menu.findItem(R.id.action_switch);

        if (switchItem != null) {
            switchLayout = (RelativeLayout) switchItem.getActionView();
        }

        if (switchLayout != null) {
            // The switch is expected to be the first child of the menu item's action layout.
            // weatherSwitch stays null if the item or its layout is missing.
            weatherSwitch = (SwitchCompat) switchLayout.getChildAt(0);
            weatherSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWeatherControl(weatherSwitch.isChecked());
                }
            });
        }

        // An "informationPopup" extra turns weather control on straight away, possibly through the
        // confirmation dialog. The extra is removed so a later menu rebuild does not repeat it.
        if (getIntent().hasExtra("informationPopup")) {
            setWeatherControl(true);
            getIntent().removeExtra("informationPopup");
        }

        // The progress indicator stays visible until controlTypeListener receives the response for
        // the weather-dependent type endpoint.
        NefitActivity.setActivityProgress(this, true);
        appState.requestPutWith(R.string.xmpp_weather_dependent_type, controlTypeListener);

        // Called here rather than in onCreate because updateWeatherUi needs weatherSwitch, which
        // is only assigned above.
        updateWeatherUi();

        return true;
    }

    private RrcGatewayManager.ResponseListener controlTypeListener = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int GatewayEndpoint) {
            // Responses for other endpoints are ignored, so progress and listeners are handled
            // only for the heating-type request.
            if (GatewayEndpoint == R.string.xmpp_weather_dependent_type) {

                radiatorPreference.setEnabled(true);
                floorPreference.setEnabled(true);
                convectorPreference.setEnabled(true);
                weatherSetPreference.setEnabled(true);

                String heatingType = appState.getWeatherDependentType();

                // A stored type that matches none of the three strings leaves every radio
                // preference unchecked.
                if (heatingType.equals(getString(R.string.weather_rrc_radiator))) {
                    radiatorPreference.setChecked(true);
                } else if (heatingType.equals(getString(R.string.weather_rrc_floor))) {
                    floorPreference.setChecked(true);
                } else if (heatingType.equals(getString(R.string.weather_rrc_convector))) {
                    convectorPreference.setChecked(true);
                }

                // Listeners are attached only after the stored type is shown, so no selection can
                // be sent before the gateway value is known.
                radiatorPreference.setOnPreferenceChangeListener(preferenceChangeListener);
                floorPreference.setOnPreferenceChangeListener(preferenceChangeListener);
                convectorPreference.setOnPreferenceChangeListener(preferenceChangeListener);

                NefitActivity.setActivityProgress(WeatherDependentActivity.this, false);
            }
        }
    };

    /**
     * Turning weather control on either asks for confirmation or applies it at once. Turning it
     * off always switches to room control right away.
     */
    private void setWeatherControl(boolean weatherControlOn) {
        if (weatherControlOn) {
            final Runnable applyWeather = new Runnable() {
                @Override
                public void run() {
                    appState.setWeatherDependent(getString(R.string.control_weather));
                    controlSettings.sendWeatherDependent(getString(R.string.control_weather));

                    updateWeatherUi();
                }
            };

            // Cancelling the dialog calls this method with false, which stores and sends room
            // control and so reverts the switch.
            if (com.bosch.rrc.app.config.prefs.FcmPrefs.shouldShowWeatherInfo())
            {
                MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
                builder.setMessage(R.string.weather_info_msg);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setWeatherControl(false);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyWeather.run();
                    }
                });
                builder.show();
            }
            else
            {
                applyWeather.run();
            }
        } else {
            appState.setWeatherDependent(getString(R.string.control_room));
            controlSettings.sendWeatherDependent(getString(R.string.control_room));
        }

        // Runs before the dialog is answered, so the UI shows the still-stored mode. For example,
        // the user flips the switch on and the dialog appears: appState still holds room control,
        // so the switch is unchecked again until OK runs applyWeather.
        updateWeatherUi();
    }

    /**
     * Any mode string other than the control_weather resource, including the room value, counts as
     * room control.
     */
    private boolean isWeatherControl() {
        return appState.getWeatherDependent()
                .equals(getString(R.string.control_weather));
    }

    /**
     * type is the heating index, as in the change listener. Seven parameters are sent. Five
     * defaults depend on the index, while the summer default and the night parameter from
     * resources are the same for every type.
     */
    private void applyHeatingParams(int type) {
        controlSettings.sendWeatherParamEndpoint(SettingsDefaults.createSettingsB(type).getSettings());
        controlSettings.sendWeatherParamBasepoint(SettingsDefaults.createTemperatureSettings(type).getSettings());
        controlSettings.sendWeatherParamMax(SettingsDefaults.createSettingsC(type).getSettings());
        controlSettings.sendWeatherParamMin(SettingsDefaults.createSettingsD(type).getSettings());
        controlSettings.sendWeatherParamRoom(SettingsDefaults.createPumpSettings(type).getValue());
        controlSettings.sendWeatherParamSummer(SettingsDefaults.createDefaultSettings().getSettings());
        controlSettings.sendWeatherParamNight(SettingsDefaults.getWeatherNightParam(getResources()));
    }

    private void updateWeatherUi() {
        // Assumes onCreateOptionsMenu has already assigned weatherSwitch.
        weatherSwitch.setChecked(isWeatherControl());

        // Weather mode hides the info preference and shows both parameter categories. Room mode
        // does the reverse.
        if (appState.getWeatherDependent().equals(getString(R.string.control_weather))) {
            // remove info preference if present
            getPreferenceScreen().removePreference(infoPreference);

            // add base settings and weather parameters
            getPreferenceScreen().addPreference(firstHeaderCategory);
            getPreferenceScreen().addPreference(weatherParamsCategory);

            // Removing the footer before adding it keeps repeated calls from stacking several
            // copies of the label.
            removeFooterView(informationLabel);
            addFooterView(informationLabel, null, false);
        } else {
            getPreferenceScreen().addPreference(infoPreference);
            getPreferenceScreen().removePreference(firstHeaderCategory);
            getPreferenceScreen().removePreference(weatherParamsCategory);

            removeFooterView(informationLabel);
        }
    }
}
