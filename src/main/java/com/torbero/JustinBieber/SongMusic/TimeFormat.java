package com.torbero.JustinBieber.SongMusic;

import java.util.Locale;

/**
 * Turns a millisecond count into minutes and seconds. Negatives show "0:00", and minutes never
 * roll into hours, e.g. 3723000 gives "62:03".
 */
final class TimeFormat {
    private TimeFormat() {}

    /** Formats milliseconds as "m:ss", e.g. 83000 -> "1:23". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
