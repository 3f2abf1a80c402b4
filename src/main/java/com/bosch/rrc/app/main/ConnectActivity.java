/*
 * Shows a progress screen while it connects to the gateway with the current profile's credentials,
 * then walks through a chain of gateway requests before opening the next screen. onResume copies
 * the cleaned serial number, access code and password into the shared RrcGatewayManager and runs
 * ConnectTask, which reconnects off the UI thread. On success onConnected installs the disconnect
 * listener, sends the first request and arms a 20 second timer. Each answer reaches stepListener,
 * which advances the progress bar and sends the next request, with firmware checks choosing
 * optional branches, until loginListener calls continueLogin2 to pick Privacy or
 * SimulatorActivity. onPause detaches both listeners, resets the watchdog and cancels the timer.
 */
package com.bosch.rrc.app.main;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.activity.EasyActivity;
import com.bosch.rrc.app.activity.GlassWindowStyler;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.register.Privacy;
import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.fcm.FcmAlarmRegistrar;
import com.bosch.rrc.app.fcm.FcmRegistrationStore;
import com.bosch.rrc.app.module.hed.fence.FenceManager;
import com.bosch.rrc.app.nefit.hed.HedDevice;
import com.bosch.rrc.app.nefit.hed.HedDeviceRegistry;
import com.bosch.rrc.app.nefit.hed.HedProfileManager;
import com.bosch.rrc.app.nefit.hed.ResultCallback;
import com.bosch.rrc.app.service.HedServiceHolder;
import com.bosch.rrc.app.service.ServiceEvents;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.NotificationService;
import com.bosch.rrc.app.util.content.ActionListener;
import com.bosch.tt.bosch.control.R;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tries to login. Displayed after the login screen if you hit the connect button.
 */
public class ConnectActivity extends EasyActivity {

    private static final String TAG3 = ConnectActivity.class.getSimpleName();

    /**
     * Set once the incorrect-password dialog has been shown, so a further disconnect does not open
     * a second one over it.
     */
    private boolean errorDialogShown = false;
    /**
     * Shared gateway singleton; the credentials written in onResume and the listeners set here
     * outlive this activity, which is why onPause removes the listeners.
     */
    private RrcGatewayManager connection;
    private ConnectionWatchdog sessionLoader;
    private ProgressBar progressBar;
    private TextView connectWithText;

    /**
     * Null whenever no timeout is armed; cancelTimeout clears it, so calling cancelTimeout twice
     * does nothing the second time.
     */
    private Timer timeoutTimer;
    /**
     * True between a first disconnect and either the next home UI status answer or a second
     * disconnect; it decides whether the chain sends the password and whether a disconnect ends in
     * the incorrect-password dialog.
     */
    private boolean passwordRetry = false;
    private boolean hasBusinessCard = false;

    /**
     * Filled from the starting intent and non-null only when hasBusinessCard is true;
     * continueLogin2 either writes it to local preferences or sends it to the gateway, depending
     * on the device status.
     */
    private ContactInfo businessCard = null;
    private RrcCommandSender commandSender;

    /**
     * Read by the timeout task: it is false while the set-password dialog is open, so the timer
     * cannot leave the screen then, and it becomes true again when that dialog is dismissed.
     */
    private boolean awaitingConnection = true;
    private ProfileManager profileManager;

