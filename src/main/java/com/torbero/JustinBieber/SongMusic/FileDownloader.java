/*
 * Downloads one file per start request over HttpURLConnection into a local path and reports each
 * step as a local broadcast. onStartCommand runs on the main thread: it records each uri in
 * queued, or, for a cancel that names a queued or running uri, marks it in cancelled.
 * onHandleIntent then works through the requests one at a time on the worker thread. The running
 * download checks cancelled between buffer reads, so a cancel stops it within one chunk. Every
 * broadcast copies the request's extras, letting receivers match it by FROM_URI or TO_PATH.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. A CANCEL
 * request (FROM_URI) is handled on the main thread, so it reaches a queued or running download.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.torbero.JustinBieber.SongMusic.extra.";
    private static final String BROADCAST = "com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.torbero.JustinBieber.SongMusic.FileDownloader.action.CANCEL";

    /** Uris of requests waiting in the queue, the one running, and the ones to cancel (guarded by queued). */
    private final List<String> queued = new ArrayList<>();
    private String running;
    /**
     * The download loop reads this set without the queued lock, hence the synchronized set; adds
     * and the final removal still happen under queued.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (queued) {
            // A cancel for a uri that is neither queued nor running is dropped, so it cannot mark
            // a later request for the same uri.
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                queued.add(uri);
            } else if (queued.contains(uri) || (uri != null && uri.equals(running))) {
                cancelled.add(uri);
            }
        }
        // A cancel request is queued as well (and ignored there) so the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // Moving the uri from queued to running under one lock keeps a cancel from slipping
        // between the two lists.
        synchronized (queued) {
            queued.remove(from);
            running = from;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            // A cancel that arrived while the request waited in the queue ends it here, before any
            // connection or file is opened.
            if (cancelled.contains(from)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            download(intent, from, file);
        } catch (IOException e) {
            // Any partial file is removed; the message is the text "null" when the exception
            // carries none.
            file.delete();
            broadcast(intent.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        } finally {
            synchronized (queued) {
                running = null;
                cancelled.remove(from);
            }
        }
    }

    private void download(Intent intent, String from, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; 4xx and 5xx statuses become IOExceptions and so
            // ERROR broadcasts.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the listed types must be lower-case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }
            // total is -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
            long total = connection.getContentLength(), done = 0, shown = 0;
            broadcast(intent, "DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Breaking leaves the last read chunk unwritten; the check after the try
                    // decides what to report.
                    if (cancelled.contains(from)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out at most every 250 ms; because shown starts at 0, the first
                    // chunk reports as soon as uptime has passed 250 ms.
                    if (SystemClock.uptimeMillis() - shown >= 250) {
                        shown = SystemClock.uptimeMillis();
                        progress(intent, done, total);
                    }
                }
            }
            // Both streams are closed by this point, so the partial file can be deleted.
            if (cancelled.contains(from)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                // A last report with the final count, because the throttle may have skipped the
                // end.
                progress(intent, done, total);
                broadcast(intent, "DOWNLOADED");
            }
        } finally {
            connection.disconnect();
        }
    }

    private void progress(Intent intent, long done, long total) {
        // A copy of the request carries the byte counts, so they do not stick to the intent used
        // by later broadcasts.
        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
    }

    private void broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
