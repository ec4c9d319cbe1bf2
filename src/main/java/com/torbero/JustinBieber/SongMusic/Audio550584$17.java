package com.torbero.JustinBieber.SongMusic;

/**
 * Fills the owner's track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio550584$17 implements TrackMetadataListener {

    Audio550584$17(Audio550584 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }
	
	@Override
	public final void onTrackMetadata(TrackMetadata disorder) {
       owner.removeDialog(3);
       Audio550584.access$5300(owner);
       owner.trackInfoTitle = item.title;
       // Null metadata still shows the dialog, with artist, album and year blank.
       if (disorder != null) {
           owner.trackInfoArtist = disorder.artist;
           owner.trackInfoAlbum = disorder.album;
           owner.trackInfoYear = disorder.year;
       } else {
           owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       Audio550584.access$5100(owner);
       owner.showingTrackInfo = true;
       Audio550584.access$5500(owner);
       owner.showDialog(2);
	}

	final Audio550584 owner;
	final AudioItem item;
}
