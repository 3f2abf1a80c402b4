/*
 * First step of reading the location from the gateway. Once the connection is up, it asks for the
 * latitude and hands the reply to a LatitudeEntryListener; disconnect events are ignored.
 */
package com.bosch.rrc.app;

import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.tt.bosch.control.R;

class LatitudeInputHandler implements GatewayClient.ConnectionCallback {
    final LocationSyncTask task;
    final GatewayClient client;

    LatitudeInputHandler(LocationSyncTask task, GatewayClient gatewayClient) {
        this.task = task;
        client = gatewayClient;
    }

    @Override
    public void onConnected() {
        client.sendMessageWithListener(3,
                task.context.getString(R.string.xmpp_map_latitude), "", new LatitudeEntryListener(this));
    }

    @Override
    public void onDisconnected() {

    }
}
