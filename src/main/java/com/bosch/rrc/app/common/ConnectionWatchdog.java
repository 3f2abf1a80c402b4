/*
 * Detects a lost gateway connection by polling. A Timer fires a task at a fixed period, and while
 * an activity is marked active, each tick posts a status request to the main thread through the
 * gateway manager, which fans the response out to the registered listeners. Every tick counts one
 * miss, and only resetMissedCount brings the count back to zero. Once the count passes the limit,
 * the messaging connection is dropped and, if an activity is active, a no-connection screen is
 * started. One shared instance exists per gateway manager, and start must be called before any
 * polling happens.
 */
package com.bosch.rrc.app.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bosch.rrc.app.main.NoConnection;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionWatchdog {
    private static final String TAG = "r";

    /**
     * Shared instance, replaced whenever getInstance is given a gateway manager that is not equal
     * to the current one.
     */
    private static ConnectionWatchdog instance = null;

    private RrcGatewayManager connection;

    /**
     * Resource id sent as the request code on every poll; reset sets it to a string resource id.
     */
    private int statusCode;

    private int checkPeriod;
    /**
     * The limit, activity flag and miss counter are volatile because the Timer thread reads and
     * updates them while other threads set them.
     */
    private volatile int watchdogLimit;
    private volatile boolean activityActive;
    private volatile int missedCount;

    private WatchdogTask watchdogTask = null;
    private Timer timer = null;
    private Handler handler = null;

    private Context context;

    private ArrayList<RrcGatewayManager.ResponseListener> listeners = null;
    /**
     * Forwards each gateway response to every registered listener in list order.
     */
    private RrcGatewayManager.ResponseListener dispatcher = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int error) {
            if (listeners != null) {
                for (RrcGatewayManager.ResponseListener candidate : listeners) {
                    candidate.onResponse(error);
                }
            }
        }
    };

    /**
     * Posted to the main looper by each active tick, so the request is issued on the main thread
     * rather than on the Timer thread.
     */
    private final Runnable connectionRequest = new Runnable() {

        @Override
        public void run() {
            connection.requestPutWith(statusCode, dispatcher);
        }
    };

    private ConnectionWatchdog(RrcGatewayManager connection, Context context) {
        this.missedCount = 0;
        this.activityActive = false;

        this.connection = connection;
        this.context = context;

        // Bound to the main looper, so posted requests run on the UI thread whichever thread built
        // the watchdog.
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList<RrcGatewayManager.ResponseListener>();

        // reset sets the period to 5000 ms, the limit to 5 and the activity flag to false, so a
        // new watchdog stays idle until start is called.
        reset();
    }

    /**
     * Provides the instance of {@link com.bosch.rrc.app.common.ConnectionWatchdog} used in watchdog
     * mechanism for connection monitoring.
     *
     * @return current instance of ConnectionWatchdog
     */
    public static ConnectionWatchdog getInstance(RrcGatewayManager connection, Context context) {
        // Only the application context is kept; it outlives any single activity and is later used
        // to start the no-connection screen.
        if (instance == null || !instance.connection.equals(connection)) {
            instance = new ConnectionWatchdog(connection, context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs on the Timer thread for each tick past the limit. It always disconnects the messaging
     * manager, and opens the no-connection screen only while an activity is marked active.
     */
    private void handleTimeout() {
        Logger.info(TAG, "handleConnectionTimeout");
        connection.disconnectXmppManager();

        if (activityActive) {
            Logger.info(TAG, "handleConnectionTimeout NoConnection isNefitActivityActive:" + activityActive);
            Intent intent = new Intent();
            intent.setClass(context, NoConnection.class);
            // NEW_TASK is required because the context is the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Logger.info(TAG, "handleConnectionTimeout login isNefitActivityActive:" + activityActive);
        }
    }

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    private void setCheckPeriod(int checkPeriod) {
        this.checkPeriod = checkPeriod;
        validateNoConnectionTime();

    }

    /**
     * Only logs when limit times period is below 25000 ms and rejects nothing; with the defaults,
     * 5 × 5000 = 25000, so no message is written.
     */
    private void validateNoConnectionTime() {
        int noConnectionTime = watchdogLimit * checkPeriod;
        if (noConnectionTime < 25000)
            Logger.debug(TAG, "watchdogValidateNoConnectionTime invalid noConnectionTime:" + noConnectionTime);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public boolean isExpired() {
        // Expired only when no activity is active and the miss count exceeds the limit; with limit
        // 5 that means 6 or more misses.
        return !activityActive && (missedCount > watchdogLimit);
    }

    public void removeListener(RrcGatewayManager.ResponseListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void resetMissedCount() {
        this.missedCount = 0;
    }

    public void setWatchdogLimit(int watchdogLimit) {
        if (watchdogLimit < 1) {
            throw new InvalidParameterException("Limit is smaller than 1");
        }

        this.watchdogLimit = watchdogLimit;
        validateNoConnectionTime();
    }

    /**
     * Restores the defaults and drops all listeners, but does not cancel a running timer; call
     * stop as well to halt polling.
     */
    public void reset() {
        activityActive = false;
        setStatusCode(R.string.xmpp_home_ui_status);
        setCheckPeriod(5000);
        setWatchdogLimit(5);
        clearListeners();
    }

    /**
     * Any existing timer is cancelled first, so at most one schedule runs. The first tick comes
     * after 1000 ms, then one every checkPeriod ms. missedCount is not cleared here.
     */
    public void start() {
        activityActive = true;
        if (timer != null) {
            stop();
        }

        Logger.warning(TAG, "watchdogTimerStart");
        watchdogTask = new WatchdogTask();
        timer = new Timer();
        timer.scheduleAtFixedRate(watchdogTask, 1000, checkPeriod);
    }

    /**
     * Cancels the timer but leaves activityActive and missedCount unchanged.
     */
    public void stop() {
        Logger.warning(TAG, "watchdogTimerStop");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public class WatchdogTask extends TimerTask {

        @Override
        public void run() {
            Logger.warning(TAG, "WatchdogTimerTask mWatchdogActivityActive:" + activityActive
                    + "; " + missedCount + "/" + watchdogLimit);
            if (activityActive) {
                // send the status request from the main thread
                handler.post(connectionRequest);
            }
            // Counted on every tick, even when no request was sent. With the defaults, ticks fall
            // at 1, 6, 11, 16, 21 and 26 s. At 26 s the count reaches 6 > 5 and handleTimeout
            // runs, then it runs again on every later tick until resetMissedCount is called.
            missedCount++;

            if (missedCount > watchdogLimit) {
                handleTimeout();
            }
        }
    }
}
