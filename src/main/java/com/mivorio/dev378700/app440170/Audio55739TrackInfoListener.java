package com.mivorio.dev378700.app440170;

final class Audio55739TrackInfoListener implements InfoListener {
	final Audio55739 activity;
	final AudioItem item;
    
    Audio55739TrackInfoListener(Audio55739 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
    	activity.trackInfoItem = null;
    	
        //now we proceed to doing the view track info action
       	
        //hopefully we'll get the optional metadata
        activity.trackInfoTitle = item.title;
        // A null info gives empty strings, so the artist, album and year of an earlier track are
        // never shown again.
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
    	
        activity.trackInfoScrollY = 0;
                 
        // All info fields are set before showingTrackInfo and showDialog(2), so the dialog reads the
        // new values.
        activity.showingTrackInfo = true;
        
    	activity.showDialog(2);
	}
	
}
