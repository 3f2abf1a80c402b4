/*
 * Implements TransportService on top of Play Services geofencing. startTracking builds a circular
 * enter/exit geofence for a session id and registers it with a broadcast PendingIntent aimed at
 * GeofenceTransitionsReceiver. Where fine location is not granted and the context is an
 * EasyActivity, it first asks for that permission. startSession removes the geofence belonging to
 * the session's Fence and, on success, deletes that Fence from FenceManager. stopSession only
 * starts a location burst. Fences are shared through the FenceManager singleton, and the receiver
 * class given to the constructor is read back by GeofenceTransitionsReceiver.
 */
package com.bosch.rrc.app.module.hed;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.activity.EasyActivity;
import com.bosch.rrc.app.module.hed.fence.Fence;
import com.bosch.rrc.app.module.hed.fence.FenceManager;
import com.bosch.rrc.app.service.ServiceEvents;
import com.bosch.rrc.app.service.TransportService;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.StatusListener;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GeofenceManager implements TransportService {

    private static final String TAG = "e";
    /**
     * Receiver that gets the relayed enter/exit events. GeofenceTransitionsReceiver reads it
     * through getReceiverClass.
     */
    private final Class<? extends HEDEventReceiver> receiverClass;

    public GeofenceManager(final Class<? extends HEDEventReceiver> receiverClass) {

        this.receiverClass = receiverClass;
    }

    @SuppressLint("MissingPermission")
    private void registerGeofence(Context context, Geofence geofence, Fence fence, ServiceEvents events) {
        // Both outcomes arrive asynchronously. events is used without a null check here, so
        // callers of startTracking must pass a non-null ServiceEvents.
        LocationServices.getGeofencingClient(context).addGeofences(buildGeofencingRequest(geofence),
                createGeofencePendingIntent(context, fence))
                .addOnSuccessListener(v -> events.onSuccess()).addOnFailureListener(e -> {
            Logger.debug(TAG, String.format("Error added geolocation: '%s'", e.getMessage()));
            events.onFailure();
        });
    }

    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofence(geofence)
                .build();
    }

    private PendingIntent createGeofencePendingIntent(Context context, Fence fence) {
        Intent intent = new Intent(context, GeofenceTransitionsReceiver.class);
        // The fence id is the request code, so each fence has its own PendingIntent. startSession
        // rebuilds the same one to remove exactly that fence's geofences.
        return PendingIntent.getBroadcast(context, fence.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void startSession(Context context, String sessionId, final ServiceEvents events) {

        FenceManager fenceManager = FenceManager.getInstance(context);
        final Fence fence = fenceManager.getOrCreateFence(sessionId);

        // The Fence record is deleted only after Play Services confirms removal. On failure it
        // stays in FenceManager.
        LocationServices.getGeofencingClient(context).removeGeofences(createGeofencePendingIntent(context, fence))
                .addOnSuccessListener(v -> {
                    fenceManager.removeFence(fence);
                    if (events != null) {
                        events.onSuccess();
                    }
                })
                .addOnFailureListener(e -> {
                    if (events != null) {
                        events.onFailure();
                    }
                });
    }

    @Override
    public void stopSession(Context context) {
        GeofenceTransitionsReceiver.startMonitoring(context);
    }

    @Override
    public void startTracking(final Context context, String sessionId, LatLng location, int radius, final ServiceEvents events) {
        Logger.info(TAG, String.format("Add geofence '%s' lat='%s'  long='%s'", sessionId, location.latitude, location.longitude));
        // Resets the stored fence states and wifi state, so the first enter/exit and the first
        // wifi change after re-registering are not dropped as repeats by HEDEventReceiver and
        // WifiReceiver.
        FenceManager.getInstance(context).resetAllStates();
        WifiStateStore.from(context).clearWifiState();

        final Geofence geofence;
        final Fence fence = FenceManager.getInstance(context).getOrCreateFence(sessionId);
        geofence = buildGeofence(fence, location, radius);

        // Only this branch also starts a location burst. The permission-granted path through
        // onPrompt registers the geofence without it. A context that is neither permitted nor an
        // EasyActivity gets neither, and events is never called.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            registerGeofence(context, geofence, fence, events);
            GeofenceTransitionsReceiver.startMonitoring(context);
        } else if (context instanceof EasyActivity) {
            ((EasyActivity) context).requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.permissionLocationInfo,
                    R.string.permissionLocationInfo,
                    new StatusListener() {
                        @Override
                        public void onPrompt(String message) {
                            registerGeofence(context, geofence, fence, events);
                        }

                        @Override
                        public void onMessage(String message) {
                            Logger.wtf(TAG, "Permission to use location services has not been granted.");
                            events.onFailure();
                        }
                    });
        }
    }

    public Geofence buildGeofence(final Fence fence, final LatLng location, final float radius) {
        // The fence name becomes the request id, which GeofenceTransitionsReceiver maps back to a
        // Fence with getOrCreateFence. The int radius is widened to a float in metres.
        return    new Geofence.Builder()
                .setRequestId(fence.getName())
                .setCircularRegion(
                        location.latitude,
                        location.longitude,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

    }

    protected Class<? extends HEDEventReceiver> getReceiverClass() {
        return this.receiverClass;
    }
}
