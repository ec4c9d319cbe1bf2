/*
 * Turns the metadata loaded for one AudioItem into the owner's track-info dialog. Title and
 * description come from the item, and artist, album and year from the metadata.
 */
package com.torbero.JustinBieber.SongMusic;

/**
 * Fills the owner's track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackMetadataInfoListener implements TrackMetadataListener {

    TrackMetadataInfoListener(Audio550584 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }
	
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
       owner.removeDialog(3);
       owner.currentTask = null;
       owner.trackInfoTitle = item.title;
       // Null metadata still shows the dialog, with artist, album and year blank.
       if (metadata != null) {
           // Non-null metadata is copied as it is, so a null artist, album or year reaches the
           // owner unchanged.
           owner.trackInfoArtist = metadata.artist;
           owner.trackInfoAlbum = metadata.album;
           owner.trackInfoYear = metadata.year;
       } else {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
       }
       // TrackMetadata has no Shoutcast field, so that line is always blanked here.
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.trackInfoScrollY = 0;
       owner.showingTrackInfo = true;
       owner.pendingInfoItem = null;
       owner.showDialog(2);
	}

	final Audio550584 owner;
	final AudioItem item;
}
