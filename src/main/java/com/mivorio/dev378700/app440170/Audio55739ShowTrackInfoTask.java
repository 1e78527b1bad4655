package com.mivorio.dev378700.app440170;

/**
 * This shows the track info with only the title and uri. The other fields are cleared so that no
 * earlier track's values remain.
 */
final class Audio55739ShowTrackInfoTask implements Runnable {
	final /* synthetic */ Audio55739 audio;
    final /* synthetic */ AudioItem item;
    
    Audio55739ShowTrackInfoTask(Audio55739 paramAudio55739, AudioItem item) {
	this.audio = paramAudio55739;
	this.item = item;
    }
    
	@Override
	public final void run() {
    	
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	audio.trackInfoItem = null;
        
        //now we proceed to doing the view track info action
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
       
        audio.trackInfoDescription = item.url;
    	
        audio.trackInfoScrollY = 0;
                 
        audio.showingTrackInfo = true;

        audio.showDialog(2);
	}
	
}
