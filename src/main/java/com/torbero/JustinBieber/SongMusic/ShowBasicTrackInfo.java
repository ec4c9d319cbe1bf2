/*
 * Runnable that closes dialog 3, clears the owner's currentTask and pendingInfoItem, and opens
 * dialog 2 for one item. It writes every track-info field first, blanks those it has no data for,
 * and resets trackInfoScrollY to 0.
 */
package com.torbero.JustinBieber.SongMusic;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * left blank.
 */
final class ShowBasicTrackInfo implements Runnable {

    ShowBasicTrackInfo(Audio550584 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio550584 owner;
	final AudioItem item;
}
