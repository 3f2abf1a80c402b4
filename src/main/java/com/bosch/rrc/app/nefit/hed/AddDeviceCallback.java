/*
 * Runs after a fresh device-list load to place a device into the lowest free slot. It writes the
 * device's name, temperature and detected values, then writes its active flag and finishes in
 * ActivateDeviceCallback.
 */
package com.bosch.rrc.app.nefit.hed;

class AddDeviceCallback implements ResultCallback {
    final HedDeviceManager manager;
    final HedDevice device;

    AddDeviceCallback(final HedDeviceManager manager, final HedDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void onFailure() {
        device.failCallbacks();
    }

    @Override
    public void onSuccess(Object deviceManager) {
        // The slot is the lowest null index, so slots 0–2 taken and 3 free gives 3. When all ten
        // are taken it gives -1.
        Integer slot = manager.findFreeSlot();
        if (slot < 0) {
            // all slots are taken: nothing is written
            onFailure();
            return;
        }
        device.setId(slot);

        manager.writeName(device, null);
        manager.writeTemperature(device, null);
        manager.writeDetected(device, null);
        manager.setActive(device, new ActivateDeviceCallback(this, slot));
    }
}
