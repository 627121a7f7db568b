package com.vellano.g.ade.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    /**
     * A second start while running restarts the timer instead of adding another loop.
     */
    public void start() {
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
