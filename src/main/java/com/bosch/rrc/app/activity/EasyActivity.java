/*
 * Base activity that loads CMS content for a locale made of the device language and the user's
 * country. On resume after a language change, it takes the country from the current profile's
 * stored coordinates, else from the device's last known location after asking for permission, else
 * from an IP lookup. The static cmsLocale remembers the loaded locale, so loadCmsIfLocaleChanged
 * skips repeat loads and resetCms forces a new one. Load failures and invalid content replace the
 * task with the NoCMSData screen. It also wraps runtime permission requests and routes each result
 * to one StatusListener.
 */
package com.bosch.rrc.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.main.NoCMSData;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.StatusListener;
import com.bosch.rrc.app.util.content.ActionListener;
import com.bosch.rrc.app.util.content.ContentManager;
import com.bosch.rrc.app.util.content.FailableCallback;
import com.bosch.rrc.app.util.content.download.FileDownloader;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

/**
 * rrc Easy Activity.
 * <p>
 * Base activity which takes care, that CMS data are loaded.
 */
public class EasyActivity extends AppCompatActivity {
    private static final String TAG = EasyActivity.class.getSimpleName();

    // static locale of already loaded CMS data
    private static Locale cmsLocale;

    /**
     * Locale seen at the last language change; only its language is compared, so a change of
     * country alone triggers no reload. Being static, it is shared by all activities built on this
     * class.
     */
    private static Locale lastLocale;

    /**
     * String resource shown as a toast when the user denies but can still be asked again; -1 means
     * no toast.
     */
    private int rationaleMessageId = -1;

    /**
     * String resource shown when the denial is final; -1 skips the toast, as onResume does for
     * location.
     */
    private int deniedMessageId = -1;

    /**
     * Callback of the latest requestPermission call only; a new request replaces it, so
     * overlapping requests all report to the last caller.
     */
    private StatusListener permissionHandler = null;

    /**
     * True while onResume waits for the location permission result; subclasses read it through
     * isResolvingLocation.
     */
    private boolean resolvingLocation = false;

    /**
     * callerActivity only serves as the Intent's context; this activity starts the error screen
     * and finishes. The task is cleared, so the error screen becomes the only activity.
     */
    private void launchNoCmsData(Activity callerActivity, ActionListener.FailureType failureType) {
        // launch content not valid status screen
        final Intent outIntent = new Intent(callerActivity, NoCMSData.class);
        outIntent.putExtra("failureType", failureType.toString());
        outIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(outIntent);
        finish();
    }

