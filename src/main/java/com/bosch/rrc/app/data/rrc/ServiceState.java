/*
 * Converts a service-state label into a ServiceState constant. getServiceState compares the text
 * against fixed labels, ignoring case, and falls back to NO_SERVICE when none of them match.
 */
package com.bosch.rrc.app.data.rrc;

import com.bosch.rrc.app.util.Logger;

public enum ServiceState {
    NO_SERVICE,
    SERVICE_REQUIRED,
    SERVICE_REQUESTED,
    PERMISSION_ASKED,
    SERVICE_IN_PROGRESS,
    SERVICE_PAUSED,
    SERVICE_TERMINATING;

    private static final String TAG = ServiceState.class.getSimpleName();
    /**
     * Labels that getServiceState matches against; each one pairs with the constant of the same
     * name.
     */
    private static final String STR_NO_SERVICE = "No service";
    private static final String STR_SERVICE_REQUIRED = "Service required";
    private static final String STR_SERVICE_REQUESTED = "Remote service requested";
    private static final String STR_PERMISSION_ASKED = "Access permission asked";
    private static final String STR_SERVICE_IN_PROGRESS = "Service in progress";
    private static final String STR_SERVICE_PAUSED = "Service paused";
    private static final String STR_SERVICE_TERMINATING = "Service terminating";


    /**
     * Example: "service PAUSED" yields SERVICE_PAUSED. Text that matches no label keeps the
     * NO_SERVICE default and is logged at debug level, so callers cannot tell a real "No service"
     * from unparsable input.
     */
    public static ServiceState getServiceState(String tSate) {
        ServiceState uState = ServiceState.NO_SERVICE;
        if (tSate.equalsIgnoreCase(STR_NO_SERVICE)) {
            uState = NO_SERVICE;
        } else if (tSate.equalsIgnoreCase(STR_SERVICE_REQUIRED)) {
            uState = SERVICE_REQUIRED;
        } else if (tSate.equalsIgnoreCase(STR_SERVICE_REQUESTED)) {
            uState = SERVICE_REQUESTED;
        } else if (tSate.equalsIgnoreCase(STR_PERMISSION_ASKED)) {
            uState = PERMISSION_ASKED;
        } else if (tSate.equalsIgnoreCase(STR_SERVICE_IN_PROGRESS)) {
            uState = SERVICE_IN_PROGRESS;
        } else if (tSate.equalsIgnoreCase(STR_SERVICE_PAUSED)) {
            uState = SERVICE_PAUSED;
        } else if (tSate.equalsIgnoreCase(STR_SERVICE_TERMINATING)) {
            uState = SERVICE_TERMINATING;
        } else {
            Logger.debug(TAG, "Could not parse ServiceState: " + tSate);
        }
        return uState;
    }
}
