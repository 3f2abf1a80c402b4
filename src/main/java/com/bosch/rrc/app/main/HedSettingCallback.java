package com.bosch.rrc.app.main;

import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.nefit.hed.HedDevice;
import com.bosch.rrc.app.nefit.hed.ResultCallback;

/**
 * The role of this class is to verify that the detected state of the HED object matches the
 * desired setting and to update it if necessary. The result will be checked in the {@link
 * HedSettingErrorCallback}.
 */
class HedSettingCallback implements ResultCallback<HedDevice> {

    final ConnectActivity activity;
    final boolean enabled;
    final Profile profile;

    /**
     * Instantiates a new Hed setting callback.
     *
     * @param activity the activity to show notification
     * @param enabled  the enabled state to check
     * @param profile  the profile the HED object belongs to
     */
    HedSettingCallback(final ConnectActivity activity, final boolean enabled, final Profile profile) {
        this.activity = activity;
        this.enabled = enabled;
        this.profile = profile;
    }

    @Override
    public void onSuccess(final HedDevice result) {
        // The detected state is only written when it differs from the desired one. A failed fetch
        // is ignored.
        if (result.isDetected() != enabled) {
            result.setDetected(enabled, new HedSettingErrorCallback(this));
        }
    }

    @Override
    public void onFailure() {
    }
}
