/*
 * Repeats a runnable on the main thread every 500 ms: the owner sets running and posts task to
 * handler, and each run re-posts itself only while running is still true.
 */
package com.torbero.JustinBieber.SongMusic;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every intervalMillis while running; the owner posts task and sets running. */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable task;

    BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
