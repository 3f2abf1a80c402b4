/*
 * Connects stored profiles to the HED transport service. registerProfile asks the service to start
 * tracking a profile's location under its serial number, unregisterProfile asks it to start a
 * session for that serial number, and reregisterProfile chains the two. reregisterAll, which
 * HEDBootService calls, registers every profile from ProfileManager and reports once all of them
 * have answered. The single instance is built when the class loads, using whatever handler
 * HedServiceHolder returns at that moment.
 */
package com.bosch.rrc.app.nefit.hed;

import android.content.Context;

import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.service.HedServiceHolder;
import com.bosch.rrc.app.service.ServiceEvents;
import com.bosch.rrc.app.service.TransportService;
import com.bosch.rrc.app.util.Logger;

import java.util.List;

public class HedProfileManager {


    private static final String TAG = "b";

    /**
     * The handler is fetched once during class initialization and kept for as long as the class is
     * loaded.
     */
    private final static HedProfileManager instance = new HedProfileManager(HedServiceHolder.getHandler());

    private final TransportService hedClient;


    private HedProfileManager(final TransportService hedClient){
        super();
        this.hedClient = hedClient;

    }

    public static void reregisterAll(final Context context){
        reregisterAllWithCallback(context, null);
    }

    /**
     * callback may be null; it is used only to signal that the whole batch has finished.
     */
    public static void reregisterAllWithCallback(final Context context, final ServiceEvents callback){

        Logger.info(TAG, "ReregisterHEDProfiles");

        final List<Profile> profiles = ProfileManager.getInstance(context).getProfiles();


        // A one-element array serves as a counter the anonymous callbacks can change, since
        // captured locals must be effectively final. With three profiles it counts 3, 2, 1, 0, and
        // only the answer that brings it to 0 calls the caller's onSuccess, whichever outcome that
        // answer had. With no profiles the loop never runs and the callback is never called.
        final int[] remaining = new int[] { profiles.size()};
        for(final Profile profile : profiles){

            HedProfileManager.getInstance()
                    .registerProfile(context, profile, new ServiceEvents() {

                        @Override
                        public void onSuccess() {
                            remaining[0]--;
                            if(remaining[0] == 0 && callback != null){
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure() {
                            // A profile that could not be registered has its HED index set to -1
                            // before it is counted.
                            profile.setHedIndex(-1);
                            remaining[0]--;
                            if(remaining[0] == 0 && callback != null){
                                callback.onSuccess();
                            }
                        }
                    });
        }



    }

    public static HedProfileManager getInstance(){
        return instance;
    }

    /**
     * Registers the given RRCProfile within the HED module
     * @param context Context
     * @param profile The profile
     */
    public void registerProfile(final Context context, final Profile profile, final ServiceEvents callback){

        // Without a location nothing is sent and failure is reported at once. callback is invoked
        // directly on every path, so it must not be null.
        if(profile.hasLocation()){

            // A missing HED index is only logged; registration goes ahead anyway.
            if(!profile.hasHedIndex()){
                Logger.wtf(TAG, String.format("WARNING: RRCProfile '%s' has not yet a HED subscription", profile.getSerialNumber()));
            }

            // The outcome arrives later through this listener, which logs it and forwards it to
            // callback.
            hedClient.startTracking(context, profile.getSerialNumber(), profile.getLocation(), 100,  new ServiceEvents() {
                @Override
                public void onSuccess() {
                    Logger.info(TAG, String.format("HEDModule has successfully added '%s'", profile.getSerialNumber()));
                    callback.onSuccess();
                }

                @Override
                public void onFailure() {
                    Logger.debug(TAG, String.format("HEDModule FAILED to add '%s'", profile.getSerialNumber()));
                    callback.onFailure();
                }
            });


            // This runs right after the request is issued, not after it succeeds, so the line is
            // logged even when onFailure follows.
            Logger.info(TAG,
                    String.format("RRCProfile '%s' with location %s,%s was added",
                            profile.getSerialNumber(),
                            profile.getLatitude(),
                            profile.getLongitude()));

        }else{
            Logger.debug(TAG, String.format("profile '%s' has no Location", profile.getSerialNumber()));
            callback.onFailure();
        }
    }

    /**
     * Removes this profile from the HED service
     * @param context The context
     * @param profile The profile
     * @param callback The callback
     */
    public void unregisterProfile(final Context context,
                                  final Profile profile,
                                  final ServiceEvents callback)
    {
        // callback is handed straight to the transport. The log line below also follows the
        // request, not its outcome.
        hedClient.startSession(context, profile.getSerialNumber(), callback);
        Logger.info(TAG, String.format("RRCProfile '%s' was removed", profile.getSerialNumber()));
    }


    public void reregisterProfile(final Context context, final Profile profile, final ServiceEvents callback){

        // Registration starts only after the unregister step reports success. A failure there
        // skips registration and goes straight to callback.onFailure.
        unregisterProfile(context, profile, new ServiceEvents() {
            @Override
            public void onSuccess() {
                registerProfile(context, profile, callback);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

}
