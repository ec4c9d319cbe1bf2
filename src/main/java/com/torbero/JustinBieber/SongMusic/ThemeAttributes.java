/*
 * Static helpers that look up theme attributes, either on a context directly or on one wrapped
 * with a theme overlay by getThemeAttributes.
 */
package com.torbero.JustinBieber.SongMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resource ids from themes. */
final class ThemeAttributes {
    private ThemeAttributes() {}

    /** The colour the context's theme gives attr, 0 when unset. */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-attribute array puts the value at index 0. recycle must follow the read, since the
        // TypedArray goes back to a shared pool.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    /** The resource id the context's theme gives attr, 0 when unset. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference stays unresolved, so value.data is the referenced
        // resource's id, e.g. the drawable's id rather than its contents.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context themed with themeId (e.g. a toolbar ThemeOverlay), for the getters below. */
    static Context getThemeAttributes(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** colorAccent of the themed context, -1 when unset. */
    static int getAccentColor(Context themed) {
        return getColor(themed, R.attr.colorAccent, -1);
    }

    static int getControlColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorControlNormal, fallback);
    }
}
