/*
 * Last step of reading the location from the gateway. Once both replies are in, it closes the
 * connection, stores the coordinates as the profile's location and registers home entrance
 * detection again for all profiles.
 */
package com.bosch.rrc.app;

import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.rrc.app.common.JsonParser;
import com.bosch.rrc.app.nefit.hed.HedProfileManager;
import com.google.android.gms.maps.model.LatLng;

class LongitudeEntryListener implements GatewayClient.MessageListener {
    final LatitudeEntryListener listener;
    final String latitude;

    LongitudeEntryListener(LatitudeEntryListener latitudeEntryListener, String latitude) {
        this.listener = latitudeEntryListener;
        this.latitude = latitude;
    }

    @Override
    public void onMessage(String longitude, String from) {
        listener.handler.client.disconnect();
        // The latitude string comes from the earlier reply carried in this listener, the longitude
        // from this reply; both are parsed with JsonParser.
        final LatLng location = new LatLng(JsonParser.parseFloatValue(latitude), JsonParser.parseFloatValue(longitude));
        listener.handler.task.profile.setLocation(location);
        HedProfileManager.reregisterAll(listener.handler.task.context);
    }
}
