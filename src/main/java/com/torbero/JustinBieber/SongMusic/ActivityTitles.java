/*
 * Turns a screen's position in the activity_000_classes string array into a display title, with a
 * fallback at each step for entries that are missing.
 */
package com.torbero.JustinBieber.SongMusic;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {}

    /**
     * The title of entry index of activity_000_classes: the string "<class>_activity_title",
     * else the class name; the app name when index is out of range.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        // getIdentifier returns 0 when no resource named, say, "Home_activity_title" exists, and a
        // 0 selects the bare class name.
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : classes[index];
    }
}