    /**
     * Static count of connect attempts: raised each time onConnected sends the first request,
     * reset to 0 when continueLogin2 gets a device status or when the incorrect-password path
     * runs.
     */
    public static int retryCount = 0;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View ignored) {
            if (ignored.getId() == R.id.connect_cancel) {
                // A progress above 0 means onPostExecute already saw an active connection (it sets
                // 5), so the connection is dropped and Login reopened; at 0 the app is left
                // entirely.
                if (progressBar.getProgress() > 0) {
                    //going back to login
                    connection.disconnectXmppManager();
                    startActivity(createLoginIntent());
                    finish();
                } else {
                    //quitting app
                    startActivity(createLoginIntent());
                    // exitApp checks the progress again and ends the process only while it is
                    // still 0, which holds on this branch.
                    exitApp();
                }
            }
        }
    };

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void exitApp() {
        // Ends the whole process only while no connection step has been reached; once progress is
        // above 0 this call does nothing, so onPause and onBackPressed can call it
        // unconditionally.
        if (isProgressAtStart()) {
            System.exit(0);
        }
    }

    private Intent createLoginIntent() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("autoconnect", false);
        return intent;
    }

    private boolean isProgressAtStart() {
        return progressBar.getProgress() <= 0;
    }

    private void animateProgress(int progress) {
        // With a single target value the animator runs from the bar's current progress to the
        // target over 250 ms with a decelerating curve.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator(0.5f));
        animation.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the menu key so no options menu opens during the connect.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen before finishing; exitApp then ends the process only
        // if progress is still 0.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
        super.onBackPressed();
        exitApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, since window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The translucent status bar and glass styling are applied only from KitKat on; older
        // devices keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );

            GlassWindowStyler styler = new GlassWindowStyler(this);
            styler.setBlurred(true);
            styler.setAlpha(1F);
            styler.setBackground(R.drawable.glass_background);
            styler.setDimmed(false);
        }

        setContentView(R.layout.activity_connect);

        // Gateway manager and watchdog are taken as singletons built on the application context
        // rather than this activity.
        connection = RrcGatewayManager.getInstance(getApplicationContext());
        sessionLoader = ConnectionWatchdog.getInstance(connection, getApplicationContext());
        commandSender = new RrcCommandSender(getApplicationContext());
        profileManager = ProfileManager.getInstance(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button cancel = (Button) findViewById(R.id.connect_cancel);
        cancel.setOnClickListener(cancelClickListener);
        // The cancel button is shown only when isLocationEnabled() is true; the same flag decides
        // in onResume whether the profile name or the product name is shown.
        cancel.setVisibility(SettingsDefaults.isLocationEnabled() ? View.VISIBLE : View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.connect_progress);
        connectWithText = (TextView) findViewById(R.id.connect_with);

        // Missing extras give false here and null for the card fields.
        hasBusinessCard = getIntent().getBooleanExtra("store_business_card", false);

        if (hasBusinessCard) {
            businessCard = new ContactInfo();
            businessCard.setName(getIntent().getStringExtra("business_card_name"));
            businessCard.setEmail(getIntent().getStringExtra("business_card_company"));
            businessCard.setPhone(getIntent().getStringExtra("business_card_phone"));
            businessCard.setAddress(getIntent().getStringExtra("business_card_mail"));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching both listeners keeps a late response or disconnect from driving this paused
        // screen; onResume starts a new ConnectTask instead of continuing the old chain.
        connection.removeResponseListener(stepListener);
        connection.setXmppListener(null);
        sessionLoader.reset();

        cancelTimeout();
        // Leaving the screen before any step was reached ends the whole process.
        exitApp();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Profile profile = profileManager.getCurrentProfile();

        // Without a current profile there are no credentials to log in with, so NoConnection is
        // shown instead.
        if (profile == null) {
            Logger.debug(TAG3, "CRASH CurrentProfile is null");
            startActivity(new Intent(this, NoConnection.class));
            finish();
        } else {
            if (SettingsDefaults.isLocationEnabled()) {
                connectWithText.setText(getString(R.string.connectWithThermostat, profile.getDisplayName()));
            } else {
                connectWithText.setText(getString(R.string.connectWithThermostat, getString(R.string.product_name)));
            }

            // Serial number and access code lose every space, e.g. " 123 456 " becomes "123456";
            // the password is only trimmed, so inner spaces stay part of it.
            connection.setUserName(profile.getSerialNumber().trim().replace(" ", ""));
            connection.setClientName(profile.getAccessCode().trim().replace(" ", ""));
            connection.setLoginPassword(profile.getPassword().trim());

            // Runs on every resume, so coming back to this screen always starts a new connection
            // from scratch.
            startConnectTask();
        }
    }

    /**
     * Reconnects on a worker thread and returns TRUE when connectXmpp completes without throwing,
     * FALSE on any exception; the UI decision is left to onPostExecute on the main thread.
     */
    private class ConnectTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            sessionLoader.setWatchdogLimit(2);
            // Any existing connection is closed first, so each attempt starts disconnected.
            connection.disconnectXmppManager();

            try {
                connection.connectXmpp();
                return Boolean.TRUE;
            } catch (Exception x) {
                Logger.error(TAG3, "error connecting", x);
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The activity may have finished while the worker ran; in that case no view is touched
            // and no screen started.
            if (isFinishing()) {
                return;
            }

            if (result) {
                // connectXmpp returning normally is not enough; the gateway must also report an
                // active connection, otherwise NoConnection is shown.
                if (connection.isRrcConnectionActive()) {
                    // Setting 5 changes the cancel button to "back to Login" and keeps exitApp
                    // from ending the process.
                    progressBar.setProgress(5);
                    onConnected();
                } else {
                    startActivity(new Intent(ConnectActivity.this, NoConnection.class));
                    finish();
                }
            } else {
                // A failed connect is treated as wrong login codes: the current profile is removed
                // from the saved profiles before the dialog is shown.
                if (profileManager.contains(profileManager.getCurrentProfile())) {
                    Profile profile = profileManager.getCurrentProfile();
                    if (profile != null) {
                        profileManager.removeProfile(profile.getSerialNumber());
                    }
                }

                MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(
                        new ContextThemeWrapper(ConnectActivity.this, R.style.Theme_Nefit_Light)
                );
                builder.setTitle(R.string.login_codes_incorrect_title);
                builder.setMessage(R.string.login_codes_incorrect_msg);
                builder.setNegativeButton(android.R.string.ok, null);
                // Any dismissal, including the OK button, returns to Login and finishes this
                // screen.
                builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startActivity(createLoginIntent());
                        finish();
                    }
                });
            }
        }
    }

    private void onConnected() {
        // The disconnect listener is set before the first request so a disconnect during it is
        // caught; the timeout then runs until loginListener, the brand check or the disconnect
        // handling cancels it.
        connection.setXmppListener(decryptionListener);
        connection.requestPutWith(R.string.xmpp_uuid, stepListener);
        retryCount++;
        startTimeout();
    }

    /**
     * Drives the login sequence: every answered request updates the progress and sends the next
     * request until the login can be continued.
     */
    private RrcGatewayManager.ResponseListener stepListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int commandId) {
            String value;
            // If there is no current profile, a temporary one is built from the gateway's user and
            // client names so the location steps still have a profile to write into.
            ProfileManager profileManager = ProfileManager.getInstance(ConnectActivity.this);

            Profile profile = profileManager.getCurrentProfile();

            if (profile == null)
                profile = new Profile(connection.getUserName(), connection.getClientName());

            // Each case handles the answer to one request and usually sends the next; a typical
            // order is uuid, home_ui_status, version_firmware, weather_dependent, appliance_type,
            // brand_id, cm_type, login_get_request, and map_latitude and map_longitude only when
            // the profile has no location.
            switch (commandId) {
                case R.string.xmpp_uuid:
                    animateProgress(10);

                    // Clearing it here means decryptionListener reacts only to disconnects before
                    // the uuid request is answered.
                    connection.setXmppListener(null);
                    connection.requestPutWith(R.string.xmpp_home_ui_status, stepListener);
                    break;
                case R.string.xmpp_home_ui_status:
                    animateProgress(20);
                    // After a first disconnect the login password is sent to the gateway instead;
                    // checkHedSettings then runs only once the user dismisses the dialog shown by
                    // passwordListener.
                    if (passwordRetry) {
                        passwordRetry = false;
                        commandSender.sendPassword(connection.getLoginPassword(), passwordListener);
                    } else {
                        // checkHedSettings ends by requesting version_firmware, which keeps the
                        // chain going.
                        checkHedSettings();
                    }
                    break;
                case R.string.xmpp_version_firmware:
                    animateProgress(30);
                    connection.requestPutWith(R.string.xmpp_weather_dependent, stepListener);
                    break;
                case R.string.xmpp_weather_dependent:
                    animateProgress(40);

                    connection.requestPutWith(R.string.xmpp_appliance_type, stepListener);

                    // dhw_system is requested without a listener, so its answer does not advance
                    // the chain; only the disinfection state answer comes back here.
                    if (connection.getFirmware().isAtLeast21101Second()) {
                        connection.requestPut(R.string.xmpp_dhw_system);
                        connection.requestPutWith(R.string.xmpp_dhw_thermaldesinfect_state, stepListener);
                    }
                    break;
                case R.string.xmpp_appliance_type:
                    animateProgress(50);

                    // The forced switch-off answer only moves the progress to 60 and sends nothing
                    // further.
                    if (connection.getFirmware().isAtLeast21703()) {
                        connection.requestPutWith(R.string.xmpp_wdc_forced_switched_off, stepListener);
                    }

                    // Firmware that passes this check goes through the brand id check before
                    // cm_type; older firmware asks for cm_type directly.
                    if (connection.getFirmware().isAtLeast21604()) {
                        connection.requestPutWith(R.string.xmpp_brand_id, stepListener);
                    } else {
                        connection.requestPutWith(R.string.xmpp_cm_type, stepListener);
                    }
                    break;
                case R.string.xmpp_brand_id:
                    animateProgress(75);
                    // A brand id of 0 is accepted; any other value that differs from
                    // getAppBrandId() stops the chain with a dialog and cancels the timeout, e.g.
                    // gateway brand 2 against app brand 1 ends the login here.
                    if (connection.getBrandId() != 0 && connection.getBrandId() != FcmPrefs.getAppBrandId()) {

                        MultiChoiceDialogBuilder builder =
                                new MultiChoiceDialogBuilder(
                                        new ContextThemeWrapper(ConnectActivity.this, R.style.Theme_Nefit_Light)
                                );
                        builder.setTitle(R.string.login_app_wrong_title);
                        builder.setMessage(R.string.login_app_wrong_message);
                        builder.setNegativeButton(android.R.string.ok, null);
                        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                startActivity(createLoginIntent());
                            }
                        });

                        cancelTimeout();
                    } else {
                        connection.requestPutWith(R.string.xmpp_cm_type, stepListener);
                    }
                    break;
                case R.string.xmpp_cm_type:
                    animateProgress(85);
                    connection.requestPutWith(R.string.xmpp_login_get_request, stepListener);
                    break;
                // These answers only update the progress; they do not send a further request.
                case R.string.xmpp_appliance_cm_version:
                case R.string.xmpp_appliance_version:
                    animateProgress(85);
                    break;
                case R.string.xmpp_wdc_forced_switched_off:
                    animateProgress(60);
                    break;
                case R.string.xmpp_dhw_thermaldesinfect_state:
                    value = connection.getThermalDesinfectState();
                    // A state of "notSet" or "on" is switched off in the local model and on the
                    // gateway unless isHotWaterSystem34() is true; such a system keeps "notSet",
                    // which continueLogin2 later passes to the simulator.
                    if (value.equals("notSet") || value.equals("on")) {
                        if (!connection.isHotWaterSystem34()) {
                            connection.setThermalDesinfectState("off");
                            commandSender.sendDhwThermalDesinfectState("off");
                        }
                    }
                    break;
                case R.string.xmpp_login_get_request:
                    animateProgress(99);

                    // For an "onrequest" device on a remote connection the stored location is
                    // cleared on the working profile and on any matching saved profile, and login
                    // completes at once without the location steps.
                    if (connection.getDeviceStatus().equalsIgnoreCase("onrequest") && connection.isXmppConnected()) {
                        profile.clearLocation();

                        Profile match = profileManager.findMatching(profile);
                        if (match != null) {
                            match.clearLocation();
                        }

                        loginListener.onSuccess();
                        break;
                    }

                    // Without a stored location the CMS data is reset and latitude, then
                    // longitude, are requested; with one, loadCmsIfLocaleChanged gets the location
                    // and loginListener.
                    if (!profile.hasLocation()) {
                        resetCms();
                        connection.requestPutWith(R.string.xmpp_map_latitude, stepListener);
                        break;
                    }

                    loadCmsIfLocaleChanged(profile.getLatitude(), profile.getLongitude(), loginListener);
                    break;
                case R.string.xmpp_map_latitude:
                    connection.requestPutWith(R.string.xmpp_map_longitude, stepListener);
                    break;
                case R.string.xmpp_map_longitude:
                    // The gateway's location goes onto the working profile, which becomes current,
                    // and onto the saved profile with the same serial number if there is one.
                    profile.setLocation(connection.getLocation());
                    profileManager.setCurrentProfile(profile);

                    final Profile current = profile;
                    Profile other = profileManager.findBySerialNumber(profile.getSerialNumber());

                    if (other != null) {
                        other.setLocation(connection.getLocation());
                    }

                    // Login continues the same way whether re-registering the HED profiles
                    // succeeds or fails.
                    HedProfileManager.reregisterAllWithCallback(ConnectActivity.this, new ServiceEvents() {
                        @Override
                        public void onSuccess() {
                            loadCmsIfLocaleChanged(current.getLatitude(), current.getLongitude(), loginListener);
                        }

                        @Override
                        public void onFailure() {
                            loadCmsIfLocaleChanged(current.getLatitude(), current.getLongitude(), loginListener);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only success does anything: the bar fills, the timeout stops and continueLogin2 picks the
     * next screen; onFailure is empty, so an armed timeout stays in effect.
     */
    private ActionListener loginListener = new ActionListener() {
        @Override
        public void onSuccess() {
            animateProgress(100);
            cancelTimeout();
            continueLogin2();
        }

        @Override
        public void onFailure(ActionListener.FailureType failure) {
        }
    };

    private void startTimeout() {
        // One-shot task run 20000 ms later on the Timer's own thread; unless cancelled first, it
        // opens NoConnection and finishes, provided awaitingConnection is true.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (awaitingConnection) {
                    startActivity(new Intent(ConnectActivity.this, NoConnection.class));
                    finish();
                }

            }
        }, 20000);
    }

    private void checkHedSettings() {

        // desiredActive is true only when the fence for the current profile's serial number has
        // state 1.
        final DeviceStatus oldUiStatus = connection.getUiStatus();
        final Profile selectedProfile = profileManager.getCurrentProfile();
        final boolean desiredActive = FenceManager.getInstance(this)
                .getOrCreateFence(selectedProfile.getSerialNumber()).getState() == 1;

        // A HED index of 0 or more means a HED device is assigned. With HED enabled in the UI
        // status, HedSettingCallback aligns the device's detected flag with desiredActive, and a
        // location fix is requested when fine location is granted.
        if (selectedProfile.getHedIndex() >= 0 && oldUiStatus.isHedEnabled()) {
            //align the detected state of the HED device with the fence state

            HedDeviceRegistry.getInstance(this).getCurrentDevice().getActiveDevice(
                    new HedSettingCallback(this, desiredActive, selectedProfile));
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                HedServiceHolder.getHandler().requestLocation(this);
            }
        } else {
            //HED is not enabled in the UI status but a HED device is still set: deactivate it
            if (selectedProfile.getHedIndex() >= 0) {
                // The user is notified and the assigned device is set inactive; a failed device
                // lookup is ignored.
                showInvalidSettingsNotification();

                HedDeviceRegistry.getInstance(this).getCurrentDevice().getActiveDevice(new ResultCallback<HedDevice>() {
                    @Override
                    public void onSuccess(HedDevice hedDevice) {
                        hedDevice.setActive(Boolean.FALSE, null);
                    }

                    @Override
                    public void onFailure() {
                    }
                });

            }
        }
        //request current firmware version and continue login
        connection.requestPutWith(R.string.xmpp_version_firmware, stepListener);
    }

    private void continueLogin2() {

        Logger.info(TAG3, "continueLogin()");

        String deviceStatus = connection.getDeviceStatus();
        // An empty device status returns without navigating and leaves retryCount unchanged.
        if (deviceStatus.equals("")) {
            return;
        }

        retryCount = 0;

        connection.requestGet(R.string.xmpp_personal_details);

        // FCM registration runs only with push enabled, outside demo mode, on a remote connection
        // and with Play services available.
        if (FcmPrefs.isPushEnabled() && !connection.isDemoMode()) {
            if (connection.isXmppConnected() && FcmRegistrationStore.checkPlayServices(this)) {
                String registrationId = FcmRegistrationStore.getRegistrationId(this);
                String updateRegistrationId = FcmRegistrationStore.getUpdateRegistrationId(this);

                Logger.verbose(TAG3, "Stored FCM token present:" + (registrationId != null));
                Logger.verbose(TAG3, "Stored updated FCM token present:" + (updateRegistrationId != null));

                // A pending updated token replaces the old one in the device group, becomes the
                // stored token and its slot is cleared; without one, the stored token is
                // registered as it is.
                if (updateRegistrationId != null) {

                    //Update FCM token
                    RrcGatewayManager gateway = RrcGatewayManager.getInstance(this);
                    FcmAlarmRegistrar.updateDeviceGroup(gateway, registrationId, updateRegistrationId);

                    FcmRegistrationStore.storeRegistrationId(this, updateRegistrationId);
                    FcmRegistrationStore.storeUpdateRegistrationId(this, null);
                } else {

                    FcmAlarmRegistrar.registerDevice(
                            connection,
                            this,
                            FcmRegistrationStore.getRegistrationId(this)
                    );
                }
            }
        }

        // Three outcomes: "onrequest" on a remote connection saves the business card to local
        // preferences and opens Privacy without finishing; "automatic", or "onrequest" on a local
        // connection, sends the card to the gateway and finishes; any other status leaves the
        // screen open.
        if (deviceStatus.equalsIgnoreCase("onrequest") && connection.isXmppConnected()) {

            if (hasBusinessCard) {
                SharedPreferences pref = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();

                edit.putString("inst_name", businessCard.getName());
                edit.putString("bedrij", businessCard.getEmail());
                edit.putString("inst_telephone", businessCard.getPhone());
                edit.putString("_inst_email", businessCard.getAddress());
                edit.commit();
            }
            startActivity(new Intent(this, Privacy.class));
        } else if (deviceStatus.equalsIgnoreCase("automatic") || (!connection.isXmppConnected() && deviceStatus.equalsIgnoreCase("onrequest"))) {

            if (hasBusinessCard) {
                commandSender.sendInstallerDetailsModel(businessCard);
            }

            // The simulator is started only when this activity is the task root; otherwise the
            // activity just finishes.
            if (isTaskRoot()) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                Logger.info(TAG3, "Connected. Starting Simulator.");

                Intent intent = new Intent(this, SimulatorActivity.class);
                // FromStartKey is set only when the firmware check passes, isHotWaterSystem34() is
                // true and the disinfection state is still "notSet".
                if (connection.getFirmware().isAtLeast21101Second()) {
                    if (connection.isHotWaterSystem34()) {
                        if (connection.getThermalDesinfectState().equals("notSet")) {
                            intent.putExtra("FromStartKey", true);
                        }
                    }
                }
                startActivity(intent);
            } else {
                Logger.info(TAG3, "Connected. Finishing. Not root activity.");
            }
            finish();
        }
    }

    /**
     * Package-private so HedSettingErrorCallback in this package can call it.
     */
    final void showInvalidSettingsNotification() {
        NotificationService manager = new NotificationService(this);
        manager.showNotification(getString(R.string.settings_hed_notification_title),
                getString(R.string.settings_hed_notification_message_hedSettingsInvalid,
                        getString(R.string.product_name)),
                NotificationService.Type.LOCAL, 1);
    }

    /**
     * The first disconnect clears the client password, re-arms the timeout and sets passwordRetry;
     * a disconnect while passwordRetry is set shows the incorrect-password dialog once and returns
     * to Login. Both paths clear the "alt_Psw" preference.
     */
    private GatewayClient.DisconnectListener decryptionListener = new GatewayClient.DisconnectListener() {
        @Override
        public void onDisconnect() {
            //currently only used to detect decryption failed error (password change)
            Logger.debug(TAG3, "There was an decryption failed error!");
            cancelTimeout();

            if (isFinishing()) {
                return;
            }

            if (passwordRetry) {
                passwordRetry = false;
                retryCount = 0;
                if (!errorDialogShown) {
                    // The dialog is built through runOnUiThread because this callback is not bound
                    // to the main thread.
                    ConnectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MultiChoiceDialogBuilder builder =
                                    new MultiChoiceDialogBuilder(
                                            new ContextThemeWrapper(ConnectActivity.this, R.style.Theme_Nefit_Light)
                                    );

                            // The dialog title differs between a remote and a local connection.
                            if (connection.isXmppConnected()) {
                                builder.setTitle(R.string.installIncorrectPasswordAlertTitle);
                            } else {
                                builder.setTitle(R.string.login_password_wrong_local_title);
                            }
                            builder.setMessage(R.string.login_password_incorrect_msg);
                            builder.setNegativeButton(android.R.string.ok, null);

                            builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    startActivity(createLoginIntent());
                                    finish();
                                }
                            });
                            errorDialogShown = true;
                        }
                    });
                }

            } else {
                connection.getXmppManager().getCredentials().setPassword("");

                startTimeout();
                passwordRetry = true;
            }

            SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("alt_Psw", "");
            edit.commit();
        }
    };

    /**
     * On success the timeout is held off through awaitingConnection, the client credentials take
     * the login password, and a dialog shows that password; dismissing it re-enables the timeout
     * and resumes the chain through checkHedSettings. On failure only the busy indicator is
     * cleared and no further request is sent.
     */
    private RrcGatewayManager.ResultCallback passwordListener = new RrcGatewayManager.ResultCallback() {
        @Override
        public void onSuccess() {
            awaitingConnection = false;
            connection.getXmppManager().getCredentials().setPassword(connection.getLoginPassword());
            ConnectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;

                    MultiChoiceDialogBuilder builder =
                            new MultiChoiceDialogBuilder(
                                    new ContextThemeWrapper(ConnectActivity.this, R.style.Theme_Nefit_Light)
                            );

                    builder.setTitle(R.string.installCredentialsPassword);
                    builder.setMessage(getString(R.string.installSetPasswordAlertMessage, connection.getLoginPassword(), getString(R.string.app_name)));
                    builder.setNegativeButton(android.R.string.ok, null);

                    builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            awaitingConnection = true;
                            NefitActivity.setActivityProgress(ConnectActivity.this, false);
                            checkHedSettings();
                        }
                    });

                }
            });
        }

        @Override
        public void onFailure() {
            Logger.debug(TAG3, "Failed to send password");
            NefitActivity.setActivityProgress(ConnectActivity.this, false);
        }

    };

    /**
     * A new task is created on each call, since an AsyncTask instance can be executed only once.
     */
    private void startConnectTask() {
        ConnectTask t = new ConnectTask();
        t.execute();
    }

}
