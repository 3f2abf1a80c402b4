/*
 * Receives geofence transition broadcasts from Play Services. Each valid enter or exit, tagged
 * with the fence name, is relayed to the receiver class configured on the GeofenceManager that
 * HedServiceHolder holds. The relay is not sent at once: it is wrapped in a PendingIntent and
 * fired by AlarmManager 60 s later, while a one-minute high-accuracy location request runs whose
 * results go to IgnoreLocation. The static start methods are also used by GeofenceManager,
 * WifiReceiver and HEDAlarmReceiver to start that location burst and, when given an intent, an
 * alarm.
 */
package com.bosch.rrc.app.module.hed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.activity.EasyActivity;
import com.bosch.rrc.app.module.hed.fence.Fence;
import com.bosch.rrc.app.module.hed.fence.FenceManager;
import com.bosch.rrc.app.service.HedServiceHolder;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.StatusListener;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class GeofenceTransitionsReceiver extends BroadcastReceiver {
    protected static final String TAG = GeofenceTransitionsReceiver.class.getSimpleName();

    public static void startMonitoring(Context context) {
        // A null intent starts only the location burst and schedules no alarm.
        startMonitoringWithIntent(context, null);
    }

    public static void startMonitoringWithIntent(Context context, PendingIntent pendingIntent) {
        // Delay is 60 * 1000 ms = 60 s before the relayed event fires.
        requestLocationUpdates(context, pendingIntent, 60 * 1000, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static void startMonitoringWithDelay(Context context, PendingIntent pendingIntent, long delay) {
        requestLocationUpdates(context, pendingIntent, delay, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Target of the location updates started below. It logs only the last fix and ignores intents
     * without a result or with a null location.
     */
    public static class IgnoreLocation extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                Location location = locationResult.getLastLocation();
                if (location == null) {
                    return;
                }

                Logger.info(TAG,
                        String.format("lat=\"%s\"\tlon=\"%s\"\tacr=\"%s\"",
                                location.getLatitude(),
                                location.getLongitude(),
                                location.getAccuracy())
                );
            }
        }
    }

    public static void requestLocationUpdates(Context context, PendingIntent pendingIntent, long delay, int priority) {

        // Request code 0 and an identical Intent on every call make FLAG_UPDATE_CURRENT reuse one
        // PendingIntent. Each new request therefore replaces the previous request made with it.
        PendingIntent locationIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, IgnoreLocation.class), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationRequest mLocationRequest = new LocationRequest();
        // Zero intervals ask for fixes as fast as the provider can deliver, and the request ends
        // on its own after 60 s.
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setExpirationDuration(60 * 1000);
        mLocationRequest.setPriority(priority);

		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).flushLocations();
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(mLocationRequest, locationIntent);
        } else if (context instanceof EasyActivity) {
			((EasyActivity) context).requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.permissionLocationInfo,
                    R.string.permissionLocationInfo,
                    new StatusListener() {
                        @Override
                        public void onMessage(String message) {
                            Logger.wtf(TAG, "Permission to use location services has not been granted.");
                        }

                        @Override
                        @SuppressLint("MissingPermission")
                        public void onPrompt(String message) {
                            LocationServices.getFusedLocationProviderClient(context).flushLocations();
                            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(mLocationRequest, locationIntent);
                        }
                    });
        }

        // Scheduling sits outside the permission check, so the relayed event fires even when no
        // location request was made.
        if (pendingIntent != null) {
            scheduleAlarm(context, pendingIntent, delay);
        }
    }

    /**
     * Maps the three known GeofenceStatusCodes to string resources. Any other code falls back to
     * the generic error text.
     */
    private String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }

    private static void scheduleAlarm(Context context, PendingIntent pendingIntent, long delay) {
        Logger.info(TAG, "Set timer");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first replaces any alarm already pending for an equal PendingIntent instead
        // of adding a second one.
        am.cancel(pendingIntent);

        // Alarm time is wall-clock time. Type 0 is AlarmManager.RTC_WAKEUP, which wakes the device
        // when it fires.
        long nextUpdateTimeMillis = System.currentTimeMillis() + delay;
        // From SDK 23 on, setExactAndAllowWhileIdle also fires while the device is dozing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(0, nextUpdateTimeMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On SDK 21 and 22, an alarm-clock alarm is used for exact timing, with the same
            // PendingIntent doubling as its show intent.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextUpdateTimeMillis, pendingIntent), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(0, nextUpdateTimeMillis, pendingIntent);
        } else {
            am.set(0, nextUpdateTimeMillis, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

		if (geofencingEvent.hasError()) {
			String errorMessage = getErrorMessage(context, geofencingEvent.getErrorCode());
            Logger.debug(TAG, errorMessage);
            return;
        }

        // The handler in HedServiceHolder must be a GeofenceManager, or this cast throws.
        Class<? extends BroadcastReceiver> receiverClass = ((GeofenceManager) HedServiceHolder.getHandler()).getReceiverClass();
        FenceManager geofenceManager = FenceManager.getInstance(context);

		for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            Intent broadcastIntent = new Intent(context, receiverClass);
			// One event carries a single transition type for all of its triggering geofences.
			int transitionType = geofencingEvent.getGeofenceTransition();
            Fence fence = geofenceManager.getOrCreateFence(geofence.getRequestId());

			if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                broadcastIntent.putExtra(HEDEventReceiver.EVENT_TYPE_KEY, transitionType);
				// Transition value 1 is GEOFENCE_TRANSITION_ENTER, so anything else reaching this
				// line is an exit.
				Logger.info(TAG, String.format("GeofenceEvent: '%s': '%s'", fence.getName(), transitionType == 1 ? "Enter" : "Exit"));
                broadcastIntent.putExtra(HEDEventReceiver.EVENT_ID_KEY, fence.getName());
            } else {
                // Dwell or any other transition type is skipped without scheduling anything.
                Logger.debug(TAG, context.getString(R.string.geofence_transition_invalid_type));
                continue;
            }

            // The fence id as request code, together with FLAG_CANCEL_CURRENT, means a newer
            // transition for the same fence replaces the pending one. Example: enter then exit
            // within 60 s delivers only the exit.
            startMonitoringWithIntent(context, PendingIntent.getBroadcast(context, fence.getId(), broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }
}
