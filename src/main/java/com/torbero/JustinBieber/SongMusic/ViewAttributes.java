package com.torbero.JustinBieber.SongMusic;

/** Attribute sets of the project's own views, for obtainStyledAttributes (ids in ascending order). */
public final class ViewAttributes {

    public static final class Styleable {
        /** 0 adjust flags, 1 height ratio, 2 ratio view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.heightRatio, R.attr.ratioViewId, R.attr.widthRatio };
    }
}
