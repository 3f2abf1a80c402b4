// Stand-in for the device's Google Play services location host (geofencing and fused location), for runs
// under Robolectric. The shadows below take the app's GeofencingClient / FusedLocationProviderClient calls:
// added fences are kept here (request id, circle, transitions, the app's PendingIntent), removed by
// PendingIntent. moveTo(lat, lon) puts the device somewhere: each fence whose inside/outside state changes
// gets its transition delivered to its PendingIntent in Play services' own intent format (so the real
// GeofencingEvent.fromIntent reads it), and each location-update PendingIntent gets a LocationResult.
// Initial triggers are delivered when a fence is added while the location is known. Registered in
// src/test/resources/robolectric.properties (shadows=).
package standin.play;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public class PlayLocation {
    /** A registered geofence: the app's Geofence, its circle and its last known inside state (null = unknown). */
    public static class Fence {
        public final Geofence geofence;
        public final PendingIntent intent;
        public final double latitude, longitude;
        public final float radius;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
            // the built Geofence (a parcelable) keeps its circle in its two double fields and its one float field
            List<Double> d = new ArrayList<>();
            float r = 0;
            for (Field f : geofence.getClass().getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    if (f.getType() == double.class) d.add(f.getDouble(geofence));
                    if (f.getType() == float.class) r = f.getFloat(geofence);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            latitude = d.get(0);
            longitude = d.get(1);
            radius = r;
        }

        boolean contains(Location where) {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, where.getLatitude(), where.getLongitude(), distance);
            return distance[0] <= radius;
        }
    }

    static final Map<String, Fence> fences = new LinkedHashMap<>();
    static final List<PendingIntent> locationIntents = new ArrayList<>();
    static Location location;

    /** The fences registered now, by request id. */
    public static Map<String, Fence> fences() {
        return Collections.unmodifiableMap(fences);
    }

    /** Moves the device: delivers the transitions this causes and the new location to location-update requests. */
    public static void moveTo(double latitude, double longitude) {
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        for (Fence fence : new ArrayList<>(fences.values())) {
            boolean inside = fence.contains(location);
            if (fence.inside != null && fence.inside != inside) deliver(fence, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
            fence.inside = inside;
        }
        for (PendingIntent pi : new ArrayList<>(locationIntents)) {
            Intent result = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
            send(pi, result);
        }
    }

    static void deliver(Fence fence, int transition) {
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence.geofence));
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        send(fence.intent, event);
    }

    static void send(PendingIntent pi, Intent fillIn) {
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // the app cancelled it: nothing is delivered
        }
    }

    public static void reset() {
        fences.clear();
        locationIntents.clear();
        location = null;
    }

    @Implements(GeofencingClient.class)
    public static class Geofencing {
        @Resetter
        public static void resetHost() {
            reset();
        }

        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) {
                Fence fence = new Fence(geofence, intent);
                fences.put(geofence.getRequestId(), fence);
                if (location != null) {
                    fence.inside = fence.contains(location);
                    int trigger = request.getInitialTrigger();
                    if (fence.inside && (trigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) deliver(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
                    if (!fence.inside && (trigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) deliver(fence, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(PendingIntent intent) {
            fences.values().removeIf(fence -> fence.intent.equals(intent));
            return Tasks.forResult(null);
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Fused {
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
            if (!locationIntents.contains(intent)) locationIntents.add(intent);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(PendingIntent intent) {
            locationIntents.remove(intent);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> flushLocations() {
            return Tasks.forResult(null);
        }
    }
}
