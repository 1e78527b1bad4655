/*
 * Track-info callback that fills the owner's track-info fields from the captured item and the
 * result, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev378700.app440170;

final class Audio55744InfoListener
    implements InfoListener
{

    final Audio55739 owner;
    final AudioItem item;

    Audio55744InfoListener(Audio55739 audio55744, AudioItem audioitem)
    {
        owner = audio55744;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // Clears the pending task and item references on the owner before the result is shown.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 for each new result, along with setting showingTrackInfo before showDialog is
        // called.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
