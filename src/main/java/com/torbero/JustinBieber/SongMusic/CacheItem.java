/*
 * Holds the cache bookkeeping for one audio uri: whether a file exists, its file name, its
 * download or playback state and a saved position; empty() gives the defaults.
 */
package com.torbero.JustinBieber.SongMusic;

/** One entry of an AudioCacheMap: the downloaded file (a name inside the cache directory), its state and the play position. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean cached;
    public String filename = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /** A fresh item with no file, state NONE and position 0 (what a uri without an entry reads as). */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
