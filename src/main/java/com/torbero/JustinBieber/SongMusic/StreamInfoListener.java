/*
 * Relays one item's RemoteInfoTask outcome to the Audio550584 owner. Received info goes to
 * showTrackInfo with the item, while onFailure only stores HTML and shows nothing.
 */
package com.torbero.JustinBieber.SongMusic;

/**
 * On failure codes -3 and -1 the returned HTML is kept on the owner. Other codes are ignored.
 */
final class StreamInfoListener implements RemoteInfoTask.Listener {

    StreamInfoListener(Audio550584 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }
	
	@Override
	public void onInfoReceived(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public void onFailure(String html, int failureReason) {
		switch (failureReason) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	final Audio550584 owner;
	final AudioItem item;
}
