package com.torbero.JustinBieber.SongMusic;

/**
 * On failure codes -3 and -1 the returned HTML is kept on the owner. Other codes are ignored.
 */
final class Audio550584$16 implements RemoteInfoTask.Listener {

    Audio550584$16(Audio550584 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }
	
	@Override
	public void onInfoReceived(ShoutcastInfo disorder) {
		Audio550584.access$3300(owner, item, disorder);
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
