/*
 * Holds the cache state of each track uri: downloaded flag, stored file name, CacheState and
 * playback progress. Setters create entries on demand through entry(), getters return
 * CacheItem.empty() for unknown uris, and state changes go to statusListener. write and read give
 * a binary form whose field order must match. mergeFrom folds another map into this one.
 */
package com.torbero.JustinBieber.SongMusic;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map of uri -> CacheItem (used from the main thread, CacheSyncTask and the
 * loader/saver/updater workers). A file name is kept relative to getDirectory() when the file
 * lies there.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** Placeholder for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because they are read without the lock and may be replaced from any thread.
     */
    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    /**
     * Guarded by this object's monitor; entry() is called only with that lock held, or on a map
     * that read() has not yet returned.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry on first use, so no setter needs an earlier put.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** Sets the state; a change is reported to statusListener (outside the lock). */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.state == state) {
                // Setting the same state again changes nothing and does not notify the listener.
                return;
            }
            item.state = state;
        }
        // The listener is read once into a local and called after the lock is released, so the
        // callback runs without holding this map's lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).cached = downloaded;
    }

    /** The entry itself, or a fresh empty item for an unknown uri. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /**
     * Full path of the entry's file ("" when it has none). A key without an entry is taken as a
     * file name inside getDirectory().
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filename : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        // Example: key "a.mp3" with no entry gives getDirectory() + "/a.mp3"; an entry holding
        // "/sdcard/x.mp3" is returned as it is.
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    public synchronized void setFilePath(String uri, String path) {
        File file = new File(path);
        // Example: a path whose parent string equals getDirectory() is stored as just "a.mp3"; any
        // other path, including the same folder written differently, is stored whole.
        entry(uri).filename = getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    /**
     * A path in getDirectory() named after the uri's last segment, made unique among existing
     * files and other entries' files (the uri's own file name may be reused).
     */
    public synchronized String getSavingPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "download";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with a leading dot, such as ".mp3", whole as the base with no
        // extension.
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        // Example: if "song.mp3" is taken, "song-1.mp3" is tried, then "song-2.mp3", until a free
        // name turns up.
        for (int i = 1; isTaken(uri, name); i++) {
            name = base + "-" + i + ext;
        }
        return new File(getDirectory(), name).getPath();
    }

    private boolean isTaken(String uri, String name) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (name.equals(e.getValue().filename) && !e.getKey().equals(uri)) {
                return true;
            }
        }
        // A name already held by this uri's own entry counts as free even when the file exists, so
        // a new download for that uri reuses it.
        return !name.equals(getItem(uri).filename) && new File(getDirectory(), name).exists();
    }

    /** The app's cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torbero.JustinBieber.SongMusic/cache").getPath();
    }

    /**
     * Takes the other map's entries: its entry wins over this one's for the same uri (it holds the
     * newer statuses), except that a file this map has cached is kept when the other has none.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // map's is taken, so the two locks are never held together.
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem o = e.getValue(), mine = items.get(e.getKey()), item = new CacheItem();
                // Example: mine is cached as "a.mp3" and the other's entry is not cached, so the
                // result is cached with "a.mp3" but takes the other's state and progress; if the
                // other is cached, all of its fields win.
                boolean keepFile = mine != null && mine.cached && !o.cached;
                item.cached = keepFile || o.cached;
                item.filename = keepFile ? mine.filename : o.filename;
                item.state = o.state;
                item.progress = o.progress;
                items.put(e.getKey(), item);
            }
        }
    }

    /**
     * Layout: the entry count, then for each entry the uri, cached flag, file name, state name and
     * progress; read() must follow the same order.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filename);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads a map written by write(); it has no listeners yet. */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.entry(in.readUTF());
            item.cached = in.readBoolean();
            item.filename = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
