/*
 * Marks one download as finished in a cache file, on the IntentService worker. When the file's map
 * is registered it changes that live map, so the map's listeners see the change. Otherwise it
 * changes a map freshly read from the file, or an empty one, and only writes it back.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's contents) and saves that file; broadcasts SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = AudioCacheSaver.EXTRA;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts as an empty map, so the first
                    // download can still be recorded.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            // On a registered map this may fire its statusListener; a map that was read or newly
            // made has none.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast." + result);
        // All request extras are copied, so receivers get KEY, PATH and the autoplay values back
        // to act on.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
