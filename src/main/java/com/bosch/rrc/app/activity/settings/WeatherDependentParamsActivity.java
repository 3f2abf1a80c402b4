/*
 * Lets the user view and edit weather-dependent heating parameters: five temperature points, a
 * room-influence level and a night setting. When the session is ready it requests seven parameters
 * through appState. Each response enables the matching preference and shows the value now held in
 * appState as its summary. A click on a temperature preference opens a picker, fed with values
 * from SettingsDefaults that depend on the heating type index. A picked value is written into
 * appState, sent through commandSender and shown. Room influence uses an option picker instead,
 * and the night list sends its value when it changes.
 */
package com.bosch.rrc.app.activity.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.main.OptionPickerDialog;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

public class WeatherDependentParamsActivity extends NefitPreferenceActivity {

    /**
     * Looked up by key in onCreate and compared by identity in the click and change listeners to
     * tell which row fired.
     */
    private Preference endpointPref;
    private Preference startpointPref;
    private Preference maxFlowPref;
    private Preference minFlowPref;
    private Preference roomInfluencePref;
    private Preference switchOffPref;
    private ListPreference nightPref;

    /**
     * Created at the end of onCreate; the listeners use it to send each new value after the user
     * picks it.
     */
    private RrcCommandSender commandSender;

    /**
     * Shared by the six clickable preferences. Temperature rows fall through to the picker code
     * below, while room influence returns from inside its own branch.
     */
    private Preference.OnPreferenceClickListener pointClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SetpointTemperature point = null;
            // Replaced in every branch that sets point, so it is read only after one of those
            // branches has assigned it.
            WeatherCurveParams params = new WeatherCurveParams(1,2,3);
            appState.getWeatherDependentType();
            // Each temperature branch pairs the current appState value with a SettingsDefaults
            // factory keyed by heating type; the switch-off branch uses defaults that take no
            // heating type.
            if (preference == endpointPref) {
                point = appState.getWeatherEndpoint();
                params = SettingsDefaults.createSettingsB(getHeatingTypeIndex());
            } else if (preference == startpointPref) {
                point = appState.getWeatherBasepoint();
                params = SettingsDefaults.createTemperatureSettings(getHeatingTypeIndex());
            } else if (preference == maxFlowPref) {
                point = appState.getWeatherMax();
                params = SettingsDefaults.createSettingsC(getHeatingTypeIndex());
            } else if (preference == minFlowPref) {
                point = appState.getWeatherMin();
                params = SettingsDefaults.createSettingsD(getHeatingTypeIndex());
            } else if (preference == roomInfluencePref) {
               String title = getResources().getString(R.string.weather_param_popup_title_room);
               // The pump-settings range supplies the lowest and highest room-influence level for
               // the current heating type.
               StepRange roomRange = SettingsDefaults.createPumpSettings(getHeatingTypeIndex());
               String[] items = getResources().getStringArray(R.array.weather_param_roominfluence_array);
               // With min 0 and max 3, the picker gets four labels, items[0] to items[3]; if items
               // is shorter, the copy loop stops early and leaves the remaining slots null.
               int count = roomRange.getMax();
               int from = roomRange.getMin();
               // Holds max - min + 1 labels so that picker positions 0..max-min exist.
               String[] valuesItems = new String[count - from + 1];
               // Copy the labels starting at the lowest index of the range
               for(int c = from, v = 0; v < valuesItems.length && c < items.length; ++c, ++v) {
                   valuesItems[v] = items[c];
               }
               int value = (int) appState.getWeatherRoomInfluence();
               // The modulo wraps the stored level into the picker's position count: with min 0
               // and max 3 there are four positions, so 5 becomes 5 % 4 = 1, while 0 to 3 stay
               // unchanged.
               value %= (count + 1) - from;
               OptionPickerDialog dialog = new OptionPickerDialog(WeatherDependentParamsActivity.this,
                       title, valuesItems, roomInfluenceListener);
               dialog.setValue(value);
               dialog.show();
               // Returns here so the temperature picker code below is never reached for this
               // preference.
               return true;
            } else if (preference == switchOffPref) {
                point = appState.getWeatherSummer();
                params = SettingsDefaults.createDefaultSettings();
            }
            // point stays null when no temperature branch matched; false is then returned, so the
            // click is reported as not handled.
            if (point != null) {
                // The picker starts at the current setpoint and receives the first two values of
                // params together with the unit-dependent step.
                TemperaturePickerDialog dialog = new TemperaturePickerDialog(WeatherDependentParamsActivity.this, point,
                            params.getFirstCurve(), params.getSecondCurve(), getTempStep());
                dialog.setTitle(R.string.weather_param_popup_title);
                dialog.setPositiveButton(R.string.stringSave, null);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.addListener(new TemperaturePickerDialog.SelectionListener() {

                    // The key is read once, when the listener is built, and later matched against
                    // the same key strings used in onCreate.
                    final String preferenceKey = preference.getKey();

                    @Override
                    public void onTemperaturesSelected(FixedTemperature oldTemperature, FixedTemperature newTemperature) {
                        // Each branch does the same steps. It rounds to a tenth, writes into the
                        // appState object, sends that same object, and sets the summary from the
                        // picked temperature rather than from appState.
                        if(preferenceKey.equals(getString(R.string.weatherSetEndpointCurve))) {
                            appState.getWeatherEndpoint().setValueFromDisplay(newTemperature.roundToTenth());
                            commandSender.sendWeatherParamEndpoint(appState.getWeatherEndpoint());
                            updateEndpointSummary(newTemperature);
                        } else if(preferenceKey.equals(getString(R.string.weatherSetStartpointCurve))) {
                            appState.getWeatherBasepoint().setValueFromDisplay(newTemperature.roundToTenth());
                            commandSender.sendWeatherParamBasepoint(appState.getWeatherBasepoint());
                            updateStartpointSummary(newTemperature);
                        } else if (preferenceKey.equals(getString(R.string.weatherSetFlowTempMax))) {
                            appState.getWeatherMax().setValueFromDisplay(newTemperature.roundToTenth());
                            commandSender.sendWeatherParamMax(appState.getWeatherMax());
                            updateMaxFlowSummary(newTemperature);
                        } else if (preferenceKey.equals(getString(R.string.weatherSetFlowTempMin))) {
                            appState.getWeatherMin().setValueFromDisplay(newTemperature.roundToTenth());
                            commandSender.sendWeatherParamMin(appState.getWeatherMin());
                            updateMinFlowSummary(newTemperature);
                        } else if (preferenceKey.equals(getString(R.string.weatherSetSwitchOffTemp))) {
                            appState.getWeatherSummer().setValueFromDisplay(newTemperature.roundToTenth());
                            commandSender.sendWeatherParamSummer(appState.getWeatherSummer());
                            updateSwitchOffSummary(newTemperature);
                        }
                    }
                });
                dialog.show();
                return true;
            }
            return false;
        }
    };

    /**
     * Converts the picker position back to a level, then sends it, stores it in appState and
     * refreshes the summary. For example, with min 1, position 2 gives level 3.0.
     */
    private OptionPickerDialog.OnOptionSelectedListener roomInfluenceListener = new OptionPickerDialog.OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(int which) {
            // which is the picker position, offset by the range minimum. It is stored as a float
            // and also used as the label index for the summary.
            final Float newValue = (float)(which + SettingsDefaults.createPumpSettings(getHeatingTypeIndex()).getMin());
            commandSender.sendWeatherParamRoom(newValue);
            appState.setWeatherRoomInfluence(newValue);
            updateRoomInfluenceSummary(newValue);
        }
    };

    /**
     * Both paths that handle nightPref return true, so the ListPreference keeps the chosen value.
     * When it equals the stored night value, nothing is sent.
     */
    private Preference.OnPreferenceChangeListener nightChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            if (preference == nightPref) {
                if(appState.getWeatherNight().equals(o)) {
                    return true;
                }
                // The value is stored in appState after sending, so the equality check above
                // compares against the last value sent.
                String newValue = (String) o;
                updateNightSummary(newValue);
                commandSender.sendWeatherParamNight(newValue);
                appState.setWeatherNight(newValue);
                return true;
            }
            return false;
        }
    };

    /**
     * Registered for every parameter path in onSessionReady. Each case enables its preference and
     * refreshes its summary from the value now in appState.
     */
    private RrcGatewayManager.ResponseListener paramChangeListener = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int xpath) {
            switch (xpath) {
            case R.string.xmpp_weather_param_endpoint:
                endpointPref.setEnabled(true);
                updateEndpointSummary(appState.getWeatherEndpoint());
                break;
            case R.string.xmpp_weather_param_basepoint:
                startpointPref.setEnabled(true);
                updateStartpointSummary(appState.getWeatherBasepoint());
                break;
            case R.string.xmpp_weather_param_max:
                maxFlowPref.setEnabled(true);
                updateMaxFlowSummary(appState.getWeatherMax());
                break;
            case R.string.xmpp_weather_param_min:
                minFlowPref.setEnabled(true);
                updateMinFlowSummary(appState.getWeatherMin());
                break;
            case R.string.xmpp_weather_param_room:
                roomInfluencePref.setEnabled(true);
                updateRoomInfluenceSummary(appState.getWeatherRoomInfluence());
                break;
            case R.string.xmpp_weather_param_summer:
                switchOffPref.setEnabled(true);
                updateSwitchOffSummary(appState.getWeatherSummer());
                break;
            // Only the night response clears the progress indicator that onSessionReady turns on.
            // It also sets the ListPreference value so its selection matches appState.
            case R.string.xmpp_weather_param_night:
                nightPref.setEnabled(true);
                nightPref.setValue(appState.getWeatherNight());
                updateNightSummary(appState.getWeatherNight());
                NefitActivity.setActivityProgress(WeatherDependentParamsActivity.this, false);
                break;
            }
        }
    };

    /**
     * Compares the heating type string from appState with resource strings: radiator gives 0,
     * floor 1 and convector 2. Any other value gives -1, which callers pass on to SettingsDefaults
     * unchanged.
     */
    private int getHeatingTypeIndex() {
        String heatingType = appState.getWeatherDependentType();
        if (heatingType.equals(getString(R.string.weather_rrc_radiator))) {
            return 0;
        } else if(heatingType.equals(getString(R.string.weather_rrc_floor))) {
            return 1;
        } else if(heatingType.equals(getString(R.string.weather_rrc_convector))) {
            return 2;
        }
        return -1;
    }

    // Step of the temperature picker: 1 for Celsius, 5 otherwise
    private float getTempStep() {
        return DefaultValues.getDefaultTemperature().getUnit().equals(Temperature.Unit.CELSIUS) ? 1 : 5;
    }

    /**
     * Temperature summaries use the same step as the picker, so the shown precision follows the
     * current unit.
     */
    private void updateStartpointSummary(final TemperatureValue point) {
        startpointPref.setSummary(point.formatWithUnit(getTempStep()));
    }

    private void updateEndpointSummary(final TemperatureValue point) {
        endpointPref.setSummary(point.formatWithUnit(getTempStep()));
    }

    private void updateMaxFlowSummary(final TemperatureValue point) {
        maxFlowPref.setSummary(point.formatWithUnit(getTempStep()));
    }

    private void updateMinFlowSummary(final TemperatureValue point) {
        minFlowPref.setSummary(point.formatWithUnit(getTempStep()));
    }

    /**
     * value must be one of the list's entry values; findIndexOfValue returns -1 otherwise, and -1
     * is not a valid index into the entries.
     */
    private void updateNightSummary(final String value) {
        nightPref.setSummary(nightPref.getEntries()[nightPref.findIndexOfValue(value)]);
    }

    /**
     * The level is truncated to int and used directly as an index into the same label array the
     * picker copies from. It must therefore lie between 0 and the array length minus one.
     */
    private void updateRoomInfluenceSummary(final float value) {
        final String[] summaries = getResources().getStringArray(R.array.weather_param_roominfluence_array);
        roomInfluencePref.setSummary(summaries[(int)value]);
    }

    private void updateSwitchOffSummary(final TemperatureValue point) {
        switchOffPref.setSummary(point.formatWithUnit(getTempStep()));
    }

    /**
     * Turns progress on and registers paramChangeListener for each of the seven parameter paths
     * handled in its switch.
     */
    @Override
    protected void onSessionReady() {
        super.onSessionReady();
        NefitActivity.setActivityProgress(this, true);
        appState.requestPutWith(R.string.xmpp_weather_param_endpoint, paramChangeListener);
        appState.requestPutWith(R.string.xmpp_weather_param_basepoint, paramChangeListener);
        appState.requestPutWith(R.string.xmpp_weather_param_max, paramChangeListener);
        appState.requestPutWith(R.string.xmpp_weather_param_min, paramChangeListener);
        appState.requestPutWith(R.string.xmpp_weather_param_room, paramChangeListener);
        appState.requestPutWith(R.string.xmpp_weather_param_summer, paramChangeListener);
        appState.requestPutWith(R.string.xmpp_weather_param_night, paramChangeListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before inflating, so the inflated preferences read and write the weather_prefs
        // shared preferences file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("weather_prefs");
        inflatePreferences(R.xml.weather_dependent_params);

        // These keys are the same strings the picker's SelectionListener compares against, so a
        // key change must match in both places.
        endpointPref = findPreference(getString(R.string.weatherSetEndpointCurve));
        startpointPref = findPreference(getString(R.string.weatherSetStartpointCurve));
        maxFlowPref = findPreference(getString(R.string.weatherSetFlowTempMax));
        minFlowPref = findPreference(getString(R.string.weatherSetFlowTempMin));
        roomInfluencePref = findPreference(getString(R.string.weatherSetRoomInfluence));
        switchOffPref = findPreference(getString(R.string.weatherSetSwitchOffTemp));
        nightPref = (ListPreference)findPreference(getString(R.string.weatherSetNightSwitch));

        endpointPref.setOnPreferenceClickListener(pointClickListener);
        startpointPref.setOnPreferenceClickListener(pointClickListener);
        maxFlowPref.setOnPreferenceClickListener(pointClickListener);
        minFlowPref.setOnPreferenceClickListener(pointClickListener);
        roomInfluencePref.setOnPreferenceClickListener(pointClickListener);
        switchOffPref.setOnPreferenceClickListener(pointClickListener);
        // The night list selects its own value, so it gets a change listener instead of the shared
        // click listener.
        nightPref.setOnPreferenceChangeListener(nightChangeListener);
        commandSender = new RrcCommandSender(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather_param, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The info item opens an information dialog and is reported as handled; every other item is
     * left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        case R.id.action_info:
            MultiChoiceDialogBuilder infoDialogBuilder = new MultiChoiceDialogBuilder(this);
            infoDialogBuilder.setTitle(R.string.weather_param_extra_info_title);
            infoDialogBuilder.setMessage(R.string.weatherSetInformationLabel);
            infoDialogBuilder.setPositiveButton(android.R.string.ok, null);
            infoDialogBuilder.show();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
