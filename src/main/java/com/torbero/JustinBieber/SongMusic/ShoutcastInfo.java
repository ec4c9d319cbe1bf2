/*
 * Holds one status-page reading: public listener counts, status and bitrate, all 0 until set, and
 * a song title fixed at construction.
 */
package com.torbero.JustinBieber.SongMusic;

/**
 * The Shoutcast v1 status of a stream server, as its "7.html" page gives it.
 */
public class ShoutcastInfo {

    /**
     * Its fields are public and writable, so a change to them shows through every empty() result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The shared "no data" instance; callers compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
