/*
 * Supplies fixed default values for settings screens: WeatherCurveParams and StepRange triples
 * chosen by a mode or type argument, a factor, one string read from resources, and constant
 * feature flags. Nothing is stored, and each factory call builds a new object, so a returned
 * object is never shared between calls. Every mode-based factory follows one pattern: 0 and 1
 * select distinct triples, and any other value falls back to the triple for 0.
 */
package com.bosch.rrc.app.common;

import android.content.res.Resources;

import com.bosch.rrc.app.activity.settings.StepRange;
import com.bosch.rrc.app.activity.settings.WeatherCurveParams;
import com.bosch.tt.bosch.control.R;

public abstract class SettingsDefaults {

    public static WeatherCurveParams createDefaultSettings() {
        return new WeatherCurveParams(10, 30, 20);
    }

    /**
     * Example: createSettingsB(1) gives (25, 60, 45), while createSettingsB(0), createSettingsB(2)
     * and createSettingsB(-1) all give (40, 90, 75).
     */
    public static WeatherCurveParams createSettingsB(int rideMode) {
        if (rideMode == 0) {
            return new WeatherCurveParams(40, 90, 75);
        } else if (rideMode == 1) {
            return new WeatherCurveParams(25, 60, 45);
        }
        return new WeatherCurveParams(40, 90, 75);
    }

    /**
     * Mode 1 returns the same triple as createSettingsB(1); only mode 0 and the fallback differ
     * from B.
     */
    public static WeatherCurveParams createSettingsC(int rideMode) {
        if (rideMode == 0) {
            return new WeatherCurveParams(25, 90, 85);
        } else if (rideMode == 1) {
            return new WeatherCurveParams(25, 60, 45);
        }
        return new WeatherCurveParams(25, 90, 85);
    }

    /**
     * The two variants differ only in the middle value, 90 for mode 0 and the fallback, 60 for
     * mode 1.
     */
    public static WeatherCurveParams createSettingsD(int rideMode) {
        if (rideMode == 0) {
            return new WeatherCurveParams(10, 90, 20);
        } else if (rideMode == 1) {
            return new WeatherCurveParams(10, 60, 20);
        }
        return new WeatherCurveParams(10, 90, 20);
    }

    public static WeatherCurveParams createTemperatureSettings(int type) {
        if (type == 0) {
            return new WeatherCurveParams(20, 90, 20);
        } else if (type == 1) {
            return new WeatherCurveParams(20, 60, 20);
        }
        return new WeatherCurveParams(20, 90, 20);
    }

    public static String getWeatherNightParam(Resources resources) {
        // Takes the second entry (index 1) of the string array resource; an array with fewer than
        // two entries throws ArrayIndexOutOfBoundsException.
        return resources.getStringArray(R.array.weather_param_night_array_raw)[1];
    }

    /**
     * Type 1 yields StepRange(0, 2, 0); type 0 and every other value yield StepRange(0, 3, 0).
     */
    public static StepRange createPumpSettings(int type) {
        if (type == 0) {
            return new StepRange(0, 3, 0);
        } else if (type == 1) {
            return new StepRange(0, 2, 0);
        }
        return new StepRange(0, 3, 0);
    }

    public static float getDefaultFactor() {
        return 0.65f;
    }

    /**
     * These flags return literals, so any branch that tests them always takes the same path in
     * this build.
     */
    public static boolean isSimulated() {
        return false;
    }

    public static boolean isNotificationsEnabled() {
        return true;
    }

    public static boolean isWeatherEnabled() {
        return true;
    }

    public static boolean isHedEnabled() {
        return true;
    }

    public static boolean isDhwSwitchpointEnabled() {
        return true;
    }

    public static boolean isThermalDisinfectionEnabled() {
        return true;
    }

    public static boolean isStepSizeEnabled() {
        return true;
    }

    public static boolean isTemperatureUnitEnabled() {
        return true;
    }

    public static boolean isLocationEnabled() {
        return true;
    }

    public static boolean isCloudSyncEnabled() {
        return true;
    }

    public static boolean isAnalyticsEnabled() {
        return true;
    }

    public static boolean isBetaMode() {
        return false;
    }
}
