package com.mivorio.dev378700.app440170;

/**
 * Forwards metadata for one item to the activity. Errors only record the returned text.
 */
final class TrackLoadListener implements MetadataLoader.LoadListener {
	final Audio55738 activity;
	final AudioItem item;

	TrackLoadListener(Audio55738 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(MetadataResult result) {
		activity.onMetadataLoaded(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned text.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
