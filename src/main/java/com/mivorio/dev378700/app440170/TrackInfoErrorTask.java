/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio55738 activity;

	TrackInfoErrorTask(Audio55738 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
