/*
 * Keeps push tokens in a private SharedPreferences file named after this class, and checks Google
 * Play services availability. The current token is saved together with the app's version code,
 * while a separate pending entry holds a newer token that has not yet been sent. Writes use
 * commit, so they finish before the store methods return.
 */
package com.bosch.rrc.app.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.PlayServicesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class FcmRegistrationStore {
    private static final String TAG = "b";

    private static final String PREF_REGISTRATION_ID = "registration_id";
    private static final String PREF_UPDATE_REGISTRATION_ID = "update_registration_id";
    private static final String PREF_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The app's own package is always expected to be found, so NameNotFoundException is rethrown
     * as an unchecked exception instead of returning a default.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FcmRegistrationStore.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the empty string, not null, when no token has been stored yet.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PREF_REGISTRATION_ID, "");
        Logger.wtf(TAG, "Get registration id : " + registrationId);
        return registrationId;
    }

    /**
     * Unlike getRegistrationId, this returns null when no pending token exists.
     */
    public static String getUpdateRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PREF_UPDATE_REGISTRATION_ID, null);
        return registrationId;
    }

    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getVersionCode(context);
        Logger.wtf(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_REGISTRATION_ID, regId);
        editor.putInt(PREF_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Passing null deletes the pending entry instead of storing a value, so a later
     * getUpdateRegistrationId reads null again.
     */
    public static void storeUpdateRegistrationId(final Context context, final String regId) {
        final SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (regId != null) {
            editor.putString(PREF_UPDATE_REGISTRATION_ID, regId);
        } else {
            editor.remove(PREF_UPDATE_REGISTRATION_ID);
        }
        editor.commit();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A recoverable status also shows the Play
     * services error dialog, whose result returns to the activity with request code 9000, and
     * returns false like any other failure.
     */
    public static boolean checkPlayServices(Activity context) {
        int status = PlayServicesUtil.getPlayServicesStatus(context);
        if (status != ConnectionResult.SUCCESS) {
            if (PlayServicesUtil.isErrorRecoverable(status)) {
                Logger.debug(TAG, "This device is not supported. But user recoverable!");
                GoogleApiAvailability.getInstance().getErrorDialog(context, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.debug(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
