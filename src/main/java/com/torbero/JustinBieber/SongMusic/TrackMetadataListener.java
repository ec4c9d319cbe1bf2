package com.torbero.JustinBieber.SongMusic;

/**
 * Receives a track's metadata; TrackMetadataInfoListener also handles a null argument.
 */
public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
