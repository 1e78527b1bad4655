package com.mivorio.dev378700.app440170;

/**
 * Callback for one track request, bound to the item it was made for.
 */
final class Audio55741$16 implements TrackRequest.Callback {

	final Audio55741 activity;
	final AudioItem item;
	
	Audio55741$16(Audio55741 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	public final void onResponse(TrackResponse response) {
		// The item is passed along so the response is matched to its own track.
		activity.handleTrackResponse(item, response);
	}

	public final void onError(String message, int code) {
		// only these two error codes keep their message
		if(code == -3 || code == -1)
			activity.trackRequestError = message;
	}

}
