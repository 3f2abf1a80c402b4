package com.bosch.rrc.app.util;

import android.content.Context;

/**
 * Both methods delegate to the instance returned by c_2.n(); nothing is held here.
 */
public class PlayServicesUtil {
    public static int getPlayServicesStatus(Context context)
    {
        return com.google.android.gms.common.c_2.n().g(context);
    }

    public static boolean isErrorRecoverable(int errorCode)
    {
        return com.google.android.gms.common.c_2.n().i(errorCode);
    }
}
