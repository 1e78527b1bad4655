/*
 * Runnable that opens dialog 2 for the item using only its title and description, with artist,
 * album, year and shoutcast left empty; this is the same set of field changes
 * Audio55744InfoListener makes when it receives a null TrackInfo.
 */
package com.mivorio.dev378700.app440170;

final class Audio55744ShowTrackInfoTask
    implements Runnable
{

    final Audio55739 owner;
    final AudioItem item;

    Audio55744ShowTrackInfoTask(Audio55739 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
