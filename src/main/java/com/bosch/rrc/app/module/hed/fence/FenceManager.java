/*
 * Keeps fences in a private SharedPreferences file: each fence's JSON is stored under its name,
 * the set of all names under FENCES_KEY, and the last issued id under LAST_ID_KEY.
 * getOrCreateFence either loads a stored fence or creates one with the next id. In both cases it
 * subscribes the manager as observer, so every setState on a returned instance writes the fence
 * back through update and saveFence. The single instance is built from the first Context passed to
 * getInstance.
 */
package com.bosch.rrc.app.module.hed.fence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class FenceManager implements Observer {

    private static final String LAST_ID_KEY = "LAST_ID_KEY";
    private static final String FENCES_KEY = "FENCES_KEY";

    private static FenceManager instance;
    private final SharedPreferences preferences;
    private int lastId;


    private FenceManager(final Context context){
        preferences = context.getSharedPreferences(".FenceManager", Context.MODE_PRIVATE);
        // On a fresh install the counter starts at 100, so the first fence created gets id 101.
        // The counter is read only here; afterwards it lives in memory and is written back each
        // time a fence is created.
        lastId = preferences.getInt(LAST_ID_KEY, 100);
    }

    public static FenceManager getInstance(Context context){
        if(instance == null){
            instance = new FenceManager(context);
        }
        return instance;
    }

    /**
     * Overwrites the entry keyed by the fence name with its current JSON. commit writes
     * synchronously and reports whether the write succeeded.
     */
    private boolean saveFence(final Fence fence){
        return preferences.edit().
                putString(fence.getName(), fence.toJson()).commit();
    }

    public boolean hasFenceWithId(final int id){
        for(Fence fence : getFences()){
            if(fence.getState() == id){
                return true;
            }
        }
        return false;
    }

    public synchronized Fence getOrCreateFence(String name){
        Fence fence = null;
        if(hasFence(name)){
            // fromJson yields null for stored text it cannot parse, and the code then falls
            // through to creating a fresh fence with a new id under the same name.
            fence = Fence.fromJson(preferences.getString(name, ""));
        }

        if(fence == null){
            lastId += 1;
            fence = new Fence(lastId, name);
            saveFence(fence);
            // The set is copied before adding, because SharedPreferences does not allow modifying
            // the set instance it returns.
            Set<String> fences = new HashSet<>(preferences.getStringSet(FENCES_KEY, new HashSet<String>()));
            fences.add(fence.getName());
            // The name set and the id counter are committed together in one edit; the fence JSON
            // itself was already committed by saveFence.
            preferences.edit().
                    putStringSet(FENCES_KEY, fences).
                    putInt(LAST_ID_KEY, lastId).
                    commit();
        }

        fence.addObserver(this);
        return fence;
    }


    /**
     * Each stored name goes through getOrCreateFence, so every returned fence is a new object
     * registered with this manager. A name whose JSON fails to parse is recreated with a new id.
     * The list follows the set's iteration order.
     */
    public List<Fence> getFences(){

        Set<String> fences = preferences.getStringSet(FENCES_KEY, new HashSet<String>());
        List<Fence> geofences = new ArrayList<>(fences.size());

        for(String fence : fences){
            geofences.add(getOrCreateFence(fence));
        }

        return geofences;
    }

    public boolean hasFence(String name){
        return preferences.contains(name);
    }

    public synchronized boolean removeFence(Fence fence){
        return removeFenceByName(fence.getName());
    }


    public synchronized boolean removeFenceByName(String name){
        // The fence entry and its name in the set are dropped in one edit. Removing a name that is
        // not stored still commits the edit.
        Set<String> fences = new HashSet<>(preferences.getStringSet(FENCES_KEY, new HashSet<String>()));
        fences.remove(name);
        return preferences.edit().
                remove(name).
                putStringSet(FENCES_KEY, fences).commit();
    }

    /**
     * Each setState(-1) triggers update, so every stored fence is rewritten with state -1.
     */
    public void resetAllStates(){
        for(Fence fence : getFences()){
            fence.setState(-1);
        }
    }


    @Override
    public void update(final Observable observable, final Object data) {
        // Only notifications from a Fence are saved; any other Observable is ignored.
        if(observable instanceof Fence){
            saveFence((Fence) observable);
        }
    }
}
