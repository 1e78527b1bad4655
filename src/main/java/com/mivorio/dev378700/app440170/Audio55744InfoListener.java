package com.mivorio.dev378700.app440170;

/**
 * Fills the owner's info fields for one item and replaces dialog 3 with dialog 2. A null trackinfo
 * leaves artist, album and year empty, and the comment is always empty.
 */
final class Audio55744InfoListener
    implements InfoListener
{

    final Audio55744 owner;
    final AudioItem item;

    Audio55744InfoListener(Audio55744 audio55744, AudioItem audioitem)
    {
        owner = audio55744;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio55744.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio55744.access$5100(owner);
        owner.trackInfoShown = true;
        Audio55744.access$5500(owner);
        owner.showDialog(2);
    }
}
