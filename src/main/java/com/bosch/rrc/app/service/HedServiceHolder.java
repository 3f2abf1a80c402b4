/*
 * Keeps one process-wide TransportService, a GeofenceManager created at class load; every
 * getHandler call returns that same instance.
 */
package com.bosch.rrc.app.service;

import com.bosch.rrc.app.module.hed.GeofenceManager;
import com.bosch.rrc.app.nefit.hed.NefitHEDEventReceiver;

public class HedServiceHolder {

    private static final TransportService handler = new GeofenceManager(NefitHEDEventReceiver.class);

    public static TransportService getHandler() {
        return handler;
    }
}
