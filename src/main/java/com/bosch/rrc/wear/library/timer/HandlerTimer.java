package com.bosch.rrc.wear.library.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Used whenever a repeating timer needs to be implemented. This class ensures
 * the timer is stopped as soon as {@link HandlerTimer#stop()} is called.
 * 
 */
public class HandlerTimer implements Runnable {

    /**
     * Simple callback for the timer. {@link #onTick()} will be called
     */
    public interface Callback {

        /**
         * Called on each tick
         */
        void onTick();
    }

    private final long intervalMillis;
    private final Handler handler;
    private final Callback callback;
    private boolean running;

    /**
     * @param interval in milliseconds
     * @param c the callback that will be notified whenever the timer times out
     *        or finishes
     */
    public HandlerTimer(final long interval, final Callback c) {
        super();
        intervalMillis = interval;
        // Bound to the main looper, so onTick runs on the main thread whichever thread calls
        // start.
        handler = new Handler(Looper.getMainLooper());
        callback = c;
        running = false;
    }

    /**
     * Tells if the timer is constantly running
     * 
     * @return true whenever the timer is running, false if it has been stopped
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Starts the timer whenever it's not already running.
     * 
     * @return this {@link HandlerTimer} instance to make a call-chain
     */
    public HandlerTimer start() {
        // The first tick comes one interval after start, not immediately. A second start while
        // running schedules nothing extra.
        if (!isRunning()) {
            running = true;
            /* Start runnable for the first time */
            handler.postDelayed(this, intervalMillis);
        }
        return this;
    }

    /**
     * Stops the timer regardless of running
     * 
     * @return this {@link HandlerTimer} instance to make a call-chain
     */
    public HandlerTimer stop() {
        /*
         * Pending callbacks are removed; run() also checks the flag and
         * neither ticks nor reschedules once it is cleared.
         */
        running = false;
        handler.removeCallbacks(this);
        return this;
    }

    @Override
    public synchronized void run() {
        if (!isRunning()) {
            return;
        }

        callback.onTick();

        // Rescheduled after the callback returns, so the period is the interval plus the
        // callback's own run time. This happens even if the callback stopped the timer; that
        // queued run then exits on the flag.
        handler.postDelayed(this, intervalMillis);
    }
}
