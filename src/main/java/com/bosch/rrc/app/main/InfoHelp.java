/*
 * Builds a help screen from two lists of titled URLs supplied by the content provider, one for
 * info links and one for videos. Each onResume clears both categories, sets pendingLoads to two,
 * increments loadGeneration and starts both loads. Each current callback either adds one clickable
 * preference per map key or shows the invalid-content notice, and then ends a load step; progress
 * turns off after the second step. Callbacks from an older generation are dropped, and tapping an
 * entry looks its title up in the matching map and opens that URL.
 */
package com.bosch.rrc.app.main;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.util.content.ContentManager;
import com.bosch.rrc.app.util.content.FailableCallback;
import com.bosch.tt.bosch.control.R;

import java.util.HashMap;

/**
 * InfoHelp shows the info links and videos loaded from the content store
 */
public class InfoHelp extends NefitPreferenceActivity {

    private PreferenceCategory infoUrlsCategory;
    private PreferenceCategory videosCategory;
    private boolean tracked = false;
    private static final String TAG = InfoHelp.class.getSimpleName();

    /**
     * Title-to-URL maps; each current-generation result replaces its map, and the click listeners
     * read from it.
     */
    private HashMap<String, String> videos = new HashMap<String, String>();
    private HashMap<String, String> infoUrls = new HashMap<String, String>();

    private int pendingLoads;
    /**
     * Incremented on every resume; each load captures its value when it starts and compares it
     * when a callback arrives.
     */
    private int loadGeneration;

    private void onLoadStepDone() {
        --pendingLoads;

        if (pendingLoads == 0) {
            NefitActivity.setActivityProgress(this, false);
        }
    }

    private void loadInfoUrls() {
        // Example: a resume sets the generation to 1, the screen pauses and resumes again, raising
        // it to 2, and then the first reply arrives; it sees 1 != 2 and returns, so it neither
        // adds duplicate rows nor counts against the two steps of the new round.
        final int generation = loadGeneration;
        ContentManager.getProvider().loadHelpUrls(new FailableCallback<HashMap<String, String>>() {
            @Override
            public void onValue(HashMap<String, String> result) {
                if (generation != loadGeneration) {
                    return;
                }
                infoUrls = result;
                Preference tmpPref;

                // One clickable row per key, titled with the key, in HashMap iteration order.
                for (String key : infoUrls.keySet()) {
                    tmpPref = new Preference(InfoHelp.this);
                    tmpPref.setTitle(key);
                    tmpPref.setLayoutResource(R.layout.preference_layout_clickable);
                    tmpPref.setOnPreferenceClickListener(infoUrlClickListener);

                    infoUrlsCategory.addPreference(tmpPref);
                }

                onLoadStepDone();
            }

            @Override
            public void onReady() {
                // A failure still counts as a finished load step, so progress can turn off.
                if (generation != loadGeneration) {
                    return;
                }
                showContentInvalid(InfoHelp.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void loadVideos() {
        final int generation = loadGeneration;
        ContentManager.getProvider().loadVideoUrls(new FailableCallback<HashMap<String, String>>() {
            @Override
            public void onValue(HashMap<String, String> result) {
                if (generation != loadGeneration) {
                    return;
                }
                videos = result;
                Preference tmpPref;

                for (String key : videos.keySet()) {
                    tmpPref = new Preference(InfoHelp.this);
                    tmpPref.setTitle(key);
                    tmpPref.setLayoutResource(R.layout.preference_layout_clickable);
                    tmpPref.setOnPreferenceClickListener(videoClickListener);
                    videosCategory.addPreference(tmpPref);
                }

                onLoadStepDone();
            }

            @Override
            public void onReady() {
                if (generation != loadGeneration) {
                    return;
                }
                showContentInvalid(InfoHelp.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflatePreferences(R.xml.info_help);

        infoUrlsCategory = (PreferenceCategory) findPreference(
                getString(R.string.info_help_prefcat_infoUrls));
        videosCategory = (PreferenceCategory) findPreference(
                getString(R.string.info_help_prefcat_videos));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the tracked flag is set does pausing reset the repository watchdog limit to
        // 60, and clearing the flag means the reset happens once per setting.
        if (tracked) {
            dataRepository.setWatchdogLimit(60);
            tracked = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NefitActivity.setActivityProgress(this, true);

        // Clearing before reloading keeps rows from piling up across repeated resumes.
        infoUrlsCategory.removeAll();
        videosCategory.removeAll();
        pendingLoads = 2;
        ++loadGeneration;

        loadVideos();
        loadInfoUrls();
    }

    /*
     * Opens the URL of the clicked video
     */
    private Preference.OnPreferenceClickListener videoClickListener =
            new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The row title is the map key, so this lookup finds the URL that was stored
                    // for that row.
                    openUrl(videos.get(preference.getTitle()));

                    return true;
                }
            };
    /*
     * Opens the URL of the clicked info link
     */
    private Preference.OnPreferenceClickListener infoUrlClickListener =
            new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    openUrl(infoUrls.get(preference.getTitle()));

                    return true;
                }
            };
}
