/*
 * Runs each request on the IntentService worker, so the file read never blocks the main thread.
 * Each handled request ends in one local broadcast whose action suffix carries the outcome.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files and registers the map with
 * AudioCacheService.putCacheMap; broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.torbero.JustinBieber.SongMusic.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays LOADED only when read and putCacheMap both return normally.
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast." + result);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // The flag is echoed back unchanged (false when absent) so the receiver knows what to do
        // with the loaded map.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads the map in the private file filename. */
    static AudioCacheMap read(Service service, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(service.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }
}