    /**
     * Returns the first fix found among the enabled providers, in the order LocationManager lists
     * them, or null if none has one. A SecurityException is logged and the next provider is tried,
     * so without permission the result is null.
     */
    private LatLng getLastKnownLatLng() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            try {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    Logger.info(TAG, "Location found with: " + provider);
                    return new LatLng(location.getLatitude(), location.getLongitude());
                }
            } catch (SecurityException e) {
                Logger.debug(TAG, "Permission to use location services has not been granted.");
            }
        }
        return null;
    }

    /**
     * Combines the default language with the country code of the first geocoded address; for
     * example, a German default language at a point in Austria gives de_AT. Null input, a missing
     * geocoder or any geocoder error falls back to Locale.getDefault().
     */
    private Locale localeFromLatLng(LatLng latLng) {
        Locale locale = null;

        if (latLng != null) {
            final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            if (Geocoder.isPresent()) {
                try {
                    final List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    // An empty address list makes get(0) throw; the catch below turns that into
                    // the default-locale fallback.
                    final Address address = addresses.get(0);
                    final Locale ln = Locale.getDefault();
                    locale = new Locale(ln.getLanguage(), address.getCountryCode());
                } catch (Exception e) {
                    Logger.error(TAG, String.format("error finding location: '%s'", e.getMessage()), e);
                }
            } else {
                Logger.info(TAG, "Geocoder is not present for finding location");
            }
        }

        // fallback the default locale
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    private void loadCms(Locale locale, Locale fallback_locale, final ActionListener listener) {
               // cmsLocale is set before the load completes and stays set if it fails, so later
               // checks treat this locale as already loaded.
               cmsLocale = locale;
        // On load success the terms are fetched as well: a value reports success to the optional
        // listener, onReady leads to the content-invalid screen and onUnavailable does nothing. A
        // load failure opens NoCMSData with its failure type.
        ActionListener wrapper = new ActionListener() {
            @Override
            public void onSuccess() {
                Logger.info(TAG, "CMS data successfully loaded");
                ContentManager.getProvider().loadTerms(new FailableCallback<String>() {
                    @Override
                    public void onValue(String pages) {
                        Logger.info(TAG, "CMS data available");
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onReady() {
                        showContentInvalid(EasyActivity.this);
                    }

                    @Override
                    public void onUnavailable() {
                    }
                });
            }

            @Override
            public void onFailure(ActionListener.FailureType t) {
                launchNoCmsData(EasyActivity.this, t);
            }
        };

        ContentManager.loadContent(
                this,
                this.getString(R.string.cms_server),
                this.getString(R.string.cms_brand_name),
                this.getString(R.string.cms_api_key),
                this.getString(R.string.cms_subart),
                this.getString(R.string.cms_document_title),
                locale,
                fallback_locale,
                wrapper);
    }

    /**
     * A null position yields the default locale through localeFromLatLng; no listener is passed,
     * so success is silent.
     */
    private void loadCmsForLocation(LatLng latLng) {
        loadCms(localeFromLatLng(latLng), FcmPrefs.getFallbackLocale(), null);
    }

    /**
     * Downloads the location text into a cache file and reads it whole, since the \A delimiter
     * makes next() return the full content. The text is split on the comma, so "48.1,11.5" gives
     * LatLng(48.1, 11.5). Any failure returns null, and the scanner and file are cleaned up in
     * every case.
     */
    private void fetchLocationByIp() {
        new AsyncTask<Void, Void, LatLng>() {
            @Override
            protected LatLng doInBackground(Void... params) {
                final String url = "https://ipinfo.io/loc";
                File file = null;
                Scanner s = null;
                try {
                    final FileDownloader downloader = new FileDownloader(getCacheDir(), url);
                    file = downloader.download();
                    s = new Scanner(file).useDelimiter("\\A");
                    final String loc = s.next();
                    final String[] locs = loc.split(",");
                    return new LatLng(Double.valueOf(locs[0]), Double.valueOf(locs[1]));
                } catch (Exception e) {
                    Logger.error(TAG, "Location not found with IP", e);
                } finally {
                    if (s != null) {
                        s.close();
                    }
                    if (file != null) {
                        file.delete();
                    }
                }
                return null;
            }

            // Runs on the main thread, so the CMS load starts there, even when no position was
            // found.
            @Override
            protected void onPostExecute(LatLng latLng) {
                super.onPostExecute(latLng);
                loadCmsForLocation(latLng);
            }
        }.execute();
    }

    /**
     * Action to show content invalid Activity
     *
     * @param callerActivity Activity which wants to show content invalid screen on main thread
     */
    public void showContentInvalid(final Activity callerActivity) {
        launchNoCmsData(callerActivity, ActionListener.FailureType.CONTENT_INVALID);
    }

    protected boolean isResolvingLocation() {
        return resolvingLocation;
    }

    /**
     * Loads CMS data unless they are already loaded for the locale of the given position.
     * On a failure of the loaded content it calls {@link #showContentInvalid(Activity)}
     *
     * @param listener A listener (may be {@code null}) to get notified on success.
     */
    protected final void loadCmsIfLocaleChanged(double latitude, double longitude, ActionListener listener) {
        // Geocoding runs on the calling thread.
        final Locale current = localeFromLatLng(new LatLng(latitude, longitude));

        // Locale.equals compares language and country, so a move to another country reloads, while
        // the same locale reports success at once.
        if (cmsLocale != null && cmsLocale.equals(current)) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // initialize/reload CMS data because CMS is not initialized or locale has changed
            loadCms(current, FcmPrefs.getFallbackLocale(), listener);
        }
    }

    /**
     * Request permission if is not granted
     *
     * @param permission          permission to request
     * @param rationaleMessageId  message shown if the user denies the request and may still be asked again
     * @param deniedMessageId     message shown if the user denies the request and may not be asked again
     * @param permissionCallbacks action callbacks when user do a selection in permissions prompt or cancels the
     *                            request (onPrompt when granted, onMessage when denied or cancelled)
     */
    public void requestPermission(String permission, int rationaleMessageId, int deniedMessageId,
                                  StatusListener permissionCallbacks) {
        // Stored before the check because onRequestPermissionsResult reads them later.
        this.rationaleMessageId = rationaleMessageId;
        this.deniedMessageId = deniedMessageId;
        this.permissionHandler = permissionCallbacks;
        // Request code 0 is used for every request; the result handler does not check it.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        } else if (permissionHandler != null) {
            // Already granted: the callback runs synchronously, before this method returns.
            permissionHandler.onPrompt(permission);
        } else {
            Logger.wtf(TAG, "Permission was granted but no permissionHandler registered.");
        }
    }

    protected final void resetCms() {
        // With cmsLocale cleared, the next loadCmsIfLocaleChanged call loads again.
        cmsLocale = null;
        ContentManager.reset();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            if (permissionHandler != null) {
                // Only the first entry is read, because requestPermission always asks for a single
                // permission.
                permissionHandler.onPrompt(permissions[0]);
            } else {
                Logger.wtf(TAG, "Permission was granted but no permissionHandler registered.");
            }

        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // denied part, user can select again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                // The rationale flag is true when the user denied without choosing not to be asked
                // again.
                if (rationaleMessageId != -1) {
                    CustomToast.makeText(this, rationaleMessageId, 1).show();
                }
                if (permissionHandler != null) {
                    permissionHandler.onMessage(permissions[0]);
                } else {
                    Logger.wtf(TAG, "Permission was denied but no permissionHandler registered.");
                }

            } else {
                // block state, don't ask, only notify
                if (deniedMessageId != -1) {
                    // The rationale flag is false here, so the system will not show the prompt
                    // again.
                    CustomToast.makeText(this, deniedMessageId, 1).show();
                }
                if (permissionHandler != null) {
                    permissionHandler.onMessage(permissions[0]);
                } else {
                    Logger.wtf(TAG, "Permission was denied but no permissionHandler registered.");
                }
            }
        } else {
            // cancelled request
            Logger.wtf(TAG, "Permission request was cancelled");
            // Empty result arrays mean the prompt was interrupted; the callback gets a placeholder
            // instead of the permission name.
            if (permissionHandler != null) {
                permissionHandler.onMessage("Unknown permission");
            }
        }
    }

    @Override
    protected void onResume() {
        final Locale ln = Locale.getDefault();
        // The first resume in a process always enters this block because the static lastLocale
        // starts as null.
        if (lastLocale == null || !lastLocale.getLanguage().equals(ln.getLanguage())) {
            Logger.info(TAG, "Locale has changed");
            lastLocale = ln;

            final Profile currentProfile = ProfileManager.getInstance(this)
                    .getCurrentProfile();
            // Location sources are used in order only while no CMS locale is known: stored profile
            // coordinates, then the device location, then the IP lookup.
            if (cmsLocale == null && currentProfile != null && currentProfile.getLatitude() != null
                    && currentProfile.getLongitude() != null) {
                loadCmsForLocation(currentProfile.getLocation());
            } else if (cmsLocale == null) {
                // Set before the request because, when permission is already granted, the callback
                // runs synchronously and clears the flag before requestPermission returns.
                resolvingLocation = true;
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.permissionLocationInfo, -1, new StatusListener() {
                            @Override
                            public void onPrompt(String request) {
                                final LatLng location = getLastKnownLatLng();
                                if (location == null) {
                                    fetchLocationByIp();
                                } else {
                                    loadCmsForLocation(location);
                                }
                                resolvingLocation = false;
                            }

                            @Override
                            public void onMessage(String request) {
                                fetchLocationByIp();
                                resolvingLocation = false;
                            }
                        });

            } else {
                // Content already loaded: its country is kept and only the language changes, so a
                // loaded de_AT with English now selected loads en_AT.
                loadCms(new Locale(ln.getLanguage(), cmsLocale.getCountry()), FcmPrefs.getFallbackLocale(), null);
            }
        }
        // The location lookups and CMS loads started above finish asynchronously, after this call
        // returns.
        super.onResume();
    }
}
