/*
 * Static helper with no instances that reads the chosen PlayerType from the preferences file named
 * after the package.
 */
package com.torbero.JustinBieber.SongMusic;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {}

    /** The player type stored under "PLAYER_TYPE" in the default preferences, STREAM when unset. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
