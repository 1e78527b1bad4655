package com.mivorio.dev378700.app440170;

final class Audio55739$17 implements InfoListener {
	final /* synthetic */ Audio55739 audio;
	final /* synthetic */ AudioItem item;
    
    Audio55739$17(Audio55739 paramAudio55739, AudioItem item) {
        this.audio = paramAudio55739;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	Audio55739.access$5300(audio);
    	
        //now we proceed to doing the view track info action
       	
        //hopefully we'll get the optional metadata
        audio.infoTitle = item.title;
        // A null info gives empty strings, so the artist, album and genre of an earlier track are
        // never shown again.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
       
        audio.infoUri = item.uri;
    	
        Audio55739.access$5100(audio);
                 
        // All info fields are set before showTrackInfo and showDialog(2), so the dialog reads the
        // new values.
        audio.showTrackInfo = true;

        Audio55739.access$5500(audio);
        
    	audio.showDialog(2);
	}
	
}
