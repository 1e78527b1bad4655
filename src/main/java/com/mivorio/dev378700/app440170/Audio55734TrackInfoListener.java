/*
 * Takes the result of a track-info lookup for one audio item and copies it into the activity's
 * track-info fields. It removes one dialog and clears the pending task and item references. It
 * fills title and description from the item, and artist, album and year from the result, using
 * empty strings when the result is null. It then resets the scroll position, sets the showing flag
 * and shows another dialog.
 */
package com.mivorio.dev378700.app440170;

final class Audio55734TrackInfoListener implements InfoListener
{
    final Audio55739 activity;
    final AudioItem item;

    Audio55734TrackInfoListener(final Audio55739 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
