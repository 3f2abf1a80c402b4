/*
 * First step of the chain started by applyHedState: when registering or unregistering the profile
 * succeeds, it fetches the active device through a HedStateListener, passing the requested state
 * along; on failure it unchecks the switch and hides the progress indicator.
 */
package com.bosch.rrc.app.activity.settings;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.service.ServiceEvents;

class HedStateCallback implements ServiceEvents
{
    final HomeEntranceDetectionActivity activity;
    final boolean enable;
    
    HedStateCallback(HomeEntranceDetectionActivity activity, boolean enable)
    {
        this.activity = activity;
        this.enable = enable;
    }
    
    private void resetSwitch()
    {
        activity.setSwitchState(true, false);
    }
    
    @Override
    public void onSuccess()
    {
        activity.hedController.getActiveDevice(new HedStateListener(this));
    }
    
    @Override
    public void onFailure()
    {
        activity.runOnUiThread(this::resetSwitch);
        NefitActivity.setActivityProgress(activity, false);
    }
}
