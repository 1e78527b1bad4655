package com.mivorio.dev378700.app440170;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(), for example to
 * blink the time display while playback is paused.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    Blinker(final Runnable tick) {
        loop = new Runnable() {

            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }

        };
    }

    /**
     * Starting a running Blinker starts it over rather than adding a second loop.
     */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
