/*
 * Lets the user pick a location on a Google map and returns it to the caller. A marker is placed
 * by tapping, by the first location fix with reported accuracy of 50 or better, or at the location
 * saved in the current profile. Each new marker starts a background reverse geocode whose address
 * is kept for the result. Saving stores the coordinates in app state and the profile, sends them
 * to the gateway cut to nine characters, and finishes with an intent carrying a save flag and any
 * address. The map arrives asynchronously, so map and locationHelper stay null until onMapReady
 * runs.
 */
package com.bosch.rrc.app.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.LocationHelper;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.util.PlayServicesUtil;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.StatusListener;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapClass extends NefitActivity implements StatusListener {

    private static final String LOG_TAG = MapClass.class.getSimpleName();
    private GoogleMap map;
    /**
     * Camera zoom used when moving to the start position; refreshed from the camera each time it
     * settles.
     */
    private float zoom = 16;
    private GoogleMap.OnMapClickListener mapClickListener = MapClass.this::placeMarker;
    private LocationHelper locationHelper;
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            /*
             * Don't add a marker when the location is imprecise.
             */
            if (location.getAccuracy() <= 50 && marker == null) {
                LatLng currentLocation = new LatLng(location.getLatitude(),
                        location.getLongitude());
                placeMarker(currentLocation);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    };
    private RrcCommandSender commandSender;
    private Marker marker;
    /**
     * Coordinates of the current marker; both stay 0 until one is placed, which the save action
     * treats as nothing chosen.
     */
    private double latitude;
    private double longitude;
    /**
     * Address from the latest finished geocode for the current marker, or null if none has
     * finished or nothing was found.
     */
    private Address address;
    private GeocodeTask geocodeTask;

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return PlayServicesUtil.getPlayServicesStatus(context) == ConnectionResult.SUCCESS;
    }

    private void placeMarker(LatLng point) {
        // Cancelling the earlier lookup keeps its onPostExecute from running, so an address for an
        // old point cannot replace the one for this marker.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        if (marker != null) {
            marker.remove();
        }
        marker = map.addMarker(
                new MarkerOptions().position(point)
                        .title(getString(R.string.elect_warranty_2_pin_location)));
        latitude = point.latitude;
        longitude = point.longitude;
        // Cleared until the new lookup finishes, so saving early returns no address rather than
        // the previous point's.
        address = null;
        geocodeTask = new GeocodeTask();
        geocodeTask.execute(marker.getPosition());
    }

    private void updateZoom() {
        // Called whenever the camera stops moving, so zoom follows the user's own zooming.
        zoom = map.getCameraPosition().zoom;
    }

    private void onMapReady(GoogleMap googleMap) {
        locationHelper = new LocationHelper(this);
        map = googleMap;
        map.setOnMapClickListener(mapClickListener);
        map.setOnCameraIdleListener(this::updateZoom);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        /*
         * Request the fine location permission.
         */
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, -1, -1, this);

        /*
         * Return the user to the last marked location if there is one.
         */
        LatLng start;
        // A profile location means one was chosen before: it gets a marker and the camera starts
        // there. Otherwise the camera goes to the helper's position, or to the FcmPrefs default
        // when it has none, without a marker.
        Profile activeProfile = ProfileManager.getInstance(this).getCurrentProfile();
        if (activeProfile != null && activeProfile.hasLocation()) {
            start = activeProfile.getLocation();
            placeMarker(start);
        } else {
            LatLng fallback = new LatLng(FcmPrefs.getDefaultLocation()[0],
                    FcmPrefs.getDefaultLocation()[1]);
            start = locationHelper.getLatLngOrFallback(fallback);
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, zoom));
        // Updates start here because onStart runs before the map is ready and finds locationHelper
        // still null.
        locationHelper.startLocationUpdates(locationListener);
    }

    /**
     * Writes the location to the current profile, creating one with empty strings when there is
     * none, and also to the stored profile findMatching returns for it, if any.
     */
    private void saveLocation(LatLng location) {
        ProfileManager profileManager = ProfileManager.getInstance(this);
        if (profileManager.getCurrentProfile() == null) {
            Profile profile = new Profile("", "");
            profile.setLocation(location);
            profileManager.setCurrentProfile(profile);
        } else {
            profileManager.getCurrentProfile().setLocation(location);
        }
        Profile profile = profileManager.findMatching(profileManager.getCurrentProfile());
        if (profile != null) {
            profile.setLocation(location);
        }
    }

    // Location permission: listener
    @Override
    public void onMessage(String message) {
        Logger.wtf(LOG_TAG,
                "Permission to use location services has not been granted.");
    }
    // Location permission: end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infolocationmap);
        commandSender = new RrcCommandSender(this);
        SupportMapFragment f = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.map);
        f.getMapAsync(googleMap -> {
            onMapReady(googleMap);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_class, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mapclass_save_location:
                // A coordinate of exactly 0 counts as unset, so a point on the equator or the
                // prime meridian cancels instead of saving.
                if (latitude != 0 && longitude != 0) {
                    appState.setLocation(new LatLng(latitude, longitude));
                    // The decimal strings are cut to at most nine characters: 52.3702157 becomes
                    // 52.370215 and -4.8951679 becomes -4.895167, while shorter strings are sent
                    // whole.
                    int maxLength = 9;
                    int latitudeLength = String.valueOf(latitude).length();
                    int longitudeLength = String.valueOf(longitude).length();

                    commandSender.sendMapLatitude(String.valueOf(latitude)
                            .substring(0, latitudeLength > maxLength ? maxLength : latitudeLength));
                    commandSender.sendMapLongitude(String.valueOf(longitude)
                            .substring(0, longitudeLength > maxLength ? maxLength : longitudeLength));

                    // Saves the value just put into appState, so the profile gets the same
                    // coordinates as app state.
                    saveLocation(appState.getLocation());
                    Intent i = new Intent();
                    i.putExtra("SAVE_GPS", true);
                    if (address != null) {
                        i.putExtra("ADDRESS", address);
                    }
                    setResult(Activity.RESULT_OK, i);
                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                }
                finish();
                return true;

            case R.id.mapclass_layer_normal:
                // The map type items do nothing until the map has loaded.
                if (map == null) {
                    return true;
                }
                item.setChecked(true);
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.mapclass_layer_hybrid:
                if (map == null) {
                    return true;
                }
                item.setChecked(true);
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // locationHelper is null until the map is ready, which starts updates itself.
        if (locationHelper != null) {
            locationHelper.startLocationUpdates(locationListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates(locationListener);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onPrompt(String permission) {
        // Turns on the map's my-location layer; lint's permission check is suppressed for this
        // call.
        map.setMyLocationEnabled(true);
    }

    /**
     * Reverse-geocodes one point to at most one address off the UI thread and stores it in the
     * activity's address field when one is found.
     */
    private class GeocodeTask extends AsyncTask<LatLng, Void, Address> {

        private Geocoder geocoder = null;

        @Override
        protected Address doInBackground(LatLng... params) {
            Address address = null;

            if (params.length > 0) {
                LatLng latLng = params[0];
                try {
                    // Asks for a single result; an IOException leaves the result null, so
                    // onPostExecute keeps no address.
                    List<Address> addresses = geocoder
                            .getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return address;
        }

        @Override
        protected void onPostExecute(Address result) {
            if (result == null) {
                return; // no result from geocoder
            }
            // Assigns the activity's address field, as this task declares no field of that name.
            address = result;
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the background work, using the device's current
            // locale for the address text.
            geocoder = new Geocoder(MapClass.this, Locale.getDefault());
        }
    }
}
