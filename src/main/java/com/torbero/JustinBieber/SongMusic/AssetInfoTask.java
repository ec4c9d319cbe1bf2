/*
 * Reads the tags of an asset on LoadTask's background run. It points a MediaMetadataRetriever at
 * the descriptor's byte range, decodes the tags with FileInfoTask.read, and hands the result and
 * the task's error to the callback.
 */
package com.torbero.JustinBieber.SongMusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the embedded tags of a packaged (uncompressed) asset. */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, ContentInfo> {

    private final ContentInfoCallback callback;

    public AssetInfoTask(ContentInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ContentInfo load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.read(retriever);
        } finally {
            // Both cleanups sit in finally, so the retriever and the descriptor are released even
            // when setDataSource or the read throws.
            retriever.release();
            afd.close();
        }
    }

    @Override
    protected void onPostExecute(ContentInfo info) {
        callback.onPostExecute(info, error);
    }
}
