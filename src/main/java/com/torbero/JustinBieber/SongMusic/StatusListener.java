/*
 * Receives a cache entry's uri and its new CacheState.
 */
package com.torbero.JustinBieber.SongMusic;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
