/*
 * Runnable that closes dialog 3, clears the activity's pending task and item, and opens dialog 2
 * for the item with artist, album, year and shoutcast blank.
 */
package com.mivorio.dev378700.app440170;

final class Audio55740ShowTrackInfoTask implements Runnable {
    final Audio55739 activity;
    final AudioItem item;

    Audio55740ShowTrackInfoTask(Audio55739 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // Unlike Audio55741ShowTrackInfoTask, the description field gets the item's url here, not
        // its description.
        this.activity.trackInfoDescription = this.item.url;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
