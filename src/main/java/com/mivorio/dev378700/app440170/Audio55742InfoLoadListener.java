/*
 * Receives the result of a track-info lookup for one AudioItem and copies it into the outer
 * Audio55739's track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev378700.app440170;

final class Audio55742InfoLoadListener implements InfoListener {

    final Audio55739 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // The pending task and item are cleared before the fields are filled.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, not stale values from an earlier
        // track.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, and the scroll position is reset so the dialog
        // opens at the top.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio55742InfoLoadListener(Audio55739 audio55742, AudioItem audioitem)
    {
        outer = audio55742;
        item = audioitem;
    }
}
