// Stand-in for the device's Google Maps host (the maps module of Google Play services), for runs under
// Robolectric. SupportMapFragment shows a plain view and hands getMapAsync a real GoogleMap whose delegate is
// kept here: the camera position, the map type, the markers added (with their position) and the map-click
// listener. tap(lat, lon) is a user's tap on the map: the app's OnMapClickListener gets that point.
// Registered in src/test/resources/robolectric.properties (shadows=).
package standin.play;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public class PlayMaps {
    /** The camera now, the map type, the markers on the map (their positions) and the app's click listener. */
    public static CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public static int mapType;
    public static final List<LatLng> markers = new ArrayList<>();
    static Object clickListener;

    /** A user's tap on the map at this point. */
    public static void tap(double latitude, double longitude) throws Exception {
        ((com.google.android.gms.maps.internal.zzaj) clickListener).onMapClick(new LatLng(latitude, longitude));
    }

    static GoogleMap newMap() {
        // Only newLatLngZoom and newLatLng make a camera update here; zoomIn, newLatLngBounds and
        // every other factory call give one that moveCamera ignores, while the real factory moves
        // the camera for each.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> {
            if (m.getName().equals("newLatLngZoom")) {
                return ObjectWrapper.wrap(new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0));
            }
            return m.getName().equals("newLatLng") ? ObjectWrapper.wrap(new CameraPosition((LatLng) a[0], camera.zoom, 0, 0)) : null;
        }));
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
            switch (m.getName()) {
                case "getCameraPosition":
                    return camera;
                case "moveCamera":
                // The camera jumps at once and any CancelableCallback passed is never called,
                // whereas the real map animates and then calls onFinish.
                case "animateCamera":
                    Object to = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    if (to instanceof CameraPosition) camera = (CameraPosition) to;
                    return null;
                case "setMapType":
                    mapType = (Integer) a[0];
                    return null;
                case "getMapType":
                    return mapType;
                case "setOnMapClickListener":
                    clickListener = a[0];
                    return null;
                case "addMarker":
                    return marker(((MarkerOptions) a[0]).getPosition());
                // Every other map call does nothing and answers null, false or zero, unlike the
                // real map.
                default:
                    return null;
            }
        }));
    }

    static zzt marker(LatLng start) {
        LatLng[] position = {start};
        markers.add(start);
        return proxy(zzt.class, (m, a) -> {
            switch (m.getName()) {
                case "getPosition":
                    return position[0];
                case "setPosition":
                    markers.set(markers.indexOf(position[0]), (LatLng) a[0]);
                    position[0] = (LatLng) a[0];
                    return null;
                case "remove":
                    markers.remove(position[0]);
                    return null;
                case "getId":
                    return "m" + System.identityHashCode(position);
                // A marker keeps only its position: title, icon and other MarkerOptions settings
                // read back as null, false or zero, unlike a real marker.
                default:
                    return null;
            }
        });
    }

    interface Call {
        Object answer(Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Call call) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return null;
            Object result = call.answer(m, a);
            if (result == null && m.getReturnType() == boolean.class) return false;
            if (result == null && m.getReturnType() == int.class) return 0;
            if (result == null && m.getReturnType() == float.class) return 0f;
            return result;
        });
    }

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        @Resetter
        public static void resetHost() {
            camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
            mapType = 0;
            markers.clear();
            clickListener = null;
        }

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            callback.onMapReady(newMap());
        }
    }
}
