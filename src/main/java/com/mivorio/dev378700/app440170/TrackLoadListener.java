package com.mivorio.dev378700.app440170;

/**
 * Forwards metadata for one item to the activity. On error it records the stream's URL, only for
 * codes -3 and -1.
 */
final class TrackLoadListener implements MetadataLoaderListener {
	final Audio55738 activity;
	final AudioItem item;

	TrackLoadListener(Audio55738 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDataLoaded(TrackData result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onMetadataError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the URL, so it is not asked again.
		if (errorCode == TrackInfoLoader.ERROR_FORMAT || errorCode == TrackInfoLoader.ERROR_HTTP) {
			activity.lastBadHtml = html;
		}
	}
}
