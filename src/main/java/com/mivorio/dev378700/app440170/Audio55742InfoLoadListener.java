package com.mivorio.dev378700.app440170;

/**
 * Fills the track details from the loaded info and then shows dialog 2 in place of dialog 3.
 */
final class Audio55742InfoLoadListener implements InfoListener {

    final Audio55742 outer;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio55742.clearTrackInfo(outer);
        outer.title = item.title;
        // A null result leaves artist, album and genre blank, not stale values from an earlier
        // track.
        if(trackinfo != null)
        {
            outer.artist = trackinfo.artist;
            outer.album = trackinfo.album;
            outer.genre = trackinfo.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.comment = "";
        outer.extra = item.description;
        Audio55742.refreshDisplay(outer);
        // infoLoaded is set after refreshDisplay and before resetState.
        outer.infoLoaded = true;
        Audio55742.resetState(outer);
        outer.showDialog(2);
    }

    Audio55742InfoLoadListener(Audio55742 audio55742, AudioItem audioitem)
    {
        outer = audio55742;
        item = audioitem;
    }
}
