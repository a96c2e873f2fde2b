/*
 * Repeats a task every 500 ms on the main thread: start() schedules the first tick, each tick runs
 * the task and reschedules itself, and stop() removes the pending tick.
 */
package com.mivorio.dev546104.app1025535;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped; the task blinks a view.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    /**
     * Reposts itself after each run, so the chain lasts until stop() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes after 500 ms, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /**
     * Stopping when not running is harmless; removeCallbacks finds nothing.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
