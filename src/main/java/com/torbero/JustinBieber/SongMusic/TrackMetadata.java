/*
 * Mutable holder for three strings, each null until a caller sets it.
 */
package com.torbero.JustinBieber.SongMusic;

/** Artist, album and year of a track, as TrackMetadataInfoListener shows them. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
