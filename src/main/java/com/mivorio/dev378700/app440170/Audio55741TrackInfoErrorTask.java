/*
 * Removes dialog 3 from the given activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55741TrackInfoErrorTask implements Runnable {

	final Audio55739 activity;
	
	Audio55741TrackInfoErrorTask(Audio55739 activity) {
		super();
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
