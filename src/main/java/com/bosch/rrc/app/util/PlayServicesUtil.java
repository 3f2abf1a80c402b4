package com.bosch.rrc.app.util;

import android.content.Context;

/**
 * Both methods delegate to the instance returned by GoogleApiAvailability.getInstance(); nothing is held here.
 */
public class PlayServicesUtil {
    public static int getPlayServicesStatus(Context context)
    {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean isErrorRecoverable(int errorCode)
    {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }
}
