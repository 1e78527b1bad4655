/*
 * Forwards loaded track data for one audio item to the activity's showTrackInfo; on a metadata
 * error it may record the message in the activity's lastCheckedUrl and otherwise ignores the
 * error.
 */
package com.mivorio.dev378700.app440170;

final class Audio55741TrackLoadListener implements MetadataLoaderListener {

	final Audio55739 activity;
	final AudioItem item;
	
	Audio55741TrackLoadListener(Audio55739 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void onTrackDataLoaded(TrackData response) {
		activity.showTrackInfo(item, response);
	}

	public final void onMetadataError(String message, int code) {
		// only these two error codes keep their URL
		if(code == TrackInfoLoader.ERROR_FORMAT || code == TrackInfoLoader.ERROR_HTTP)
			activity.lastCheckedUrl = message;
	}

}
