package com.mivorio.dev378700.app440170;

/**
 * Shows the info dialog using only the item's title and description. Every other info field is
 * left empty.
 */
final class Audio55744Runnable
    implements Runnable
{

    final Audio55744 owner;
    final AudioItem item;

    Audio55744Runnable(Audio55744 audio55744, AudioItem audioitem)
    {
        owner = audio55744;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio55744.access$5300(owner);
        Audio55744.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio55744.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
