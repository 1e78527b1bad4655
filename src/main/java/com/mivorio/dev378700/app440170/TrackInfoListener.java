package com.mivorio.dev378700.app440170;

final class TrackInfoListener implements InfoListener {
	final Audio55738 activity;
	final AudioItem item;

	TrackInfoListener(Audio55738 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Null info still shows the dialog, with artist, album and year blank. The Shoutcast field
		// is always cleared.
		activity.removeDialog(3);
		activity.pendingTrackTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are set before dialog 2 is shown, so onPrepareDialog puts the new values in
		// its views; a new track opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
