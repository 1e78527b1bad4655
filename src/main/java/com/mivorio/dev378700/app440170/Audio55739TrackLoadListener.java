package com.mivorio.dev378700.app440170;

/**
 * This listens for one item's metadata, and a loaded result is passed on to Audio55739 together
 * with that item.
 */
final class Audio55739TrackLoadListener implements MetadataLoaderListener {
	final /* synthetic */ Audio55739 audio;
	final /* synthetic */ AudioItem item;
    
    Audio55739TrackLoadListener(Audio55739 paramAudio55739, AudioItem item) {
        this.audio = paramAudio55739;
        this.item = item;
    }
    
	@Override
	public final void onTrackDataLoaded(TrackData info) {
		audio.showTrackInfo(item, info);
	}

	/** Called if getting the live stream's stats resulted in an error.
	 * 
	 * @param message The stream URL whose stats page failed.
	 * @param err An integer specifying an error value.
	 */
	@Override
	public final void onMetadataError(String message, int err) {
		// only these two error codes keep the URL, so it is not asked again
		if ((err == -3) || (err == -1)) {
			audio.lastCheckedUrl = message;
		}
	}

	
}
