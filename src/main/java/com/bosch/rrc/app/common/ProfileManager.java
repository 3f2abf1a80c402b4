/*
 * Keeps up to five saved device profiles plus a separate current profile, and mirrors them into
 * the private "rrc_profile" preferences file. Each field is stored under a key made of a field
 * prefix followed by the slot number 0–4 or the word current; loading, saving and deleting must
 * use identical key text. Loaded and added profiles are observed, so any setter call on them
 * reaches update. update finds the slot by serial number and writes it back, and if the serial
 * matches the current profile, it rewrites the current entry too. One shared instance is created
 * on first use and loads everything at once.
 */
package com.bosch.rrc.app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.bosch.rrc.app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ProfileManager implements Observer
{
    private static final String TAG = ProfileManager.class.getSimpleName();
    private static ProfileManager instance;
    private final SharedPreferences sp;
    /**
     * Five fixed slots, where null marks a free slot and the array position becomes the storage
     * key.
     */
    private Profile[] profiles;
    private Profile currentProfile;
    private Context context;

    private ProfileManager(final Context c)
    {
        profiles = new Profile[5];
        currentProfile = null;
        context = c;
        // Mode 0 is private mode, so the file belongs to this app alone.
        sp = context.getSharedPreferences("rrc_profile", 0);
        loadProfiles();
    }

    /**
     * Compares the serial exactly, without removing spaces, and returns -1 when no slot holds it.
     */
    private int indexOfSerialNumber(String serial)
    {
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] != null && profiles[i].getSerialNumber().equals(serial))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Created on the first call; the context given then is kept, and later context arguments are
     * ignored.
     */
    public static ProfileManager getInstance(Context c)
    {
        if (instance == null)
        {
            instance = new ProfileManager(c);
        }
        return instance;
    }

    /**
     * A stored entry counts as absent only when both serial and access code are missing, in which
     * case null is returned.
     */
    private Profile loadProfile(String key)
    {
        SharedPreferences pref = context.getSharedPreferences("rrc_profile", 0);
        // The observer is attached only at the end, so the setter calls below notify nobody and
        // trigger no saves while the profile is half built.
        Profile profile = new Profile("", "");
        profile.setSerialNumber(pref.getString("profile_serial_number_" + key, null));
        profile.setAccessCode(pref.getString("profile_access_code_" + key, null));
        if (profile.getSerialNumber() == null && profile.getAccessCode() == null)
        {
            return null;
        }
        // Falls back to the serial number when no display name was stored.
        profile.setDisplayName(pref.getString("profile_display_name_" + key, profile.getSerialNumber()));
        if (pref.contains("profile_latitude_" + key) && pref.contains("profile_longitude_" + key))
        {
            try
            {
                profile.setLatitude(Double.valueOf(pref.getString("profile_latitude_" + key, "-1")));
                profile.setLongitude(Double.valueOf(pref.getString("profile_longitude_" + key, "-1")));
            }
            catch (ClassCastException e)
            {
                pref.edit().remove("profile_longitude_" + key).remove("profile_latitude_" + key).commit();
            }
        }
        profile.setPassword(pref.getString("profile_password_" + key, ""));
        profile.setRememberPassword(pref.getBoolean("profile_remember_password_" + key, false));
        profile.setHedIndex(pref.getInt("profile_hed_index_" + key, -1));
        profile.setHedName(pref.getString("profile_hed_name_" + key, ""));
        profile.setPrice(pref.getFloat("profile_history_price_" + key, SettingsDefaults.getDefaultFactor()));
        profile.setMyGoal(pref.getFloat("profile_history_my_goal_" + key, 0));
        // Only the type and subtype names are read back. Profile recomputes the indexes from them
        // against the current locale's strings, so the saved index keys are not used when loading.
        profile.setEnergyType(context, pref.getString("profile_history_energytype_name_" + key, ""));
        profile.setShowAsGasUsage(pref.getBoolean("profile_history_show_as_gas_usage_" + key, false));
        profile.setEnergySubtype(context, pref.getString("profile_history_energysubtype_name_" + key, ""));
        // This key text must stay identical in saveProfile, saveProfileAt and deleteProfilePrefs.
        profile.setRefreshed(pref.getBoolean("profile_hisotry_refreshed_" + key, false));
        profile.addObserver(this);
        return profile;
    }

    private void loadProfiles()
    {
        // The current profile is loaded as its own object, separate from any slot that holds the
        // same serial.
        currentProfile = loadProfile("current");
        for (int i = 0; i < profiles.length; i++)
        {
            profiles[i] = loadProfile(String.valueOf(i));
        }
    }

    /**
     * Removes, in one commit, every key a save can write for this key, including the index keys
     * that loading never reads.
     */
    private void deleteProfilePrefs(String key)
    {
        final SharedPreferences.Editor editor = sp.edit();
        editor.remove("profile_display_name_" + key);
        editor.remove("profile_serial_number_" + key);
        editor.remove("profile_access_code_" + key);
        editor.remove("profile_longitude_" + key);
        editor.remove("profile_latitude_" + key);
        editor.remove("profile_password_" + key);
        editor.remove("profile_remember_password_" + key);
        editor.remove("profile_hed_index_" + key);
        editor.remove("profile_hed_name_" + key);
        editor.remove("profile_history_price_" + key);
        editor.remove("profile_history_my_goal_" + key);
        editor.remove("profile_history_energytype_name_" + key);
        editor.remove("profile_history_energytype_index_" + key);
        editor.remove("profile_history_show_as_gas_usage_" + key);
        editor.remove("profile_history_energysubtype_name_" + key);
        editor.remove("profile_history_energysubtype_index_" + key);
        editor.remove("profile_hisotry_refreshed_" + key);
        editor.commit();
    }

    /**
     * Writes the whole profile in one commit; commit is synchronous and blocks the caller until
     * the file is written.
     */
    private void saveProfile(Profile p, String key)
    {
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("profile_display_name_" + key, p.getDisplayName());
        editor.putString("profile_serial_number_" + key, p.getSerialNumber());
        editor.putString("profile_access_code_" + key, p.getAccessCode());

        // Without a location, both coordinate keys are removed, so a later load leaves the
        // coordinates null.
        if (p.hasLocation()) {
            editor.putString("profile_longitude_" + key, Double.toString(p.getLongitude()));
            editor.putString("profile_latitude_" + key, Double.toString(p.getLatitude()));
        } else {
            editor.remove("profile_longitude_" + key).remove("profile_latitude_" + key);
        }

        // The password is stored only when remember is set; otherwise an empty string is written,
        // which Profile.setPassword ignores on load.
        if (p.isRememberPassword())
        {
            editor.putString("profile_password_" + key, p.getPassword());
        }
        else
        {
            editor.putString("profile_password_" + key, "");
        }

        editor.putBoolean("profile_remember_password_" + key, p.isRememberPassword());
        editor.putInt("profile_hed_index_" + key, p.getHedIndex());
        editor.putString("profile_hed_name_" + key, p.getHedName());
        editor.putFloat("profile_history_price_" + key, p.getPrice());
        editor.putFloat("profile_history_my_goal_" + key, p.getMyGoal());
        editor.putString("profile_history_energytype_name_" + key, p.getEnergyType());
        editor.putInt("profile_history_energytype_index_" + key, p.getEnergyTypeIndex());
        editor.putBoolean("profile_history_show_as_gas_usage_" + key, p.isShowAsGasUsage());
        editor.putString("profile_history_energysubtype_name_" + key, p.getEnergySubtype());
        editor.putInt("profile_history_energysubtype_index_" + key, p.getEnergySubtypeIndex());
        editor.putBoolean("profile_hisotry_refreshed_" + key, p.isRefreshed());
        editor.commit();
    }

    /**
     * Same key layout as saveProfile but for a numbered slot; -1 (no slot found) and indexes of 5
     * or more are ignored.
     */
    private void saveProfileAt(int index)
    {
        if (index == -1 || index >= 5)
        {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("profile_display_name_" + String.valueOf(index), profiles[index].getDisplayName());
        editor.putString("profile_serial_number_" + String.valueOf(index), profiles[index].getSerialNumber());
        editor.putString("profile_access_code_" + String.valueOf(index), profiles[index].getAccessCode());

        if (profiles[index].hasLocation()) {
            editor.putString("profile_longitude_" + index, Double.toString(profiles[index].getLongitude()));
            editor.putString("profile_latitude_" + index, Double.toString(profiles[index].getLatitude()));
        } else {
            editor.remove("profile_longitude_" + index).remove("profile_latitude_" + index);
        }

        if (profiles[index].isRememberPassword())
        {
            editor.putString("profile_password_" + index, profiles[index].getPassword());
        }
        else
        {
            editor.putString("profile_password_" + index, "");
        }
        editor.putBoolean("profile_remember_password_" + String.valueOf(index), profiles[index].isRememberPassword());
        editor.putInt("profile_hed_index_" + String.valueOf(index), profiles[index].getHedIndex());
        editor.putString("profile_hed_name_" + String.valueOf(index), profiles[index].getHedName());
        editor.putFloat("profile_history_price_" + String.valueOf(index), profiles[index].getPrice());
        editor.putFloat("profile_history_my_goal_" + String.valueOf(index), profiles[index].getMyGoal());
        editor.putString("profile_history_energytype_name_" + String.valueOf(index), profiles[index].getEnergyType());
        editor.putInt("profile_history_energytype_index_" + String.valueOf(index), profiles[index].getEnergyTypeIndex());
        editor.putBoolean("profile_history_show_as_gas_usage_" + String.valueOf(index), profiles[index].isShowAsGasUsage());
        editor.putString("profile_history_energysubtype_name_" + String.valueOf(index), profiles[index].getEnergySubtype());
        editor.putInt("profile_history_energysubtype_index_" + String.valueOf(index), profiles[index].getEnergySubtypeIndex());
        editor.putBoolean("profile_hisotry_refreshed_" + String.valueOf(index), profiles[index].isRefreshed());
        editor.commit();
    }

    public Profile getCurrentProfile()
    {
        return currentProfile;
    }

    /**
     * Matches by serial number only; the access code is not compared.
     */
    public Profile findMatching(Profile profile)
    {
        if (profile == null) {
            return null;
        }
        return findBySerialNumber(profile.getSerialNumber());
    }

    public Profile findByAccessCode(String accessCode)
    {
        for (int i = 0; i < profiles.length; i++)
        {
            // Spaces are removed from the argument before comparing, because stored codes never
            // contain spaces.
            if (profiles[i] != null && profiles[i].getAccessCode().equals(accessCode.replace(" ", "")))
            {
                return profiles[i];
            }
        }
        return null;
    }

    public Profile findBySerialNumber(String deviceSerialNumber)
    {
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] != null && profiles[i].getSerialNumber().equals(deviceSerialNumber.replace(" ", "")))
            {
                return profiles[i];
            }
        }
        return null;
    }

    /**
     * Returns a new list of the occupied slots in slot order; changing the list leaves the slots
     * as they are.
     */
    public List<Profile> getProfiles()
    {
        List<Profile> list = new ArrayList<Profile>();
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] != null)
            {
                list.add(profiles[i]);
            }
        }
        return list;
    }

    public boolean isEmpty()
    {
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] != null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when all five slots are taken, in which case addProfile adds nothing.
     */
    public boolean isFull()
    {
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] == null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses Profile.equals, so serial number and access code must both match.
     */
    public boolean contains(Profile deviceProfile)
    {
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] != null && profiles[i].equals(deviceProfile))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The serial is compared as given, unlike in findBySerialNumber, so pass it without spaces.
     * Only the first matching slot is cleared, and the current profile is left as it is.
     */
    public void removeProfile(String deviceSerialNumber)
    {
        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] != null && profiles[i].getSerialNumber().equals(deviceSerialNumber))
            {
                deleteProfilePrefs(String.valueOf(i));
                profiles[i] = null;
                break;
            }
        }
    }

    /**
     * Stores the reference and writes it under the current key; the profile is not registered as
     * observed here.
     */
    public void setCurrentProfile(Profile p)
    {
        currentProfile = p;
        saveProfile(p, "current");
    }

    /**
     * Nothing is added while SettingsDefaults reports location as disabled. Otherwise the profile
     * takes the first free slot, is observed and is saved; when all five slots are taken, it is
     * dropped without notice.
     */
    public void addProfile(Profile profile)
    {
        if (!SettingsDefaults.isLocationEnabled()) {
            return;
        }

        for (int i = 0; i < profiles.length; i++)
        {
            if (profiles[i] == null)
            {
                profiles[i] = profile;
                profile.addObserver(this);
                saveProfile(profile, String.valueOf(i));
                break;
            }
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // Called synchronously from Profile.notifyChanged, on the thread that changed the profile.
        Profile p = (Profile) observable;
        Logger.info(TAG, "Profile: " + p.getSerialNumber() + " has changed");
        // For example, a price change on the profile in slot 2 finds index 2 and rewrites the keys
        // ending in 2. A profile that is in no slot gives -1, so no slot keys are written.
        int index = indexOfSerialNumber(p.getSerialNumber());
        saveProfileAt(index);
        if (index != -1 && index < 5)
        {
            profiles[index] = p;
        }
        Profile current = getCurrentProfile();
        // When the serial matches the current profile's, the changed object becomes the current
        // profile and is also saved under the current key.
        if ((current != null) && ((current.getSerialNumber().equals(p.getSerialNumber()))))
        {
            setCurrentProfile(p);
        }
    }
}
