/*
 * Runnable that closes the activity's dialog 3, clears its pending task and item, and opens dialog
 * 2 filled only from the item: its title, with its url as the description.
 */
package com.mivorio.dev378700.app440170;

final class Audio55739ShowTrackInfoTask implements Runnable {
	final Audio55739 activity;
    final AudioItem item;
    
    Audio55739ShowTrackInfoTask(Audio55739 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }
    
	@Override
	public final void run() {
    	
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
    	activity.trackInfoItem = null;
        
        //now we proceed to doing the view track info action
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track are not
        // shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
       
        activity.trackInfoDescription = item.url;
    	
        activity.trackInfoScrollY = 0;
                 
        activity.showingTrackInfo = true;

        activity.showDialog(2);
	}
	
}
