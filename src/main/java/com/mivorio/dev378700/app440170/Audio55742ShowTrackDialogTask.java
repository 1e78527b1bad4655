/*
 * Runnable that does the same as Audio55742InfoLoadListener given a null TrackInfo: it clears the
 * pending task and item on the outer Audio55739 and resets the scroll position before swapping
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev378700.app440170;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio55742ShowTrackDialogTask implements Runnable {

    final Audio55739 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio55742ShowTrackDialogTask(Audio55739 audio55742, AudioItem audioitem)
    {
        outer = audio55742;
        item = audioitem;
    }
}
