/*
 * Runnable that ends the activity's pending track-info request and opens dialog 2 built from the
 * item's title and description only.
 */
package com.mivorio.dev378700.app440170;

final class Audio55741ShowTrackInfoTask implements Runnable {

	final Audio55739 activity;
	final AudioItem item;
	
	Audio55741ShowTrackInfoTask(Audio55739 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the summary from the item alone, with every info field empty.
	 */
	public final void run() {
		activity.removeDialog(3);
		// Cleared before showDialog(2), so the activity no longer holds the task or item of the
		// finished request.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
