/*
 * Reacts to instance ID token refreshes by fetching a new token on a separate thread. The token is
 * stored under registration_id in the private GcmRegistrar preferences. onTokenRefresh only starts
 * the worker, and the worker saves only when getToken returns without an IOException.
 */
package com.bosch.rrc.app.gcm;

import android.content.SharedPreferences;

import com.bosch.rrc.app.util.Logger;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class RrcInstanceIdService extends InstanceIDListenerService {
    private final static String TAG = RrcInstanceIdService.class.getSimpleName();

    @Override public void onTokenRefresh() {
        Logger.error(TAG, "Token refresh");
        fetchTokenInBackground();
    }

    private void fetchTokenInBackground() {
        // getToken does network I/O, so it runs on its own thread instead of the thread that
        // delivered onTokenRefresh.
        Thread r = new Thread(new Runnable() {

            @Override public void run() {
                String token = "";
                try {
                    InstanceID instanceID = InstanceID.getInstance(getBaseContext());
                    token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
                    Logger.error(TAG, "refreshAllTokens: Device registered");
                } catch (IOException e) {
                    Logger.error(TAG, "refreshAllTokens: Device not registered, error=" + e.getMessage());
                    return;
                }
                // Reached only when getToken succeeded, so the stored registration_id is replaced
                // by a fetched token.
                saveRegistrationId(token);
            }
        });
        r.start();
    }

    private void saveRegistrationId(String token) {
        SharedPreferences settings = getSharedPreferences("GcmRegistrar", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("registration_id", token);
        // commit writes synchronously, which is acceptable here because this is only reached from
        // the worker thread.
        editor.commit();
    }
}
