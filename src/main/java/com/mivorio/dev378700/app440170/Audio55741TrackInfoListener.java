/*
 * Callback for one item's track info. It closes dialog 3, drops the activity's pending task and
 * item, copies artist, album and year from the result, and opens dialog 2.
 */
package com.mivorio.dev378700.app440170;

final class Audio55741TrackInfoListener implements InfoListener {

	final Audio55739 activity;
	final AudioItem item;
		
	Audio55741TrackInfoListener(Audio55739 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A null result still yields a summary, with artist, album and year set to empty strings.
	 */
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		if(result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast stays blank even when a result is given, and the description comes from the
		// item, not the result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Every field is set before the flag and showDialog(2), so the dialog reads this item's
		// values.
		activity.showingTrackInfo = true;
		activity.showDialog(2); 
	}

}
