/*
 * A flag and a self-reposting Runnable implement the loop. start() posts the first run half a
 * second ahead; each run calls the tick and posts itself again while the flag is set. stop()
 * clears the flag and removes the pending run.
 */
package com.melnetra.radio1077estrie;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(), e.g. to blink a label. */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick may call stop() itself. The loop is then posted once more, but that run
            // sees running false and does nothing.
            if (running) {
                tick.run();
                handler.postDelayed(this, BLINK_INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** A second call while running starts no second loop. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, BLINK_INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
