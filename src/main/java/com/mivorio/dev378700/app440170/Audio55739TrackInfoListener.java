package com.mivorio.dev378700.app440170;

final class Audio55739TrackInfoListener implements InfoListener {
	final /* synthetic */ Audio55739 audio;
	final /* synthetic */ AudioItem item;
    
    Audio55739TrackInfoListener(Audio55739 paramAudio55739, AudioItem item) {
        this.audio = paramAudio55739;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	audio.trackInfoItem = null;
    	
        //now we proceed to doing the view track info action
       	
        //hopefully we'll get the optional metadata
        audio.trackInfoTitle = item.title;
        // A null info gives empty strings, so the artist, album and year of an earlier track are
        // never shown again.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
       
        audio.trackInfoDescription = item.description;
    	
        audio.trackInfoScrollY = 0;
                 
        // All info fields are set before showingTrackInfo and showDialog(2), so the dialog reads the
        // new values.
        audio.showingTrackInfo = true;
        
    	audio.showDialog(2);
	}
	
}
