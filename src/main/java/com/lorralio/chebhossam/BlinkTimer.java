package com.lorralio.chebhossam;

import android.os.Handler;

/**
 * Runs a runnable every interval while running; the owner posts blinkTask to start and removes it to stop.
 */
public class BlinkTimer {
    boolean running = false;
    final Handler handler = new Handler();
    int interval = 500;
    final Runnable blinkTask;

    public BlinkTimer(final Runnable runnable) {
        blinkTask = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
