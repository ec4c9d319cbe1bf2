/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the item,
 * folder and type extras, opens the source, creates the media store row and the destination
 * stream, copies the bytes and sets the default sound. Success and failure are both reported only
 * by the local broadcast sent at the end, so callers must listen through LocalBroadcastManager.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a packaged asset of the playlist folder, a web file or a local file) into the
 * public folder of a sound type, registers it with the media store flagged for that type and
 * makes it the default sound of that type (RingtoneManager TYPE_RINGTONE 1, TYPE_NOTIFICATION 2,
 * TYPE_ALARM 4). Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.torbero.JustinBieber.SongMusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the success action and is switched to ERROR by the catch, so exactly one
        // broadcast goes out per intent.
        String action = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than notification or alarm, including a missing extra, lands in the
            // ringtones folder.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            String mime = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // At most one of the three flags is true, and none is for a type outside the three.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The source is opened before any media store row exists, so an unreachable asset,
            // file or web source ends in ERROR without an insert. An asset with folder "audio" and
            // uri "a.wav" is read from "audio/a.wav".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : item.isWebUrl() ? ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream()
                    : new FileInputStream(Uri.parse(item.uri).getPath());
            ContentResolver resolver = getContentResolver();
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = new FileOutputStream(file);
            }
            // Both streams close on exit even if the copy throws, and the default is set only
            // after the copy has finished.
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, n);
                }
            }
            // Any exception here, such as lacking permission to write system settings, is caught
            // and turns the broadcast into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = PREFIX + "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
