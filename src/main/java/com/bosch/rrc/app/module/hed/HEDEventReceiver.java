/*
 * Base receiver for the geofence events relayed by GeofenceTransitionsReceiver. It requires both
 * extras, ignores fences unknown to FenceManager and drops an event equal to the fence's stored
 * state. Otherwise it records the new state and calls the matching subclass hook, so subclasses
 * implement only onGeofenceEntered and onGeofenceExited.
 */
package com.bosch.rrc.app.module.hed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bosch.rrc.app.module.hed.fence.Fence;
import com.bosch.rrc.app.module.hed.fence.FenceManager;
import com.bosch.rrc.app.util.Logger;
import com.google.android.gms.location.Geofence;

public abstract class HEDEventReceiver extends BroadcastReceiver {
    private static final String TAG = HEDEventReceiver.class.getSimpleName();
    /**
     * Both keys are written by GeofenceTransitionsReceiver. The id extra holds the fence name, not
     * its numeric id.
     */
    public static final String EVENT_TYPE_KEY = "EVENT_TYPE_KEY";
    public static final String EVENT_ID_KEY = "EVENT_ID_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra(EVENT_TYPE_KEY) || !intent.hasExtra(EVENT_ID_KEY)) {
            return;
        }

        FenceManager fenceManager = FenceManager.getInstance(context);
        String fenceId = intent.getStringExtra(EVENT_ID_KEY);
        // Checked before getOrCreateFence so an event for an unknown name does not create a new
        // fence.
        if (!fenceManager.hasFence(fenceId)) {
            Logger.info(TAG, String.format("Ignoring event from '%s'", fenceId));
            return;
        }

        Fence fence = fenceManager.getOrCreateFence(fenceId);
        int eventType = intent.getIntExtra(EVENT_TYPE_KEY, -1);

        // Repeated events of the same type are dropped. GeofenceManager.startTracking calls
        // resetAllStates before registering, so the first event after that is handled.
        if (fence.getState() == eventType) {
            return;
        }

        switch (eventType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                Logger.info(TAG, String.format("%s: Entered", fence.getName()));
                // State is stored before the hook runs, so a repeat arriving later is dropped even
                // if the hook fails.
                fence.setState(Geofence.GEOFENCE_TRANSITION_ENTER);
                onGeofenceEntered(context, fence.getName());
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                Logger.info(TAG, String.format("%s: Exited", fence.getName()));
                fence.setState(Geofence.GEOFENCE_TRANSITION_EXIT);
                onGeofenceExited(context, fence.getName());
                break;
            // A missing type reads as -1 and, like any other value, changes nothing.
            default:
                break;
        }
    }

    protected abstract void onGeofenceEntered(Context context, String fenceId);

    protected abstract void onGeofenceExited(Context context, String fenceId);
}
