/*
 * Every call is keyed by a track's uri. The calls cover per-uri progress, status and downloaded
 * flag, entry lookups and file paths, and starting or deleting downloads; AudioService uses
 * isCached, getFilePath, getItem and setProgress.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.PendingIntent;

/** What AudioCacheService offers its clients (the activity and AudioService). */
public interface AudioCacheApi {
    void setProgress(String uri, int progress);
    void setStatus(String uri, CacheItem.CacheState state);
    void setDownloadedFlag(String uri, boolean downloaded);
    CacheItem getItem(String uri);
    boolean hasEntry(String uri);
    boolean isCached(String uri);
    String getFilePath(String uri);
    boolean downloadDefault(String uri);
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteFile(String uri);
}
