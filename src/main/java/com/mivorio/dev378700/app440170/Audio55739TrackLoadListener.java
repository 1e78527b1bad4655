package com.mivorio.dev378700.app440170;

/**
 * This listens for one item's metadata, and a loaded result is passed on to Audio55739 together
 * with that item.
 */
final class Audio55739TrackLoadListener implements MetadataLoaderListener {
	final Audio55739 activity;
	final AudioItem item;
    
    Audio55739TrackLoadListener(Audio55739 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public final void onTrackDataLoaded(TrackData info) {
		activity.showTrackInfo(item, info);
	}

	/** Called if getting the live stream's stats resulted in an error.
	 * 
	 * @param message The stream URL whose stats page failed.
	 * @param err An integer specifying an error value.
	 */
	@Override
	public final void onMetadataError(String message, int err) {
		// only these two error codes keep the URL, so it is not asked again
		if (err == TrackInfoLoader.ERROR_FORMAT || err == TrackInfoLoader.ERROR_HTTP) {
			activity.lastCheckedUrl = message;
		}
	}

	
}
