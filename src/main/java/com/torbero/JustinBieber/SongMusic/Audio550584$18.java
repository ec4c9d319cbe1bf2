package com.torbero.JustinBieber.SongMusic;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * left blank.
 */
final class Audio550584$18 implements Runnable {

    Audio550584$18(Audio550584 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio550584.access$5300(owner);
		Audio550584.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio550584.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio550584 owner;
	final AudioItem item;
}
