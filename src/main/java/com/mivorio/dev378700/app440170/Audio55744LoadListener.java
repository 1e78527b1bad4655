package com.mivorio.dev378700.app440170;

/**
 * Passes metadata results for one item back to its owner.
 */
final class Audio55744LoadListener
    implements com.mivorio.dev378700.app440170.AudioTrackListenerHolder.LoadListener
{

    final Audio55744 owner;
    final AudioItem item;

    Audio55744LoadListener(Audio55744 audio55744, AudioItem audioitem)
    {
        owner = audio55744;
        item = audioitem;
    }

    @Override
    public final void onLoaded(MetadataResult metadataresult)
    {
        Audio55744.access$3300(owner, item, metadataresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.loadErrorMessage = s;
        }
    }
}
