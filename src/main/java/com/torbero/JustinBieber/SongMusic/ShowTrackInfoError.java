/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info is
 * unavailable.
 */
package com.torbero.JustinBieber.SongMusic;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

    ShowTrackInfoError(Audio550584 audio){
        this.owner = audio;
    }
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
	
	final Audio550584 owner;
}
