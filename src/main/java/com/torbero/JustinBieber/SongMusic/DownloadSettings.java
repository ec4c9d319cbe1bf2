/*
 * Gates downloads on external storage being mounted writable; canDownload gives exactly the same
 * answer as isAllowed.
 */
package com.torbero.JustinBieber.SongMusic;

import android.os.Environment;

/** Downloads go to the cache directory on external storage, so they need it mounted writable. */
public class DownloadSettings {
    /** Whether the cache directory can be written (download or delete a cached file). */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may be started again (CacheSyncTask). */
    public static boolean canDownload() {
        return isAllowed();
    }
}
