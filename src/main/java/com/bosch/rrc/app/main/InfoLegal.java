/*
 * Shows a legal information screen with a terms entry, whose title comes from the content
 * provider, and a category of titled legal URLs. onResume clears the category, sets pendingLoads
 * to two, increments loadGeneration and starts both loads; callbacks from an earlier round are
 * ignored by comparing generations. Each finished current load counts down, and progress turns off
 * after both have finished. Tapping a legal entry opens the URL stored under its title.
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

public class InfoLegal extends NefitPreferenceActivity {

    private Preference tosPreference;
    private PreferenceCategory legalUrlsCategory;
    private boolean tracked = false;

    /**
     * Maps each legal link title to its URL; each current-generation result replaces it, and
     * legalUrlClickListener reads from it.
     */
    private HashMap<String, String> legalUrls = new HashMap<String, String>();

    private int pendingLoads;
    private int loadGeneration;

    private void loadLegalUrls() {
        final int generation = loadGeneration;
        ContentManager.getProvider().loadLegalUrls(new FailableCallback<HashMap<String, String>>() {
            @Override
            public void onValue(HashMap<String, String> result) {
                if (generation != loadGeneration) {
                    return;
                }
                legalUrls = result;

                // An empty map removes the whole category from the screen, while a non-empty one
                // adds it back, because an earlier empty result may have removed it, and then
                // fills it with one clickable row per key.
                if (legalUrls.keySet().size() < 1) {
                    getPreferenceScreen().removePreference(legalUrlsCategory);
                } else {
                    getPreferenceScreen().addPreference(legalUrlsCategory);

                    Preference tmpPref;
                    for (String key : legalUrls.keySet()) {
                        tmpPref = new Preference(InfoLegal.this);
                        tmpPref.setTitle(key);
                        tmpPref.setLayoutResource(R.layout.preference_layout_clickable);
                        tmpPref.setOnPreferenceClickListener(legalUrlClickListener);
                        legalUrlsCategory.addPreference(tmpPref);
                    }
                }

                onLoadStepDone();
            }

            @Override
            public void onReady() {
                if (generation != loadGeneration) {
                    return;
                }
                showContentInvalid(InfoLegal.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void loadTosTitle() {
        final int generation = loadGeneration;
        ContentManager.getProvider().loadTerms(new FailableCallback<String>() {
            @Override
            public void onValue(String result) {
                if (generation != loadGeneration) {
                    return;
                }
                // The terms entry keeps its preference from the XML; only its title is replaced
                // with the provider's text.
                tosPreference.setTitle(result);
                onLoadStepDone();
            }

            @Override
            public void onReady() {
                if (generation != loadGeneration) {
                    return;
                }
                showContentInvalid(InfoLegal.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void onLoadStepDone() {
        --pendingLoads;

        if (pendingLoads == 0) {
            NefitActivity.setActivityProgress(this, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflatePreferences(R.xml.info_legal_info);

        legalUrlsCategory = (PreferenceCategory) findPreference(
                getString(R.string.info_legal_prefcat_Urls));

        tosPreference = findPreference(getString(R.string.info_legal_pref_Tos));
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (tracked) {
            dataRepository.setWatchdogLimit(60);
            tracked = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NefitActivity.setActivityProgress(this, true);
        // Only the legal category is emptied; the terms entry stays in place and receives a fresh
        // title.
        legalUrlsCategory.removeAll();
        pendingLoads = 2;
        // Incrementing the generation makes any callback still pending from an earlier resume
        // return without touching the screen or pendingLoads.
        ++loadGeneration;
        loadLegalUrls();
        loadTosTitle();
    }

    /*
     * Opens the URL of the clicked legal link
     */
    Preference.OnPreferenceClickListener legalUrlClickListener =
            new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    openUrl(legalUrls.get(preference.getTitle()));

                    return true;
                }
            };
}
