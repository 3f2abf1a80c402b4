/*
 * First link of the four-read chain that loadDeviceDetails starts. It receives the name reply,
 * then asks for the device's active label and passes the name reply on. Any failure goes straight
 * to the caller's callback.
 */
package com.bosch.rrc.app.nefit.hed;

class ActiveStepCallback implements ResultCallback<HedDeviceManager.HedResponse> {
    final HedDeviceManager manager;
    final HedDevice device;
    final ResultCallback<HedDevice> callback;

    ActiveStepCallback(final HedDeviceManager manager, final HedDevice device, final ResultCallback<HedDevice> callback) {
        this.manager = manager;
        this.device = device;
        this.callback = callback;
    }

    @Override public void onFailure() {
        callback.onFailure();
    }

    @Override public void onSuccess(HedDeviceManager.HedResponse response) {
        manager.sendRequest(
            3,
            manager.getActiveLabel(device),
            "",
            new DetectedStepCallback(this, response)
        );
    }
}
