/*
 * Supplies device coordinates from the network and GPS providers once location permission has been
 * granted. The constructor asks the hosting activity for fine location permission and registers
 * this object as the listener. onPrompt then sets the grant flag that every update and lookup
 * checks. getLastKnownLatLng picks the better of the last GPS and network fixes through
 * isBetterLocation and uses (0, 0) to mean no fix, which getLatLngOrFallback replaces with the
 * caller's value.
 */
package com.bosch.rrc.app.common;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.bosch.rrc.app.activity.EasyActivity;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.StatusListener;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.maps.model.LatLng;

/**
 * Определение местоположения по GPS и сети.
 * При создании запрашивается разрешение на доступ к местоположению.
 */
public class LocationHelper implements StatusListener {

	private static final String TAG = "i";

	private Context context;
	private LocationManager locationManager;

	/**
	 * Set only by onPrompt; while it is false, startLocationUpdates returns false and
	 * getLastKnownLatLng returns (0, 0).
	 */
	private boolean permissionGranted;

	
	/**
	 * The context must be an EasyActivity, since it is cast to one to request the permission. The
	 * answer arrives later through onPrompt or onMessage, so permission is not yet granted when
	 * the constructor returns.
	 */
	public LocationHelper(Context context) {
		this.context = context;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		((EasyActivity) this.context).requestPermission(
				Manifest.permission.ACCESS_FINE_LOCATION, 
				R.string.permissionLocationInfo,
				R.string.permissionLocationInfo,
				this);
	}


	/**
	 * Equality that tolerates null: two nulls match, and a null never matches a non-null string.
	 */
	private boolean sameString(String org, String blue) {
		if(org == null) {
			return blue == null;
		}
		return org.equals(blue);
	}


	/**
	 * Registers the listener with each enabled provider for updates at most every 5000 ms or 10 m
	 * of movement, and returns whether at least one registration was made. A SecurityException is
	 * logged and leaves the result as it was.
	 */
	public boolean startLocationUpdates(LocationListener listener) {
		boolean any = false;
		if(permissionGranted) {
			try {
				if (isNetworkEnabled()) { 
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 5000, 10, listener);
					any = true;
				}

				if (isGpsEnabled()) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 5000, 10, listener);
					any = true;
				}
			} catch(SecurityException se) {
				Logger.debug(TAG, "Permission to use location services has not been granted.");
			}
		}
		return any;
	}


	public LatLng getLastKnownLatLng() {
		Location gpsLocation = null;
		Location networkLocation = null;

		if(permissionGranted) {
			try {
				if (isGpsEnabled()) { 
					gpsLocation = locationManager.getLastKnownLocation(
							LocationManager.GPS_PROVIDER);
				}

				if (isNetworkEnabled()) {
					networkLocation = locationManager.getLastKnownLocation(
							LocationManager.NETWORK_PROVIDER);
				}
			} catch(SecurityException se) {
				Logger.debug(TAG, "Permission to use location services has not been granted.");
			}
		}

		// A (0, 0) result stands for no usable fix.
		if(gpsLocation == null && networkLocation == null) {
			return new LatLng(0.0, 0.0);
		} else if(gpsLocation != null && networkLocation == null) {
			return new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude());
		} else if(gpsLocation == null && networkLocation != null) {
			return new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude());
		} else if(gpsLocation != null && networkLocation != null) {
			// If neither fix beats the other, for example equal time and equal whole-metre
			// accuracy, the network fix is used.
			if(isBetterLocation(gpsLocation, networkLocation)) {
				return new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude());
			} else {
				return new LatLng(networkLocation.getLatitude(), networkLocation.getLongitude());
			}
		}
		return new LatLng(0.0, 0.0);
	}


	/**
	 * Because (0, 0) marks a missing fix, a real position at exactly latitude 0 and longitude 0
	 * also returns the fallback.
	 */
	public LatLng getLatLngOrFallback(LatLng fallback) {
		LatLng latLng = getLastKnownLatLng();
		if(latLng.latitude == 0 && latLng.longitude == 0) {
			return fallback;
		}
		return latLng;
	}


	/**
	 * Decides whether location should replace currentBestLocation; a null currentBestLocation is
	 * always replaced.
	 */
	public boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isNewer = timeDelta > 0;

		// The accuracy difference in metres is truncated toward zero, so 12.7 against 12.2 gives
		// 0, which is neither more nor less accurate, and a newer fix then wins.
		int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = sameString(location.getProvider(), currentBestLocation.getProvider());

		// The checks run in order: a more accurate fix wins outright. Otherwise a newer fix wins
		// if it is not less accurate, or if it comes from the same provider and is at most 200 m
		// less accurate. For example, a fix newer by 1 s, 150 m worse and from the same provider
		// gives true, while one 250 m worse gives false.
		if(isMoreAccurate) {
			return true; // this one is more accurate so it must be better
		} else if (isNewer && !isLessAccurate) {
			return true; // it's newer and not less accurate so better
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true; // newer, close enough accuracy, same provider so better
		}
		return false;
	}


	public boolean isGpsEnabled() {
		// A null manager counts as no provider, so both checks return false instead of throwing.
		if(locationManager == null) {
			return false;
		}
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}


	public boolean isNetworkEnabled() {
		if(locationManager == null) {
			return false;
		}
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}


	@Override
	public void onPrompt(String dontKeepId) {
		permissionGranted = true;
	}


	public void stopLocationUpdates(LocationListener listener) {
		// Pass the same listener that was given to startLocationUpdates to stop the updates from
		// both providers.
		locationManager.removeUpdates(listener);
	}


	@Override
	public void onMessage(String toDisplay) {
		// Taken as a refusal; it only logs and leaves permissionGranted false.
		Logger.wtf(TAG, "Permission to use location services has not been granted.");
	}

}
