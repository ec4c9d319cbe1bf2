/*
 * Stand-in for the app's ad service (not part of this project; an ad network is not rebuilt here).
 * It loads and shows no ad: the ad container stays empty.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad: the container is left empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** Nothing is loaded, so there is nothing to reset. */
    public static void reset() {
    }
}
