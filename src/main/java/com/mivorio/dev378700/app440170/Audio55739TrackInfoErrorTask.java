/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be got.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55739TrackInfoErrorTask implements Runnable {
	final Audio55739 audio;
    
    Audio55739TrackInfoErrorTask(Audio55739 activity) {
	this.audio = activity;
    }
    
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
