package com.bosch.rrc.app.main;

import com.bosch.rrc.app.nefit.hed.ResultCallback;
import com.bosch.rrc.app.service.HedServiceHolder;

/**
 * Handles the result of updating the HED detected state. On failure the HED service handler is
 * informed for the profile and the invalid settings notification is shown.
 */
class HedSettingErrorCallback implements ResultCallback<Boolean> {
    final HedSettingCallback parent;

    /**
     * Instantiates a new Hed setting error callback.
     *
     * @param parent the {@link HedSettingCallback} that was checking the desired state
     */
    HedSettingErrorCallback(final HedSettingCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(final Boolean result) {
    }

    @Override
    public void onFailure() {
        // A failed write starts a HED service session for the profile's serial number, and the
        // user is then notified.
        HedServiceHolder.getHandler().startSession(parent.activity, parent.profile.getSerialNumber(), null);
        parent.activity.showInvalidSettingsNotification();
    }
}
