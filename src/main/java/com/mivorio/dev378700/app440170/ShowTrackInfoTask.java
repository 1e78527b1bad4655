/*
 * Runnable that closes dialog 3, clears the activity's pending track request and fills its track
 * info from the item's title and description alone, with the other fields empty, then shows dialog
 * 2 scrolled to the top.
 */
package com.mivorio.dev378700.app440170;

final class ShowTrackInfoTask implements Runnable {
	final Audio55738 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio55738 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTrackTask = null;
		activity.pendingTrackItem = null;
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
