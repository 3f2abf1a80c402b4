/*
 * Keeps one HedDeviceManager per unit serial number for the whole process and creates each one on
 * first request. getCurrentDevice resolves the serial from the current profile, while getDeviceFor
 * takes a profile directly and resets the connection watchdog when it reuses a manager.
 */
package com.bosch.rrc.app.nefit.hed;

import android.content.Context;

import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;

import java.util.HashMap;

public class HedDeviceRegistry {
    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static HedDeviceRegistry instance = null;
    Context appContext;

    HashMap<String, HedDeviceManager> devicesByKey = new HashMap<String, HedDeviceManager>();

    private HedDeviceRegistry(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // caller's context.
        this.appContext = context.getApplicationContext();
    }

    private HedDeviceManager createDevice(final Profile profile) {
        HedDeviceManager entry = new HedDeviceManager(this.appContext, profile);
        devicesByKey.put(profile.getSerialNumber(), entry);
        return entry;
    }

    public static HedDeviceRegistry getInstance(Context context) {
        if (instance == null)
            instance = new HedDeviceRegistry(context);

        return instance;
    }

    public HedDeviceManager getCurrentDevice() {
        ProfileManager profileManager = ProfileManager.getInstance(appContext);
        Profile currentProfile = profileManager.getCurrentProfile();
        String currentKey = currentProfile.getSerialNumber();
        Profile existingProfile = profileManager.findBySerialNumber(currentKey);

        if (devicesByKey.containsKey(currentKey)) {
            return devicesByKey.get(currentKey);
        }

        // When the current serial has no stored profile, the manager binds to the current profile
        // object itself.
        if (existingProfile == null)
            return createDevice(currentProfile);

        return createDevice(existingProfile);

    }

    public HedDeviceManager getDeviceFor(final Profile profile) {
        if (devicesByKey.containsKey(profile.getSerialNumber()))
        {
            HedDeviceManager currentDevice = devicesByKey.get(profile.getSerialNumber());
            currentDevice.resetConnection();

            return currentDevice;
        }
        else
        {
            return createDevice(profile);
        }
    }
}
