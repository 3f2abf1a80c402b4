/*
 * Final step of the switch-change chain: once HedStateListener has asked the active device to
 * change its state, this callback re-enables the switch, showing the requested state on success or
 * unchecked on failure, and then clears the progress indicator.
 */
package com.bosch.rrc.app.activity.settings;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.nefit.hed.HedDevice;
import com.bosch.rrc.app.nefit.hed.ResultCallback;

class HedResultListener implements ResultCallback<HedDevice>
{
    final HedStateListener listener;
    
    HedResultListener(HedStateListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void onFailure()
    {
        listener.callback.activity.setSwitchState(true, false);
        NefitActivity.setActivityProgress(listener.callback.activity, false);
    }
    
    @Override
    public void onSuccess(HedDevice result)
    {
        listener.callback.activity.setSwitchState(true, listener.callback.enable);
        NefitActivity.setActivityProgress(listener.callback.activity, false);
    }
}
