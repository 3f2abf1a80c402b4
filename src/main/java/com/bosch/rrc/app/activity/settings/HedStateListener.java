/*
 * Middle step of the chain: it takes the device found by HedStateCallback's lookup and asks it to
 * switch to the requested state, with HedResultListener handling the result; if the lookup fails,
 * it unchecks the switch and stops the progress indicator.
 */
package com.bosch.rrc.app.activity.settings;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.nefit.hed.HedDevice;
import com.bosch.rrc.app.nefit.hed.ResultCallback;

class HedStateListener implements ResultCallback<HedDevice>
{
    final HedStateCallback callback;
    
    HedStateListener(HedStateCallback callback)
    {
        this.callback = callback;
    }
    
    @Override
    public void onFailure()
    {
        callback.activity.setSwitchState(true, false);
        NefitActivity.setActivityProgress(callback.activity, false);
    }
    
    @Override
    public void onSuccess(HedDevice result)
    {
        result.setActive(callback.enable, new HedResultListener(this));
    }
}
