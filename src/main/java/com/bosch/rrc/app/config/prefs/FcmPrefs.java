package com.bosch.rrc.app.config.prefs;

import android.content.Context;

import com.bosch.rrc.app.history.DataPoint;
import com.bosch.rrc.app.history.SeriesData;
import com.bosch.rrc.app.history.UsageRecord;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.tt.bosch.control.R;

import java.util.Locale;

/**
 * Build and brand settings of this app variant: brand id, default unit and separator, fallback
 * locale and location, and the features it offers.
 */
public final class FcmPrefs {

    private FcmPrefs() {
    }

    /**
     * Brand id of this app; a gateway reporting another non-zero brand id is refused at login.
     */
    public static int getAppBrandId() {
        return 4;
    }

    public static Temperature.Unit getTemperatureUnit() {
        return Temperature.Unit.CELSIUS;
    }

    public static Temperature.Separator getDecimalSeparator() {
        return Temperature.Separator.DOT;
    }

    /**
     * Locale whose content is loaded when none exists for the device locale.
     */
    public static Locale getFallbackLocale() {
        return Locale.UK;
    }

    /**
     * Map position {latitude, longitude} used while no location is known.
     */
    public static double[] getDefaultLocation() {
        return new double[]{51.5074, -0.1278};
    }

    /**
     * Push alarms through Firebase Cloud Messaging (token registered at the gateway alarm service).
     */
    public static boolean isPushEnabled() {
        return true;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isHolidayAsSundayEnabled() {
        return true;
    }

    public static boolean shouldShowWeatherInfo() {
        return true;
    }

    public static boolean isFireplaceAvailable() {
        return true;
    }

    public static boolean isInstallerSupported() {
        return true;
    }

    public static boolean isWaterPressureEnabled() {
        return true;
    }

    public static boolean isMaintenanceEnabled() {
        return true;
    }

    /**
     * Energy units of the usage history, each with its scale from kWh: kWh, BTU, and m3 with the
     * gas subtypes natural gas and LPG (8.125 and 24.544445 kWh per m3, as DataMigrator converts).
     */
    public static UsageRecord[] loadGasTypes(Context context) {
        String m3 = context.getString(R.string.history_energy_m3);
        return new UsageRecord[]{
                new UsageRecord(context.getString(R.string.history_energy_kwh), 1f),
                new UsageRecord(context.getString(R.string.history_energy_btu), 3412.14f),
                new UsageRecord(m3, new SeriesData(m3, new DataPoint[]{
                        new DataPoint(context.getString(R.string.history_energy_m3_naturalgas), 1f / 8.125f),
                        new DataPoint(context.getString(R.string.history_energy_m3_lpg), 1f / 24.544445f)
                }))
        };
    }
}
