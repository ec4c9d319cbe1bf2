package com.torbero.JustinBieber.SongMusic;

import android.widget.Toast;

final class Audio550584$19 implements Runnable {

    Audio550584$19(Audio550584 audio){
        this.owner = audio;
    }
	
	@Override
	public void run() {
		// The 1 passed to the toast is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();	
	}
	
	final Audio550584 owner;
}
