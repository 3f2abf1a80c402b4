/*
 * Drives home-screen thermostat widgets. A start intent may record an arrow tap as a half-degree
 * step or a pending mode; the service then redraws every widget and, once connected with a known
 * status, sends the accumulated change and requests fresh status. Without a connection it runs
 * connect on a background thread, which checks stored credentials, tries up to three times and
 * then requests status. Replies arrive in uiStatusListener, which stores them and redraws unless
 * ignoreCount says to drop them. updateWidgets builds every widget from the shared fields and
 * wires taps back to this service as new start intents.
 */
package com.bosch.rrc.app.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.tt.bosch.control.R;

public class WidgetService extends Service {

    private static final String logTag = WidgetService.class.getSimpleName();

    /**
     * Setpoint bounds in degrees: new setpoints are clamped to 5..30, and reaching either bound
     * hides the matching arrow.
     */
    private static final FixedTemperature maxTemp = FixedTemperature.ofValue(30f);
    private static final FixedTemperature minTemp = FixedTemperature.ofValue(5f);


    /**
     * -1 means no mode change is waiting; otherwise the value is 1 for manual or 2 for clock, as
     * sent by the mode image taps.
     */
    private int pendingMode = -1;

    private RrcGatewayManager controller;

    private RrcCommandSender thermostat;

    private DeviceStatus uiStatus = null;
    /**
     * Net number of arrow taps not yet sent, each worth 0.5 degrees; for example, three increases
     * and one decrease give 2, a change of +1.0.
     */
    private int temperatureStep = 0;
    /**
     * When non-null, this text replaces the temperatures in the widget's main field; an applied
     * status reply clears it.
     */
    private String statusMessage = null;
    /**
     * Number of upcoming status replies to discard after a local change, capped at 4, so that
     * stale replies do not overwrite the value just set.
     */
    private int ignoreCount = 0;

    private Handler mainHandler;

