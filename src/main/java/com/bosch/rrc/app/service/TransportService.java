/*
 * Abstraction over location-based tracking and sessions: start tracking around a position within a
 * radius, or start a session, with the outcome reported through ServiceEvents, and stop sessions.
 */
package com.bosch.rrc.app.service;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

public interface TransportService {

    void startTracking(Context context, String accessToken, LatLng position, int trackingRadius,
                       ServiceEvents events);

    void startSession(Context context, String accessToken, ServiceEvents events);

    void stopSession(Context context);

    /** Starts location updates; the geofence handler does this in stopSession. */
    default void requestLocation(Context context) {
        stopSession(context);
    }
}
