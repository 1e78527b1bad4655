package com.mivorio.dev378700.app440170;

/**
 * This listens for one item's metadata, and a loaded result is passed on to Audio55739 together
 * with that item.
 */
final class Audio55739$16 implements AudioTrackListenerHolder.LoadListener {
	final /* synthetic */ Audio55739 audio;
	final /* synthetic */ AudioItem item;
    
    Audio55739$16(Audio55739 paramAudio55739, AudioItem item) {
        this.audio = paramAudio55739;
        this.item = item;
    }
    
	@Override
	public final void onMetadataLoaded(MetadataResult info) {
		Audio55739.access$3300(audio, item, info);
	}

	/** Called if getting the track's media metadata resulted in an error.
	 * 
	 * @param message A string describing the error, or null.
	 * @param err An integer specifying an error value.
	 */
	@Override
	public final void onMetadataError(String message, int err) {
		// only these two error codes keep the message
		if ((err == -3) || (err == -1)) {
			// The message may be null, which then clears trackErrorMessage.
			audio.trackErrorMessage = message;
		}
	}

	
}
