package com.mivorio.dev378700.app440170;

final class Audio55741$18 implements Runnable {

	final Audio55741 activity;
	final AudioItem item;
	
	Audio55741$18(Audio55741 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the summary from the item alone, with every info field empty.
	 */
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		// Runs before trackSummaryReady is set, so this refresh still sees the previous flag.
		activity.refreshOptionsMenu();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.updateTrackSummary();
		activity.trackSummaryReady = true;
		activity.showDialog(2);
	}

}
