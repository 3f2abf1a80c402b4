/*
 * Counts HandlerTimer ticks up to a limit, reporting each one and stopping the timer at the limit;
 * start resets the count.
 */
package com.bosch.rrc.wear.library.timer;

public class TickCounter implements HandlerTimer.Callback {

    public interface TickListener {

        public void onProgress(final long current, final long total);

        public void onFinished();
    }

    private final HandlerTimer timer;
    private final long limit;
    private long count;
    private TickListener listener;

    public TickCounter(final long interval, final int limit, final TickListener listener) {
        super();
        timer = new HandlerTimer(interval, this);
        this.limit = limit;
        this.listener = listener;
    }

    @Override
    public void onTick() {

        count++;

        listener.onProgress(count, limit);

        // With a limit of 3, onProgress reports 1, 2 and 3 of 3, then the timer stops and
        // onFinished runs; a limit of 0 or less finishes on the first tick.
        if (count >= limit) {
            timer.stop();
            listener.onFinished();
        }
    }

    public void stop() {
        timer.stop();
    }

    public synchronized void reset() {
        count = 0;
    }

    public TickCounter start() {

        count = 0;

        timer.start();
        
        return this;
    }
}
