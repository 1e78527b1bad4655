package com.mivorio.dev378700.app440170;

final class Audio55741$17 implements InfoListener {

	final Audio55741 activity;
	final AudioItem item;
		
	Audio55741$17(Audio55741 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A null result still yields a summary, with artist, album and genre set to empty strings.
	 */
	public final void onInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackTitle = item.title;
		if(result != null) {
			activity.trackArtist = result.artist;
			activity.trackAlbum = result.album;
			activity.trackGenre = result.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.updateTrackSummary();
		// Set before refreshOptionsMenu so the menu sees the summary as ready.
		activity.trackSummaryReady = true;
		activity.refreshOptionsMenu();
		activity.showDialog(2); 
	}

}
