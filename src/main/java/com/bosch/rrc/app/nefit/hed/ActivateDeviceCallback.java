/*
 * Last step of adding a device. Once its active flag is written, this records the slot and the
 * device name in the stored profiles and puts the device into that manager slot. It then releases
 * the device's waiting callbacks, and a failure fails them instead.
 */
package com.bosch.rrc.app.nefit.hed;

class ActivateDeviceCallback implements ResultCallback {
    final AddDeviceCallback addCallback;
    final Integer index;

    ActivateDeviceCallback(final AddDeviceCallback addCallback, final Integer index) {
        this.addCallback = addCallback;
        this.index = index;
    }

    @Override
    public void onFailure() {
        addCallback.device.failCallbacks();
    }

    @Override
    public void onSuccess(Object devMngrObj) {
        addCallback.manager.setDeviceIndex(index);
        addCallback.manager.setDeviceName(addCallback.device.getName());
        addCallback.manager.setDevice(index, addCallback.device);
        addCallback.device.flushCallbacks();
    }
}
