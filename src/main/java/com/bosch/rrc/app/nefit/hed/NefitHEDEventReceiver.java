/*
 * Reacts to geofence enter and exit events. It looks up the profile whose serial number equals the
 * fence name and passes detected true or false to that profile's active HED device. An unknown
 * profile, or a device that refuses the update, leads to a transport session for the name plus a
 * notification that settings are invalid. A device that cannot be obtained produces only a general
 * notification.
 */
package com.bosch.rrc.app.nefit.hed;

import android.content.Context;

import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.module.hed.HEDEventReceiver;
import com.bosch.rrc.app.service.HedServiceHolder;
import com.bosch.rrc.app.service.ServiceEvents;
import com.bosch.rrc.app.service.TransportService;
import com.bosch.rrc.app.util.NotificationService;
import com.bosch.tt.bosch.control.R;

public class NefitHEDEventReceiver extends HEDEventReceiver {

    final void showGeneralMessage(final Context context){
        showNotification(context, context.getString(R.string.settings_hed_notification_message_general));
    }

    /**
     * Uses the same format string as showAppSettingsInvalid, filled with the product name instead
     * of the app name.
     */
    final void showProductSettingsInvalid(final Context context){
        showNotification(context,
            context.getString(R.string.settings_hed_notification_message_hedSettingsInvalid,
        context.getString(R.string.product_name)));
    }

    private void showAppSettingsInvalid(final Context context){
        showNotification(context,
                context.getString(R.string.settings_hed_notification_message_hedSettingsInvalid,
                        context.getString(R.string.app_name)));
    }

    private void showNotification(final Context context,
                                  final String message){

        // A new NotificationService is created for each message. Every message shares the same
        // title, Type.LOCAL and the value 1; only the body differs.
        final NotificationService service = new NotificationService(context);
        service.showNotification(context.getString(R.string.settings_hed_notification_title),
                message, NotificationService.Type.LOCAL, 1
        );
    }


    private void handleProfile(final Context context,
                               final String name,
                               final boolean detected){
        // The geofence name is treated as a profile serial number.
        final Profile profile = ProfileManager
                .getInstance(context)
                .findBySerialNumber(name);

        // When no profile matches, a session is started for the name, and the app-settings message
        // is shown whichever way the session ends.
        if(profile == null){
            HedServiceHolder.getHandler()
                    .startSession(context, name, new ServiceEvents() {
                        @Override
                        public void onSuccess() {
                            showAppSettingsInvalid(context);
                        }

                        @Override
                        public void onFailure() {
                            showAppSettingsInvalid(context);
                        }
                    });
            return;
        }

        // Only profiles with a HED index look up a device. setDetected fails when that device has
        // no id or is not connected; in that case a session is started with no callback and
        // invalid product settings are reported.
        if(profile.hasHedIndex()){
            HedDeviceRegistry.getInstance(context)
                    .getDeviceFor(profile)
                    .getActiveDevice(new ResultCallback<HedDevice>() {
                        @Override
                        public void onSuccess(HedDevice result) {
                            result.setDetected(detected, new ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                }

                                @Override
                                public void onFailure() {
                                    final TransportService transport = HedServiceHolder.getHandler();
                                    transport.startSession(context, name, null);
                                    showProductSettingsInvalid(context);
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // The active device could not be obtained, so only the general
                            // notification is shown.
                            showGeneralMessage(context);
                        }
                    });
        }else{
            // A profile without a HED index only gets a session for its name, with no callback and
            // no notification.
            HedServiceHolder.getHandler().startSession(context, name, null);
        }
    }


    @Override
    protected void onGeofenceEntered(final Context context, final String name) {
        // Entering and exiting differ only in the detected flag passed on.
        handleProfile(context, name, true);
    }

    @Override
    protected void onGeofenceExited(final Context context, final String name) {
        handleProfile(context, name, false);
    }
}
