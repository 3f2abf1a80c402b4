/*
 * Second step of reading the location from the gateway. It receives the latitude reply, then asks
 * for the longitude and passes the latitude to the listener that handles that reply.
 */
package com.bosch.rrc.app;

import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.tt.bosch.control.R;

class LatitudeEntryListener implements GatewayClient.MessageListener {
    final LatitudeInputHandler handler;

    LatitudeEntryListener(LatitudeInputHandler latitudeInputHandler) {
        handler = latitudeInputHandler;
    }

    @Override
    public void onMessage(String latitude, String from) {
        handler.client.sendMessageWithListener(3,
                handler.task.context.getString(R.string.xmpp_map_longitude), "", new LongitudeEntryListener(this, latitude));
    }
}
