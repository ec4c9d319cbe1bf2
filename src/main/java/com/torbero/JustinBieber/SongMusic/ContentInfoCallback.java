/*
 * Receives a tag-reading result: the info, or null plus the failure.
 */
package com.torbero.JustinBieber.SongMusic;

public interface ContentInfoCallback {
    void onPostExecute(ContentInfo info, Exception error);
}