    /**
     * Kept so onStartCommand can tell whether a connect is still running and avoid starting a
     * second one.
     */
    private Thread connectThread;
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    private RrcGatewayManager.ResponseListener uiStatusListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int response) {
            if (response == R.string.xmpp_home_ui_status) {
                Logger.debug(logTag, "Received UI status. Ignore count: " + ignoreCount);
                if (ignoreCount == 0) {
                    uiStatus = controller.getUiStatus();
                    statusMessage = null;
                    updateWidgets(0);
                }
                // A dropped reply triggers a new request through the main-thread handler. With
                // ignoreCount at 2, the first two replies are discarded and the third is shown.
                if (ignoreCount > 0) {
                    ignoreCount--;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            controller.requestPutWith(R.string.xmpp_home_ui_status, uiStatusListener);
                        }
                    });
                }
            }
        }
    };

    /**
     * Blocking, so it runs on connectThread. A null or empty user or client name, or a null or
     * empty password, shows a message and passes -1 to the login link. Otherwise it tries
     * connectXmpp up to three times, sleeping 5 s after each try that leaves no active connection,
     * including the third.
     */
    private void connect() {
        controller.xmppConnectionManagerInit();
        if (controller.getUserName() == null || controller.getClientName() == null){
            statusMessage = "Missing\ncredentials";
            updateWidgets(-1);
            return;
        } else if (controller.getUserName().equals("") || controller.getClientName().equals("")) {
            statusMessage = "Missing\ncredentials";
            updateWidgets(-1);
            return;
        }
        if (controller.getLoginPassword() != null) {
            if (controller.getLoginPassword().equals("")) {
                statusMessage = "Missing\npassword";
                updateWidgets(-1);
                return;
            }
        } else {
            statusMessage = "Missing\npassword";
            updateWidgets(-1);
            return;
        }
        statusMessage = "Connecting";
        updateWidgets(0);
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                controller.connectXmpp();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (controller.isRrcConnectionActive()) {
                break;
            } else {
                Logger.wtf(logTag, "Retry connection in 5 sec");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (controller.isRrcConnectionActive()) {
            Logger.info(logTag, "Connected to the server");
            // Registered only after a successful connect, so a later disconnect shows the login
            // error.
            controller.setXmppListener(loginErrorListener);
            statusMessage = "Requesting\nupdate";
            // The Requesting update message stays on screen until the listener applies its first
            // reply.
            controller.requestPutWith(R.string.xmpp_home_ui_status, uiStatusListener);
        } else {
            statusMessage = "Could not\nconnect";
            Logger.debug(logTag, "No connection!");
        }
        updateWidgets(0);
    }



    /**
     * selected means clock mode (user mode 2). The right image shows the first flag that holds, in
     * this order: power assist, humidity, today as Sunday, self learning, HED enabled with device,
     * HED enabled, otherwise the clock. For example, with power assist and self learning both set,
     * the fireplace is shown. Precondition: uiStatus is non-null.
     */
    private void setModeImages(RemoteViews views, boolean selected) {
        views.setImageViewResource(R.id.mode_image_left, selected ? R.drawable.manual_unselected : R.drawable.manual_selected);
        if (uiStatus.isPowerAssist()) {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.fireplace_selected : R.drawable.fireplace_unselected);
        } else if (uiStatus.isHumidityDetected()) {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.holiday_selected : R.drawable.holiday_unselected);
        } else if (uiStatus.isTodayAsSunday()) {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.sunday_selected : R.drawable.sunday_unselected);
        } else if (uiStatus.isSelfLearning()) {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.selflearning_selected : R.drawable.selflearning_unselected);
        } else if (uiStatus.isHedEnabled() && uiStatus.isHedDevice()) {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.hed_present_selected : R.drawable.hed_present_unselected);
        } else if (uiStatus.isHedEnabled()) {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.hed_absent_selected : R.drawable.hed_absent_unselected);
        } else {
            views.setImageViewResource(R.id.mode_image_right, selected ? R.drawable.clock_selected : R.drawable.clock_unselected);
        }
        views.setViewVisibility(R.id.overlay_clock, selected ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.image_holder, uiStatus.isHumidityDetected() && selected ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * openedByWidget is passed to the Login link: callers use -1 after credential or login errors
     * and 0 otherwise. A missing uiStatus is only logged, and the message branch below still
     * draws.
     */
    private void updateWidgets(int openedByWidget) {
        if (uiStatus == null) {
            Logger.wtf(logTag, "Not updating UI, missing UIStatusObject");
        }
        Logger.info(logTag, "Updating widget UI");
        // Get all ids
        AppWidgetManager views = AppWidgetManager.getInstance(getApplicationContext());
        int[] allWidgetIds = views.getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class));

        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(),
                    R.layout.widget_layout);

            // Set text
            if (statusMessage != null || uiStatus == null) {
                // A message, or the lack of any status, is drawn small in the main field, and the
                // setpoint field is blanked.
                remoteViews.setTextViewTextSize(R.id.widget_current_temp, TypedValue.COMPLEX_UNIT_SP, 12);
                remoteViews.setTextViewText(R.id.widget_current_temp, statusMessage);
                remoteViews.setTextViewText(R.id.widget_setpoint_temp, "");
            } else {
                Logger.verbose(logTag, "Setting setpoint textview to " + uiStatus.getRoomTemperature());
                remoteViews.setTextViewTextSize(R.id.widget_current_temp, TypedValue.COMPLEX_UNIT_SP, 24);
                // The main field shows the weather temperature and the second field the room
                // temperature, both formatted with the controller's temperature step.
                remoteViews.setTextViewText(R.id.widget_current_temp, uiStatus.getWeatherTemperature().formatWithUnit(controller.getTemperatureStep()));
                remoteViews.setTextViewText(R.id.widget_setpoint_temp, uiStatus.getRoomTemperature().formatWithUnit(controller.getTemperatureStep()));
                // The second field is coloured lowest_temp when the weather value is above the
                // room value, and highest_temp otherwise.
                if (uiStatus.getWeatherTemperature().getValue() > uiStatus.getRoomTemperature().getValue()) {
                    remoteViews.setTextColor(R.id.widget_setpoint_temp, getResources().getColor(R.color.lowest_temp));
                } else {
                    remoteViews.setTextColor(R.id.widget_setpoint_temp, getResources().getColor(R.color.highest_temp));
                }
                // Values less than half a degree apart hide the second field; for example, 21.0
                // and 20.6 differ by 0.4.
                if (Math.abs(uiStatus.getWeatherTemperature().getValue() - uiStatus.getRoomTemperature().getValue()) < 0.5) {
                    remoteViews.setViewVisibility(R.id.widget_setpoint_temp, View.INVISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.widget_setpoint_temp, View.VISIBLE);
                }
                // Each RemoteViews starts from the layout, so an arrow hidden at a bound is shown
                // again on a later redraw once the value moves away from it.
                if (uiStatus.getRoomTemperature().equals(maxTemp)) {
                    remoteViews.setViewVisibility(R.id.increase_temp_icon, View.INVISIBLE);
                } else if (uiStatus.getRoomTemperature().equals(minTemp)) {
                    remoteViews.setViewVisibility(R.id.decrease_temp_icon, View.INVISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.increase_temp_icon, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.decrease_temp_icon, View.VISIBLE);
                }

                // User mode 2 is clock mode
                setModeImages(remoteViews, uiStatus.getUserMode() == 2);
            }


            // Increase button
            Intent increaseTemp = new Intent(this, WidgetService.class);
            increaseTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            increaseTemp.putExtra("increase_or_decrease", true);

            // Distinct request codes (0, 1, 3 and 4 here, 2 for Login) keep these PendingIntents
            // apart, since intents that differ only in extras would otherwise match.
            // FLAG_UPDATE_CURRENT refreshes their extras.
            PendingIntent increIntent = PendingIntent.getService(this, 0, increaseTemp, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.increase_temp, increIntent);

            // Decrease button
            Intent decreaseTemp = new Intent(this, WidgetService.class);
            decreaseTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            decreaseTemp.putExtra("increase_or_decrease", false);

            PendingIntent decreIntent = PendingIntent.getService(this, 1, decreaseTemp, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.decrease_temp, decreIntent);

            // RightIcon
            Intent modeIntent = new Intent(this, WidgetService.class);
            modeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            // The right image requests clock mode (2); the left one below requests manual mode
            // (1).
            modeIntent.putExtra("clock_or_manual", 2);

            PendingIntent modeClockIntent = PendingIntent.getService(this, 3, modeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.mode_image_right, modeClockIntent);

            modeIntent = new Intent(this, WidgetService.class);
            modeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            modeIntent.putExtra("clock_or_manual", 1);

            PendingIntent modeManualIntent = PendingIntent.getService(this, 4, modeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.mode_image_left, modeManualIntent);


            // LoginPage
            Intent logInActivity = new Intent(this, Login.class);
            logInActivity.putExtra("opened_by_widget", openedByWidget);

            PendingIntent logInIntent = PendingIntent.getActivity(this, 2, logInActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.bottom_logo_background, logInIntent);

            // Apply the changes
            views.updateAppWidget(widgetId, remoteViews);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the first start only; the handler binds to the thread calling onStartCommand,
        // the main thread, which the listener later posts to.
        if (controller == null) {
            controller = RrcGatewayManager.getInstance(this);
            thermostat = new RrcCommandSender(this);
            mainHandler = new Handler();
        }
        // START_STICKY restarts deliver a null intent, and in that case nothing is redrawn or
        // sent.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.hasExtra("increase_or_decrease")) {
            Logger.debug("", "Started WidgetService: " + (intent.getBooleanExtra("increase_or_decrease", false) ? "increasing temp" : "decreasing temp"));

            if (intent.getBooleanExtra("increase_or_decrease", false)) {
                temperatureStep++;
            } else {
                temperatureStep--;
            }
        }
        if (intent.hasExtra("clock_or_manual")) {
            int pendingMode = intent.getIntExtra("clock_or_manual", 1);
            Logger.debug("", "Setting user mode: " + (pendingMode == 1 ? "manual" : "clock"));
            this.pendingMode = pendingMode;
        }

        // Redraws before sending, so this frame still shows the last known status rather than the
        // tapped change.
        updateWidgets(0);
        if (controller.isRrcConnectionActive() && uiStatus != null) {

            // Taps and mode choices made before a connection or status exists stay in
            // temperatureStep and pendingMode until the first start that has both. The new value
            // is room + step × 0.5, clamped: a room value of 29.5 with step 3 gives 31.0, which is
            // sent as 30.
            SetpointTemperature newTemp = SetpointTemperature.createDefault();
            newTemp.setValue(uiStatus.getRoomTemperature().getValue() + (temperatureStep * 0.5f));

            if (newTemp.compareTo(maxTemp) > 0) {
                newTemp.setFrom(maxTemp);
            }
            if (newTemp.compareTo(minTemp) < 0) {
                newTemp.setFrom(minTemp);
            }

            // Sent only when a temperature step is pending outside manual mode while isTapOpen is
            // false.
            if (temperatureStep != 0 && uiStatus.getUserMode() != 1 && !uiStatus.isTapOpen()) {
                thermostat.sendManualTempOverrideStatus(true);
            }

            if (temperatureStep != 0) {
                // Manual mode (1) changes the manual setpoint; any other mode sends an override
                // instead.
                if (uiStatus.getUserMode() == 1) {
                    Logger.info(logTag, "Changing manual temp to: " + newTemp);
                    thermostat.sendRoomTemperatureManual(newTemp);
                } else {
                    Logger.info(logTag, "Changing override temp to: " + newTemp);
                    thermostat.sendManualTempOverride(newTemp);
                }
            }

            if (pendingMode != -1) {
                if (pendingMode == 2) {
                    thermostat.setUserModeClock();
                } else {
                    thermostat.setUserModeManual();
                }

                // The local status takes the new mode at once, so the next redraw shows it before
                // any reply arrives.
                uiStatus.setUserMode(pendingMode);
                pendingMode = -1;
            }

            // After fresh status is requested, the local setpoint becomes the sent value and
            // ignoreCount rises, so the next reply is discarded and re-requested instead of
            // redrawing the old value.
            controller.requestPutWith(R.string.xmpp_home_ui_status, uiStatusListener);
            uiStatus.getRoomTemperature().setFrom(newTemp);
            temperatureStep = 0;
            updateWidgets(0);
            if (ignoreCount < 4) ignoreCount++;
        } else if (!controller.isRrcConnectionActive()) {
            Logger.wtf(logTag, "Not yet connected. Starting connection");
            // Starts a connect thread only if none is alive; connect itself requests the status
            // once connected.
            if (connectThread == null || !connectThread.isAlive()) {
                connectThread = new Thread(connectRunnable);
                connectThread.start();
            }
        } else {
            Logger.wtf(logTag, "Missing UIStatus, requesting now.");
            controller.requestPutWith(R.string.xmpp_home_ui_status, uiStatusListener);
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not an interactive service
        return null;
    }


    private enum ConnectionStatus {
        INITIALIZED,
        CONNECTING,
        REQUESTING_UPDATE,
        CONNECTED,
        DISCONNECTED,
        INVALID_LOGIN
    }

    /**
     * Set as the connection listener in connect; any reported disconnect shows Login error and
     * passes -1 to the login link.
     */
    private GatewayClient.DisconnectListener loginErrorListener = new GatewayClient.DisconnectListener() {
        @Override
        public void onDisconnect() {
            statusMessage = "Login error";
            updateWidgets(-1);
        }
    };
}
