/*
 * Saves one registered map per request on the IntentService worker. startForeground is shared with
 * AudioCacheUpdater, so both show a low-importance notification on the "audio_cache" channel while
 * they run.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that private file;
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA = "com.torbero.JustinBieber.SongMusic.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate because a service started with startForegroundService must enter the
        // foreground soon after it starts; id 2 keeps this notification apart from the updater's
        // id 3.
        startForeground(this, 2);
    }

    /** Puts a service started with startForegroundService into the foreground (channel "audio_cache", as the cache service's). */
    static void startForeground(Service service, int id) {
        // Notification channels exist only from Android O on; creating the channel again with the
        // same id does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Writes map to the private file filename. */
    static void write(Service service, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the earlier contents, so a completed write leaves only the latest
        // snapshot; closing the stream flushes the buffer.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                service.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            // A filename that was never registered becomes ERROR, and no empty file is written.
            if (map == null) {
                throw new IOException("No cache map registered for " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            // The failure detail is dropped; receivers see only the ERROR action and FILENAME.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast." + result);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
