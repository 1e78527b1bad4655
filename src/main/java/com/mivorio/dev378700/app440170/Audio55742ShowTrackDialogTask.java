package com.mivorio.dev378700.app440170;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the info listener, resetState
 * runs before the fields are set.
 */
final class Audio55742ShowTrackDialogTask implements Runnable {

    final Audio55742 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio55742.clearTrackInfo(outer);
        Audio55742.resetState(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.extra = item.description;
        Audio55742.refreshDisplay(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }

    Audio55742ShowTrackDialogTask(Audio55742 audio55742, AudioItem audioitem)
    {
        outer = audio55742;
        item = audioitem;
    }
}
