/*
 * Wraps the given Runnable in one that runs it and then posts itself again 500 ms later on the
 * main looper. The chain repeats until stop() removes the pending post.
 */
package com.velvalin.ringtonessamsung;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second from start() to stop(), to blink a view. */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means a second start() cannot run two chains at once; the first tick
        // comes after one interval, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
