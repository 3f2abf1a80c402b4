/*
 * Background task that the data migration starts when home entrance detection was on. It connects
 * to the gateway with the profile's serial number, access code and password, then the listener
 * chain reads latitude and longitude. Any exception during setup or connect is only printed, and
 * the location is then not updated.
 */
package com.bosch.rrc.app;

import android.content.Context;
import android.os.AsyncTask;

import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.rrc.app.common.Profile;

class LocationSyncTask extends AsyncTask<Void, Void, Void> {
    final DataMigrator migrator;
    final Context context;
    final Profile profile;

    LocationSyncTask(DataMigrator migrator, Context context, Profile currentProfile) {
        super();

        this.migrator = migrator;
        this.context = context;
        profile = currentProfile;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final GatewayClient gatewayClient = new GatewayClient();
        try {
            gatewayClient.addConnectionCallback(new LatitudeInputHandler(this, gatewayClient));
            gatewayClient.connect(context, profile.getSerialNumber(),
                    profile.getAccessCode(), profile.getPassword());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
