/*
 * Reads title, artist, album and year through MediaMetadataRetriever in a LoadTask background
 * load, then passes the tags, or the failure, to a ContentInfoCallback on the main thread.
 */
package com.torbero.JustinBieber.SongMusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the embedded tags of a web address or a local file. */
public class FileInfoTask extends LoadTask<String, ContentInfo> {

    private final ContentInfoCallback callback;

    public FileInfoTask(ContentInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ContentInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } finally {
            // The retriever is released even when setDataSource or a read throws.
            retriever.release();
        }
    }

    static ContentInfo read(MediaMetadataRetriever retriever) {
        ContentInfo info = new ContentInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Falls back to the date tag when there is no year tag; both may be null.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    @Override
    protected void onPostExecute(ContentInfo info) {
        callback.onPostExecute(info, error);
    }
}
