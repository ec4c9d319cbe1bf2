/*
 * Hands out increasing int request codes, 1001 first, distinct across threads within one process
 * run.
 */
package com.torbero.JustinBieber.SongMusic;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes for PendingIntents. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {}

    static int next() {
        return last.incrementAndGet();
    }
}
