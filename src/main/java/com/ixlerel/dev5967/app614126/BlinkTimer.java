/*
 * A main-thread Handler reposts one tick runnable every 500 ms for as long as the running flag is
 * set. start() raises the flag and schedules the first tick; stop() lowers it and removes the
 * pending tick.
 */
package com.ixlerel.dev5967.app614126;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(), e.g. to make a
 * view blink. Starting a running timer does not add a second series of ticks.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLISEC = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task itself calls stop(), the repost below still happens, but this check
            // makes that next tick do nothing, and the series ends.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLISEC);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run of the task comes one period after start(), not at once.
            handler.postDelayed(tick, PERIOD_MILLISEC);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
