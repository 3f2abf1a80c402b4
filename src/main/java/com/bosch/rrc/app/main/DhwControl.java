/*
 * Shows two radio preferences that turn domestic hot water on or off and passes the choice to
 * helper. onCreate reads the current state and user mode from appState, picks the title, text
 * resources and icons, and adds a footer label showing the current state. The change listener
 * keeps the two radios exclusive itself, sends the mode, updates appState and the label, and
 * returns the choice to the caller in the result intent. Icons come as a clock set or a tap set,
 * with the selected one tinted in the category color.
 */
package com.bosch.rrc.app.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.TextView;

import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.NefitRadioButtonPreference;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class DhwControl extends NefitPreferenceActivity {

  private NefitRadioButtonPreference dhwOnPreference;
  private NefitRadioButtonPreference dhwOffPreference;
  private TextView stateLabel;
  /**
   * True when the user mode is 1; it selects the manual send call and the tap icons instead of
   * clock mode.
   */
  private boolean manualMode;
  /**
   * True when appState.isHotWaterSystemPlus() is false; it selects the plate titles and texts.
   */
  private boolean plateMode;
  private int onTextRes;
  private int offTextRes;
  private int enabledTextColor;
  private int categoryTextColor;
  private Intent resultIntent;

  /**
   * Layers the off artwork over the on icon, which is tinted per the flag. mutate keeps this
   * drawable's state from being shared with other drawables built from the same resource.
   */
  private Drawable buildClockOffIcon(boolean useHighlightColor) {
    Drawable iconBase =
        getBaseContext().getResources().getDrawable(R.drawable.dhw_tap_clock_off);
    Drawable[] drawables = {buildClockOnIcon(useHighlightColor), iconBase};
    LayerDrawable iconMerge = new LayerDrawable(drawables);
    return iconMerge.mutate();
  }

  /**
   * Highlight uses the category text color, otherwise the enabled text color; both must be loaded
   * in onCreate before any icon is built.
   */
  private Drawable buildClockOnIcon(boolean useHighlightColor) {
    if (useHighlightColor)
      return UiHelper.tintDrawable(getBaseContext(), categoryTextColor, R.drawable.dhw_tap_clock_on);
    else return UiHelper.tintDrawable(getBaseContext(), enabledTextColor, R.drawable.dhw_tap_clock_on);
  }

  private Drawable buildTapOffIcon(boolean useHighlightColor) {
    Drawable iconBase = getBaseContext().getResources().getDrawable(R.drawable.dhw_tap_off);
    Drawable[] drawables = {buildTapOnIcon(useHighlightColor), iconBase};
    LayerDrawable iconMerge = new LayerDrawable(drawables);

    return iconMerge.mutate();
  }

  private Drawable buildTapOnIcon(boolean useHighlightColor) {
    if (useHighlightColor)
      return UiHelper.tintDrawable(getBaseContext(), categoryTextColor, R.drawable.dhw_tap_on);
    else return UiHelper.tintDrawable(getBaseContext(), enabledTextColor, R.drawable.dhw_tap_on);
  }

  /**
   * Chooses on and off text resources for the four combinations of manual and plate mode. Manual
   * mode gets tap icons and clock mode gets clock icons, with the current enabled state
   * highlighted.
   */
  private void updateLabels() {
    if (manualMode && plateMode) {
      onTextRes = R.string.dhwOperationStateManualPlateOn;
      offTextRes = R.string.dhwOperationStateManualPlateOff;
      updateIcons(false, appState.getUiStatus().isDhwEnabled());
    } else if (manualMode) {
      onTextRes = R.string.dhwOperationStateManualOn;
      offTextRes = R.string.dhwOperationStateManualOff;
      updateIcons(false, appState.getUiStatus().isDhwEnabled());
    } else if (plateMode) {
      onTextRes = R.string.dhwOperationStateClockPlateOn;
      offTextRes = R.string.dhwOperationStateClocklPlateOff;
      updateIcons(true, appState.getUiStatus().isDhwEnabled());
    } else {
      onTextRes = R.string.dhwOperationStateClockOn;
      offTextRes = R.string.dhwOperationStateClockOff;
      updateIcons(true, appState.getUiStatus().isDhwEnabled());
    }
  }

  /**
   * Manual mode sends a manual switch; otherwise a clock mode switch is sent.
   */
  private void setDhwMode(boolean on) {
    if (manualMode) helper.sendDhwManualMode(on);
    else helper.sendDhwClockMode(on);
  }

  /**
   * Exactly one icon is highlighted: the on icon when useHighlightColor is true, the off icon
   * otherwise.
   */
  private void updateIcons(boolean clockMode, boolean useHighlightColor) {
    if (clockMode && useHighlightColor) {
      dhwOnPreference.setIcon(buildClockOnIcon(true));
      dhwOffPreference.setIcon(buildClockOffIcon(false));
    } else if (clockMode) {
      dhwOnPreference.setIcon(buildClockOnIcon(false));
      dhwOffPreference.setIcon(buildClockOffIcon(true));
    } else if (useHighlightColor) {
      dhwOnPreference.setIcon(buildTapOnIcon(true));
      dhwOffPreference.setIcon(buildTapOffIcon(false));
    } else {
      dhwOnPreference.setIcon(buildTapOnIcon(false));
      dhwOffPreference.setIcon(buildTapOffIcon(true));
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getPreferenceManager().setSharedPreferencesName("pref_dhw_con_radio");
    inflatePreferences(R.xml.dhw_control);

    dhwOnPreference = (NefitRadioButtonPreference) findPreference("dhw_on");
    dhwOffPreference = (NefitRadioButtonPreference) findPreference("dhw_off");
    dhwOnPreference.setCheckedAndUpdate(appState.getUiStatus().isDhwEnabled(), true);
    dhwOffPreference.setCheckedAndUpdate(!appState.getUiStatus().isDhwEnabled(), true);
    dhwOnPreference.setOnPreferenceChangeListener(preferenceChangeListener);
    dhwOffPreference.setOnPreferenceChangeListener(preferenceChangeListener);

    resultIntent = getIntent();
    manualMode = appState.getUiStatus().getUserMode() == 1;
    // plateMode is assigned inside the condition; the plain title is used when it is false.
    if (!(plateMode = !appState.isHotWaterSystemPlus())) {
      if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.homeTableDHWState);
      setTitle(R.string.homeTableDHWState);
    } else {
      if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.homeTableDHWStatePlate);
      setTitle(R.string.homeTableDHWStatePlate);
    }
    // Colors are read before updateLabels, which builds tinted icons from them. updateLabels runs
    // before the label text, which needs onTextRes or offTextRes.
    enabledTextColor = getBaseContext().getResources().getColor(R.color.preference_enabled_text);
    categoryTextColor =
        getBaseContext().getResources().getColor(R.color.preference_category_text);
    updateLabels();
    this.stateLabel = new TextView(getApplicationContext());
    stateLabel.setText(
        (appState.getUiStatus().isDhwEnabled()) ? onTextRes : offTextRes);
    stateLabel.setPadding(
        UiHelper.dpToPx(5),
        UiHelper.dpToPx(10),
        UiHelper.dpToPx(5),
        0);
    stateLabel.setTextColor(getResources().getColor(R.color.preference_enabled_text));
    addFooterView(stateLabel, null, false);
  }

  private Preference.OnPreferenceChangeListener preferenceChangeListener =
      new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // newValue is compared by identity with Boolean.TRUE. A deselect event matches neither
          // branch and only resets the result.
          if (preference == dhwOnPreference && newValue == Boolean.TRUE) {
            dhwOnPreference.setCheckedAndUpdate(true, false);
            dhwOffPreference.setCheckedAndUpdate(false, false);
            setDhwMode(true);
            // 1 reports on and 2 reports off to the caller under returnedDHW.
            resultIntent.putExtra("returnedDHW", 1);
            appState.getUiStatus().setDhwEnabled(true);
            stateLabel.setText(onTextRes);
            updateIcons(!manualMode, true);
          } else if (preference == dhwOffPreference && newValue == Boolean.TRUE) {
            dhwOffPreference.setCheckedAndUpdate(true, false);
            dhwOnPreference.setCheckedAndUpdate(false, false);
            setDhwMode(false);
            resultIntent.putExtra("returnedDHW", 2);
            appState.getUiStatus().setDhwEnabled(false);
            stateLabel.setText(offTextRes);
            updateIcons(!manualMode, false);
          }
          // Returning false keeps the preference framework from applying the change itself, since
          // both radios were already set by hand above.
          setResult(Activity.RESULT_OK, resultIntent);
          return false;
        }
      };
}
