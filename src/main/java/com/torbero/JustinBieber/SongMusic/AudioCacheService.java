/*
 * Keeps an in-memory cache map of audio downloads for the active cache file, runs worker services
 * that load it, save it, download audio into it and record downloads in other cache files, and
 * turns their local broadcasts back into item status changes and broadcasts of its own. The
 * current map is held in cache under currentFilename and is also put in the static cacheMaps
 * registry, so maps can be looked up by filename. Only one load and one save per filename run at a
 * time, tracked by loadingFilename and savingFilename and cleared by the loader and saver
 * receivers. Each download started here raises activeDownloads and puts the service in the
 * foreground; the downloader and updater receivers count it down, and at zero the map is saved if
 * changed and the notification is removed. Status changes stamp lastChangeTime, which is compared
 * with lastSaveTime to decide whether a save is needed.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service for managing AudioCacheMap objects.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file that the current map belongs to, empty until setCurrentFile runs;
     * downloads are tagged with it, and the downloader receiver compares incoming filenames
     * against it to decide whether an event concerns this map.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds. saveStartTime is taken when a save starts and is copied into
     * lastSaveTime only when the saver reports SAVED for that same file, so a failed or cancelled
     * save leaves the map still counted as unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Map that every AudioCacheApi method here acts on; set to null in onDestroy, which is why
     * each API method tests it before use.
     */
    AudioCacheMap cache;
    /**
     * URIs whose downloads were started here or reported as downloading and have not yet finished,
     * been cancelled or failed; created on first add and set back to null once emptied, so null
     * means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() and not yet finished; every decrement below clamps
     * it at zero, and reaching zero saves changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Static registry from non-empty filename to map, shared by every instance of the service;
     * created on first put as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Extra listener that statusListener forwards each change to after broadcasting it, when
     * non-null.
     */
    private StatusListener listener;
    /**
     * loadingFilename and savingFilename hold the file whose load or save is in flight and are set
     * to empty in onCreate; pendingFilename is a file to load after the running save ends, cleared
     * as soon as that load starts.
     */
    private String loadingFilename, savingFilename, pendingFilename = "";

    /**
     * Obtained in onCreate; used to create the notification channel and to update the download
     * progress notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers below are registered in onCreate and unregistered in onDestroy; null
     * means not currently registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through it, so
     * they all expect onCreate to have run.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Field initializers run before this body, so deleteListener is already set when the map is
     * built; the status listener is only attached later, in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteListener);
    }

    /**
     * Called by AudioCacheMap with the outcome of removing an item's file: success becomes a
     * DELETED broadcast with the URI and path, failure an ERROR broadcast whose localized message
     * names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                // report error
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current, so every status change of any item in it is broadcast
     * as STATUS_CHANGE and then passed on to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheState state) {
            // Every status change bumps lastChangeTime past lastSaveTime. hasUnsavedChanges then
            // reports the cache as unsaved.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, so a receiver can rebuild it with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.STATUS", state.name());
            intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILE", uri);
            localBroadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * This and the setters below pass straight to the current map and do nothing when it is null,
     * for example after onDestroy.
     */
    @Override
    public final void setProgress(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    @Override
    public final void setDownloadedFlag(final String uri, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers can use the result without a
     * null check.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * False when there is no map; hasEntry and isCached below use the same rule.
     */
    @Override
    public final boolean hasEntry(final String uri) {
        return cache != null && cache.hasEntry(uri);
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null && cache.isCached(uri);
    }

    /**
     * Empty string when there is no map; callers that build a File from it should check for that
     * first.
     */
    @Override
    public final String getFilePath(final String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    /**
     * Makes the map registered for filename current. If none is registered, a new empty map is
     * registered, made current and a load of the file is started. If one is registered, it takes
     * over both listeners and, with force set, first merges in the entries of the previous current
     * map. Example: current map A, registered map B for "y", force true: B.mergeFrom(A), cache
     * becomes B and currentFilename becomes "y"; with B == A nothing is merged.
     */
    final void setCurrentFile(final String filename, final boolean force) {
        AudioCacheMap newCache = findCacheMap(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(deleteListener);
            cache = newCache;
            cache.statusListener = statusListener;
            // Registering before the load is started means findCacheMap already returns this map
            // while the load is still in flight.
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check skips merging a map into itself when the requested file is
            // already the current one.
            if (force && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set in both branches, after the map switch, so the current map and its filename change
        // together.
        currentFilename = filename;
    }
    /**
     * Null or empty filenames are ignored; a null map removes the entry instead of storing it,
     * since ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap findCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores a true flag under the key "notfound_" plus the filename in this service's private
     * preferences; apply writes in the background, so the flag is visible to readers in this
     * process at once but reaches disk later.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Reads the flag written by markNotFound, false when absent; unlike markNotFound it calls
     * length on filename directly, so it expects a non-null name.
     */
    static boolean wasNotFound(final Context context, final String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    private boolean hasUnsavedChanges() {
        // Unsaved means some load, merge or status change happened after the last completed save
        // started.
        // Both stamps start at 0, so a fresh service reports no changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts AudioCacheLoader as an ordinary service for the file; an empty name or a name equal
     * to the load already in flight is ignored. loadingFilename is cleared again by the loader
     * receiver when the load finishes for the current file, is cancelled, fails or finds no file.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // The pending load is now under way, so it is dropped from pendingFilename to keep the
            // saver receiver from starting it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Writes the current map under currentFilename only when something changed after the last
     * completed save started.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }
    /**
     * Unlike saveIfChanged, starts a save whether or not anything changed, under the name passed
     * in rather than currentFilename.
     */
    final void saveFile(final String filename) {
        startSaving(filename, cache);
    }

    /**
     * Rejects an empty name, a null map or a second save of a file whose save is still in flight.
     * The map is registered under the name before the saver starts, so the registry holds the map
     * being written under that name.
     */
    private void startSaving(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME", filename);
            savingFilename = filename;
            // Example: a save starting at 5000 with a change at 5200 gives lastSaveTime 5000 once
            // SAVED arrives, and 5200 > 5000 keeps the map unsaved.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, which on Android 8 and later obliges the started
            // service to call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Shorthand for a download that keeps an existing cached file and does not autoplay.
     */
    @Override
    public final boolean downloadDefault(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists,
     * or when a new download was started; returns false for an empty URI, a missing map or when
     * DownloadSettings does not allow downloads. A cached entry whose file is gone falls through
     * and is downloaded again.
     */
    @Override
    public final boolean download(final String uri,
                                  final boolean overwrite,
                                  final boolean autoplay,
                                  final PendingIntent autoplayIntent) {
        // Checked first so that repeated requests for a running download neither start a second
        // downloader nor raise activeDownloads twice.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // overwrite only skips this shortcut; with it set, an existing file is downloaded
            // again.
            if (!overwrite && cache.isCached(uri)) {
                final String toPath = cache.getFilePath(uri);
                final File file = new File(toPath);
                if (file.exists()) {
                    // Marking READY fires the status listener, so STATUS_CHANGE goes out before
                    // the ALREADY_IN_CACHE broadcast.
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI", uri);
                    intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (DownloadSettings.isAllowed()) {
                // QUEUED is set before the directory and path work, so listeners learn of the
                // request right away through STATUS_CHANGE.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                final File dir = new File(cache.getDirectory());
                // Creates the cache directory and any missing parents; the result is not checked,
                // and an existing directory is fine.
                dir.mkdirs();
                final String toPath = cache.getSavingPath(uri);
                // The saving path is stored in the entry first and then read back for the intent,
                // so the entry and the downloader agree on where the file goes.
                cache.setFilePath(uri, toPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI", uri);
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY", autoplay);
                // Tags the download with its cache file, letting the receivers tell whether a
                // later event belongs to the current map after the current file has changed.
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.torbero.JustinBieber.SongMusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download is counted and takes the service to the foreground.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised before the downloader starts, so the count already includes this download
                // when its finishing, cancelled or error broadcast decrements it.
                activeDownloads++;
                // Every download uses the same notification id, so several downloads share one
                // notification that later progress updates overwrite.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Recorded as pending last; isPending then makes a repeat request return true at
                // once.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true whenever the URI is cached and downloads are allowed, even if nothing was
     * deleted. An existing file is removed asynchronously by FileDeleteTask, whose callback clears
     * the downloaded flag, sets READY and broadcasts DELETED, or broadcasts an error. A file
     * already gone only has its flags reset, with no DELETED broadcast, and an empty path changes
     * nothing.
     */
    @Override
    public final boolean deleteFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && DownloadSettings.isAllowed() && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(final boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                // report error
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Broadcasts that a URI has been downloaded to path; used by both the downloader and the
     * updater receivers.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI", uri);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a transfer for a URI of this map has begun.
     */
    private void broadcastDownloading(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI", uri);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by deleteFile and the map's delete listener to report a removed file.
     */
    final void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI", uri);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error that concerns one URI and carries a message for display.
     */
    final void broadcastErrorMessage(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error without a message and with an empty FILE extra, used for failed loads and saves and
     * for download errors that came without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded map has been taken over, carrying the name of the file that was loaded.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so receivers see only the filename and
     * not which operation stopped.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Builds one ongoing, low-key builder on the "audio_cache" channel the first time and then
     * returns the same one, so each use only changes content text and progress; setOnlyAlertOnce
     * keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URI added by download() and again by the DOWNLOADING
     * broadcast is held once and one removal clears it.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False while the set is null, which is its state whenever nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Gets the broadcaster and notification manager first, since the channel setup and receiver
     * registration below depend on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on; the channel is low importance,
        // hidden on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String title = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    title,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance with a new one, so the status
        // listener attached next does not land on the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so the registrations are made
        // once per service instance.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, saverFilter);
            // Reset together with the saver receiver's registration, so a save tracked by an
            // earlier instance cannot block a new one.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
            // Reset together with the loader receiver's registration, for the same reason as
            // savingFilename.
            loadingFilename = "";
        }
        // Listens for the results of AudioCacheUpdater, which the downloader receiver starts for
        // downloads that belong to another cache file.
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Runs one command per start intent, chosen by its action. SAVE_CACHE and LOAD_CACHE fall back
     * to currentFilename when no name is given, DOWNLOAD and DELETE act on the URI in FROM_URI,
     * and START and SET_ITEM only ensure the service is running. START_NOT_STICKY means Android
     * does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.torbero.JustinBieber.SongMusic.AudioCache.action.START")) {
            // don't do anything
        } else if (action.equals("com.torbero.JustinBieber.SongMusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
            // When both names are empty, filename stays empty and saveFile then does nothing,
            // because startSaving rejects an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Example: with ONLY_IF_CHANGED set on a fresh service, both stamps are 0, nothing is
            // unsaved and no save starts; without the extra the save always starts.
            if (!intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.torbero.JustinBieber.SongMusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.torbero.JustinBieber.SongMusic.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.torbero.JustinBieber.SongMusic.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY", false);
            // The PendingIntent is optional; download passes it on to the downloader only when
            // present.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torbero.JustinBieber.SongMusic.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
            deleteFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first so no worker result reaches a service being torn down, then
     * saves changes while cache is still set, then detaches the listeners and drops the map. The
     * map itself stays in the static registry, so a later instance can pick it up through
     * setCurrentFile.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because saveIfChanged saves the current map.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Applies the downloader's five broadcasts to the current map. An event counts when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the current map already has an entry for the
     * URI; other events are dropped, except that finished downloads for another file are handed on
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.AUDIO_CACHE_FILENAME");
            // False when the intent has no filename, in which case only an existing entry for the
            // URI makes the event count.
            final boolean forCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFile || cache.hasEntry(fromUri))) {
                    final String toPath = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH");
                    // The URI is also added to pending here, so a download started outside
                    // download() still gets counted down when it ends.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Downloads for another file with no entry here skip the local update but still reach
            // the updater step below.
            if ("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrentFile && !cache.hasEntry(fromUri)) {
                        // ignore
                    } else {
                        final String toPath = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY", false)) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException; it is
                                    // ignored, and the download is still recorded and counted
                                    // down.
                                    autoPlayIntent.send();
                                } catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Worked out before the URI is removed from pending, since isPending would
                        // report false after the removal.
                        boolean finished = forCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give activeDownloads 2; the first
                        // DOWNLOADED leaves 1 and the service stays in the foreground; the second
                        // brings it to 0, saves if changed and stopForeground(true) removes the
                        // notification.
                        if (finished) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    if (!forCurrentFile) {
                        final String toPath = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH");
                        // A non-empty filename, URI and path are required, so a download with no
                        // cache file tag is not handed to the updater.
                        if (filename != null && !filename.isEmpty() && fromUri != null
                                && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent = new Intent("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including the autoplay
                                // ones; the three puts below then set the cache filename, key and
                                // path explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.torbero.JustinBieber.SongMusic.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.torbero.JustinBieber.SongMusic.extra.KEY", fromUri);
                            updateIntent.putExtra("com.torbero.JustinBieber.SongMusic.extra.PATH", toPath);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Updates the shared notification with the target file's name and byte progress;
            // nothing in the map changes.
            if ("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.hasEntry(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.torbero.JustinBieber.SongMusic.extra.PROGRESS_BYTES", 0);
                    final long contentLength = intent.getLongExtra("com.torbero.JustinBieber.SongMusic.extra.TOTAL_BYTES", 0);
                    String name = "";
                    final String toPath = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.TO_PATH");
                    if (toPath != null) {
                        name = toPath;
                        // Takes the last path segment; backslash is tried only when there is no
                        // slash. Example: "/music/a/song.mp3" gives "song.mp3", and a path without
                        // separators is shown whole.
                        int index = name.lastIndexOf('/');
                        if (index < 0) {
                            index = name.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            index++;
                            name = name.substring(index);
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) contentLength, (int) progressBytes, false)
                            .build();
                    // Same id as the one passed to startForeground, so this replaces the content
                    // of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download keeps its entry with status CANCELLED and is counted down like
            // a finished one when it was counted here.
            if ("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.hasEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Sets ERROR, then forwards the downloader's message with the URI, or sends the
            // message-less error when there is none.
            if ("com.torbero.JustinBieber.SongMusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.hasEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.torbero.JustinBieber.SongMusic.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILE", fromUri);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Counted down on the same terms as DOWNLOADED and CANCELLED, so a failed
                    // download does not keep the service in the foreground.
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Reacts to the loader's outcomes. A normal LOADED is only taken up for the current file;
     * merge-and-delete results fold another file's map into the current one. CANCELLED,
     * FILE_NOT_FOUND and ERROR only clear loadingFilename when they concern the load in flight,
     * and merge-and-delete failures are not reported as errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete is accepted only for a file other than the current one, and
                    // only once its map is in the registry. The current map is merged into it, and
                    // it becomes the current map under currentFilename. Its file is deleted,
                    // flagged not-found and dropped from the registry. The lastChangeTime bump marks
                    // the merged map unsaved, so the next save writes it under the current name.
                    if (mergeAndDelete) {
                        // merge the loaded cache with the current one, then delete its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = findCacheMap(filename);
                            if (otherCache != null) {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                if (otherCache != cache && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                AudioCacheService.putCacheMap(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs in the background and its
                                // result is not used.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(final boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The map was already registered under currentFilename just
                                    // above, so after this removal it is reachable under the
                                    // current name only.
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // With force, the current map's entries are merged into whatever map
                            // is registered under this name; when that is the current map itself,
                            // nothing is merged.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamped as a change so the merged result counts as unsaved and the
                            // next save writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // LOADED for a file other than the current one falls outside this
                            // branch and leaves loadingFilename set.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete a missing file is only flagged as not found; no error is
                // broadcast and loadingFilename is untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Accepts outcomes only for the file whose save is in flight. Each outcome clears
     * savingFilename and then starts any load that was waiting in pendingFilename; only SAVED
     * advances lastSaveTime, so after a cancel or error the map stays unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Records when the save started, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torbero.JustinBieber.SongMusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // loadFile clears pendingFilename itself when it starts the load; clearing
                    // again here also drops a pending name that loadFile ignored because that load
                    // was already running.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the updater's outcomes for downloads recorded in another cache file. Each counted
     * download is counted down once: whichever of the downloader or updater receiver first removes
     * the URI from pending does the decrement. Example: a URI for file "b" with an entry in the
     * current map is removed by the DOWNLOADED handler, so here isPending is false and only
     * DOWNLOADED is broadcast again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY", false);
                    // Autoplay is triggered here for downloads handled by the updater; the flag
                    // and PendingIntent are read from the updater's broadcast.
                    if (autoplay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.torbero.JustinBieber.SongMusic.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (final PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a URI still pending is counted down, which keeps a download from being
                    // counted twice.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.torbero.JustinBieber.SongMusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.torbero.JustinBieber.SongMusic.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
