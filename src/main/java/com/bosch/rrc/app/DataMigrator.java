package com.bosch.rrc.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.nefit.hed.HedProfileManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;

import java.io.File;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

/**
 * Migrates data stored by older app versions.
 *
 * Conversion steps guarded by a key are run only once. The last conversion is stored in the default shared
 * preferences.
 */

public class DataMigrator {

    private static final String TAG = "a";

    /**
     * One migration step; runOnce executes it at most once per stored key.
     */
    private interface MigrationStep {
        void run(Context context);
    }

    // keys used by data migration
    private static final String CONVERT_225_TO_300 = "convert_225_to_300_key";
    private static final String HED_V2 = "HED_V2";
    private static final String HISTORY_TO_MULTIPLE_RRC = "history_to_multiple_rrc";

    private static final String KEY_LAST_CONVERSION_BY_RRC_CODE = "last_conversion_by";
    private static final String KEY_DATA_VERSION = "data_version";

    /**
     * The Android context
     */
    private final Context context;

    /**
     * The shared preferences
     */
    private final SharedPreferences prefs;


    /**
     * Constructor with parameter. Sets Android context.
     *
     * @param context The Android context
     */
    private DataMigrator(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Execute data migration. Checks, if data migration is necessary.
     *
     * @param context The Android context
     */
    public static void migrate(Context context) {
        new DataMigrator(context).runMigrations();
    }

    /**
     * Runs the migration steps needed for the data version stored by the last conversion.
     */
    private synchronized void runMigrations() {
        // -1 when no version was ever stored, so a fresh install also takes the first branch
        // below.
        final int latestConversionStep = getLastConversionVersion();

        int version = latestConversionStep;

        // Versions below 89 run the steps chosen by brand id. In both keyed sets the serial
        // settings step runs before the HED step, because the HED step deletes the pass_rem file
        // that the serial step reads.
        if (version < 89) {
            final int brandId = FcmPrefs.getAppBrandId();
            if (brandId == 4) {
                migrateSettingsToProfile(context);
                migrateHedV2(context);
                migrateHistoryToMultiple(context);
            } else if (brandId == 11) {
                migrateSerialSettingsLegacy(context);
                migrateHedV2Legacy(context);
                migrateHistoryLegacy(context);
            } else {
                migrateProfileLegacy(context);
            }
            // Lets the cleanup for 89 below run in the same pass.
            version = 89;
        }

        // Reached from the branch above, or when 89 was stored earlier. Once 119 is stored nothing
        // above runs again, so the runOnce flags are dropped.
        if (version == 89) {
            // remove the keys of the single migration steps
            clearLegacyKeys(context);
        }

        // Written only after all steps return. If the process stops earlier, steps without a key,
        // such as migrateProfileLegacy, repeat on the next launch, while keyed steps that finished
        // are skipped. Every run ends at 119, so later launches run no step.
        prefs.edit().putInt(KEY_LAST_CONVERSION_BY_RRC_CODE, 119).commit();
        prefs.edit().putInt(KEY_DATA_VERSION, 1).commit();
    }

    /**
     * Run a specific migration step only once. Calls the given function when the given key was not found in
     * global preferences.
     *
     * @param context The android application context
     * @param key     The key of the migration step. Has to be defined as constant.
     * @param callback   The callback function to be executed when the first run has not been done yet
     */
    private void runOnce(Context context, String key, MigrationStep callback) {
        // The key is set only when the callback returns normally, and that includes its early
        // returns for a missing profile. A thrown exception is printed and leaves the key unset,
        // yet runMigrations still stores the new version afterwards.
        try {
            if (! prefs.getBoolean(key, false)) {
                callback.run(context);
                prefs.edit().putBoolean(key, true).commit();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Moves the home entrance detection settings into the current profile and its stored counterpart, removes the
     * old preference files and registers the HED again (after reading the location from the gateway if HED is on).
     *
     * @param context the Android context
     */
    private void migrateHedSettings(Context context) {
        // Without any profile there is nothing to attach the settings to, and the old files stay
        // in place.
        Profile currentProfile = getPrimaryProfile(context);
        if (currentProfile == null) {
            return;
        }
        Profile currentCounterprofile = findProfileCounterpart(context, currentProfile);
        SharedPreferences settingsHomeEntranceDetectionPrefs = context.getSharedPreferences(
                "settingsHomeEntranceDetection", Context.MODE_PRIVATE);
        SharedPreferences nefitPrefs = context.getSharedPreferences("rrc_profile", 0);
        // With HED off both profiles get index -1 and an empty name.
        int currentHedIndex = -1;
        String currentHedName = "";
        boolean isHED = settingsHomeEntranceDetectionPrefs.getBoolean("settings_homeentrancedetection", false);
        if (isHED) {
            currentHedIndex = settingsHomeEntranceDetectionPrefs.getInt("hedId", -1);
            currentHedName = settingsHomeEntranceDetectionPrefs.getString("hedName", "");
        }
        currentProfile.setHedIndex(currentHedIndex);
        currentProfile.setHedName(currentHedName);

        Logger.debug(TAG, "setHEDIndex for currentprofile:" + currentHedIndex);
        if (currentCounterprofile != null) {
            currentCounterprofile.setHedIndex(currentHedIndex);
            currentCounterprofile.setHedName(currentHedName);

            Logger.debug(TAG, "setHEDIndex for profile of list:" + currentHedIndex);
        }
        // The old values are read above, before these files are deleted; moving the deletion
        // earlier would lose them.
        clearPrefs(context, "nonresponsivelocationchangedpreference");
        clearPrefs(context, "pass_rem");
        clearPrefs(context, "ReceiveTransitionsIntentService");
        clearPrefs(context, "settingsHomeEntranceDetection");
        clearPrefs(context, "SHARED_PREFS_BOOTCOMPLETED");

        final String key = "profile_hed_subscribed_current";
        nefitPrefs.edit().remove(key).commit();

        // With HED on, reregistration waits until LocationSyncTask has read the location from the
        // gateway; otherwise it happens now.
        if (isHED) {
            new LocationSyncTask(this, context, currentProfile).execute();
        } else {
            HedProfileManager.reregisterAll(context);
        }
    }

    // RRC 2.2.5 -> 3.0.0
    private void migrateSettingsToProfile(Context context) {
        migrateSerialSettings(context);
    }

    private void migrateHedV2(final Context context) {
        runOnce(context, HED_V2, new MigrationStep() {
            @Override
            public void run(Context context) {
                migrateHedSettings(context);
            }
        });
    }

    /**
     * Old goals are stored as integers and scaled by a factor chosen by gas type.
     */
    private void migrateHistoryToMultiple(Context context) {
        runOnce(context, HISTORY_TO_MULTIPLE_RRC, new MigrationStep() {
            @Override
            public void run(Context context) {
                Profile currentProfile = getPrimaryProfile(context);
                if (currentProfile == null) {
                    return;
                }

                Profile currentCounterprofile = findProfileCounterpart(context, currentProfile);
                String historySP = "history_shared_prefs";
                SharedPreferences historyPrefs = context.getSharedPreferences(historySP, 0);

                // migrate history
                currentProfile.setPrice(historyPrefs.getFloat("history_gas_price", SettingsDefaults.getDefaultFactor()));
                currentProfile.setEnergyType(context, context.getString(R.string.history_energy_kwh));
                int gasType = historyPrefs.getInt("gas_type_usage_id", 0);
                // Example: a goal of 10 becomes 245.44445 when gas type is 1, and 81.25 otherwise,
                // including when the key is missing.
                if (gasType == 1) {
                    currentProfile.setEnergySubtype(context, context.getString(R.string.history_energy_m3_lpg));
                    currentProfile.setMyGoal(historyPrefs.getInt("history_my_goal", 0) * 24.544445F);
                } else {
                    currentProfile.setEnergySubtype(context, context.getString(R.string.history_energy_m3_naturalgas));
                    currentProfile.setMyGoal(historyPrefs.getInt("history_my_goal", 0) * 8.125F);
                }
                // The counterpart copies the converted values instead of rereading the old
                // preferences, which are cleared below.
                if (currentCounterprofile != null) {
                    currentCounterprofile.setPrice(currentProfile.getPrice());
                    currentCounterprofile.setMyGoal(currentProfile.getMyGoal());
                    currentCounterprofile.setEnergyType(context, currentProfile.getEnergyType());
                    currentCounterprofile.setEnergySubtype(context, currentProfile.getEnergySubtype());
                }

                clearPrefs(context, historySP);
            }
        });

    }

    private void migrateProfileLegacy(Context context) {
        Profile profile = getPrimaryProfile(context);
        if (profile == null) {
            return;
        }
        Profile counterpart = findProfileCounterpart(context, profile);

        SharedPreferences preferences =
                context.getSharedPreferences("rrc_profile", 0);

        String history = "history_shared_prefs";
        SharedPreferences historyPrefs =
                context.getSharedPreferences(history, 0);

        // remove stored latitudes and longitudes
        String latitude = String.format("profile_latitude_%s", "current");
        preferences.edit().remove(latitude).commit();
        String longitude = String.format("profile_longitude_%s", "current");
        preferences.edit().remove(longitude).commit();

        // Numbered keys 0 to 4, e.g. profile_latitude_0.
        for (int cont = 0; cont < 5; cont++) {
            latitude = String.format("profile_latitude_%s", cont);
            preferences.edit().remove(latitude).commit();
            longitude = String.format("profile_longitude_%s", cont);
            preferences.edit().remove(longitude).commit();
        }

        // Not guarded by a key here, so it runs on every pass through this branch.
        migrateHedSettings(context);

        // history
        // 1. Show energy as?
        String showAsEnergy = historyPrefs.getString("show_as_default", "");
        profile.setEnergyType(context, showAsEnergy);

        // 2. Show as gas usage?
        boolean showAsGasUsage = historyPrefs.getBoolean("show_as_gas_usage", true);
        profile.setShowAsGasUsage(showAsGasUsage);

        // 3. Gas/Gas LPG -  Natural?
        String gasLPG = historyPrefs.getString("type_default", "");
        profile.setEnergySubtype(context, gasLPG);

        // 4. My goal
        float myGoal = historyPrefs.getFloat("history_my_goal", 0.0f);
        profile.setMyGoal(myGoal);

        // 5. Price
        float price = historyPrefs.getFloat("history_price", 0.0f);
        // Indices are read only after the type and subtype were set above. Example with price 0.5:
        // index 2 with subtype 0 gives 4.0625, subtype 1 gives 12.2722225, index 1 gives about
        // 0.1465; any other type keeps 0.5.
        int energyTypeIndex = profile.getEnergyTypeIndex();
        int energySubtypeIndex = profile.getEnergySubtypeIndex();
        // $energyTypeIndex == Gas and  $energySubtypeIndex == Natural:
        if (energyTypeIndex == 2 && energySubtypeIndex == 0) {
           price = 8.125f * price;
        }
        // $energyTypeIndex == Gas and  $energySubtypeIndex == LPG:
        else if (energyTypeIndex == 2 && energySubtypeIndex == 1) {
            price = 24.544445f * price;
        }
        // $energyTypeIndex == Oil
        else if (energyTypeIndex == 1) {
            price = 0.29307106f * price;
        }
        profile.setPrice(price);

        if (counterpart != null) {
            counterpart.setPrice(profile.getPrice());
            counterpart.setMyGoal(profile.getMyGoal());
            counterpart.setEnergyType(context, profile.getEnergyType());
            counterpart.setShowAsGasUsage(profile.isShowAsGasUsage());
            counterpart.setEnergySubtype(context, profile.getEnergySubtype());
        }

        // Clear History reference
        clearPrefs(context, history);
    }

   /**
    * Removes only the runOnce flags; migrated data is kept.
    */
   private void clearLegacyKeys(Context context) {
        prefs.edit()
                .remove(CONVERT_225_TO_300)
                .remove(HED_V2)
                .remove(HISTORY_TO_MULTIPLE_RRC)
                .commit();
    }

    private void migrateSerialSettings(Context context) {
        runOnce(context, CONVERT_225_TO_300, new MigrationStep() {
            @Override
            public void run(Context context) {
                ProfileManager profileManager = ProfileManager.getInstance(context);
                // The display name is the serial number. An empty serial still becomes the current
                // profile but is not added to the list.
                Profile profile = new Profile("", "");

                // This local prefs shadows the field, so the clear below affects myPrefs only, not
                // the default preferences holding the step keys.
                SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                profile.setSerialNumber(prefs.getString("name_serial", ""));
                profile.setDisplayName(profile.getSerialNumber());
                profile.setPassword(prefs.getString("alt_Psw", ""));
                profile.setAccessCode(prefs.getString("et_access_code", ""));
                SharedPreferences passRemSharedPref = context.getSharedPreferences("pass_rem", Context.MODE_PRIVATE);
                profile.setRememberPassword(passRemSharedPref.getBoolean("rem_check", false));

                profileManager.setCurrentProfile(profile);

                if (!profileManager.contains(profile) && !profile.getSerialNumber().equals("")) {
                    profileManager.addProfile(profile);
                }

                prefs.edit().clear().commit();
                passRemSharedPref.edit().clear().commit();
            }
        });
    }

    /**
     * Runs {@link #migrateSerialSettings(Context)}.
     *
     * @param context application context
     */
    private void migrateSerialSettingsLegacy(Context context) {
        migrateSerialSettings(context);
    }

    /**
     * Runs the HED settings migration once.
     *
     * @param context application context
     */
    private void migrateHedV2Legacy(Context context) {
        runOnce(context, HED_V2, new MigrationStep() {
            @Override
            public void run(Context context) {
                migrateHedSettings(context);
            }
        });
    }

    /**
     * Moves the history settings into the current profile and its counterpart.
     *
     * @param context application context
     */
    private void migrateHistoryLegacy(Context context) {
        Profile profile = getPrimaryProfile(context);
        if (profile == null) {
            return;
        }
        Profile counterpart = findProfileCounterpart(context, profile);

        String historySP = "history_shared_prefs";
        SharedPreferences historyPrefs = context.getSharedPreferences(historySP, 0);

        // migrate history
        profile.setPrice(historyPrefs.getFloat("history_gas_price", SettingsDefaults.getDefaultFactor()));
        profile.setEnergyType(context, context.getString(R.string.history_energy_kwh));
        // Unlike migrateHistoryToMultiple, the goal is taken without scaling, e.g. 10 stays 10.
        profile.setMyGoal(historyPrefs.getInt("history_my_goal", 0));
        if (counterpart != null) {
            counterpart.setPrice(profile.getPrice());
            counterpart.setMyGoal(profile.getMyGoal());
            counterpart.setEnergyType(context, profile.getEnergyType());
        }

        clearPrefs(context, historySP);
    }

    /**
     * Current profile, else the first stored one; null when no profile exists.
     */
    private Profile getPrimaryProfile(Context context) {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        Profile profile = profileManager.getCurrentProfile();
        if(profile == null && !profileManager.isEmpty()) {
            profile = profileManager.getProfiles().get(0);
        }
        return profile;
    }

    /**
     * Returns the last conversion step done
     *
     * @return the last conversion step done
     */
    private int getLastConversionVersion() {
        return prefs.getInt(KEY_LAST_CONVERSION_BY_RRC_CODE, -1);
    }

    /**
     * Looks up the stored profile with the same serial number. Returns null when none matches or
     * when currentProfile is null.
     */
    private Profile findProfileCounterpart(Context context, Profile currentProfile) {
        Profile currentCounterProfile = null;

        if (currentProfile == null) {
            return currentCounterProfile;
        }

        ProfileManager profileManager = ProfileManager.getInstance(context);
        currentCounterProfile = profileManager.findBySerialNumber(currentProfile.getSerialNumber());
        return currentCounterProfile;
    }

    /**
     * Clears out global stored data. Removes all values associated with given {@code prefName}.
     * This will also try to delete the internal shared preferences file.
     *
     * @param context The Android context
     * @param prefName preferences file name
     */
    private void clearPrefs(Context context, String prefName) {
        // Committing the cleared editor first also empties the cached in-process instance.
        // Deleting only the file would leave the old values readable until the process restarts.
        // The delete result is ignored.
        context.getSharedPreferences(prefName, 0).edit().clear().commit();

        final File prefFolder = new File(context.getFilesDir().getParent(), "shared_prefs");
        // E.g. pass_rem maps to shared_prefs/pass_rem.xml beside the files directory.
        final File prefFile = new File(prefFolder, String.format("%s.xml", prefName));
        if (prefFile.exists()) {
            prefFile.delete();
        }
    }

}
