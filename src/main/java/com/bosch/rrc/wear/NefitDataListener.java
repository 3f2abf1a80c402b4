/*
 * Callback contract for connection state, received status data, resets and failures; WearActivity
 * reports each FailedType value through onFailed when the API client, connection, credentials or
 * password fail.
 */
package com.bosch.rrc.wear;

import com.bosch.rrc.wear.library.WearStatusObject;

public interface NefitDataListener {

    void onSessionStart();

    enum State {CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED}

    enum FailedType {CREDENTIALS_MISSING, PASSWORD_MISSING, CONNECTION, GOOGLE_API_CLIENT}

    void onStateChanged(State state, WearStatusObject wearStatus);

    void onDataReceived(Object data);

    void onConnected();

    void onReset();

    void onDisconnected();

    void onFailed(FailedType failedType);
}
