/*
 * Metadata listener that passes loaded track data to the owner's showTrackInfo and, for two error
 * codes, records the URL it was given.
 */
package com.mivorio.dev378700.app440170;

final class Audio55744LoadListener
    implements MetadataLoaderListener
{

    final Audio55739 owner;
    final AudioItem item;

    Audio55744LoadListener(Audio55739 audio55744, AudioItem audioitem)
    {
        owner = audio55744;
        item = audioitem;
    }

    @Override
    public final void onTrackDataLoaded(TrackData metadataresult)
    {
        // The item captured at construction goes along with the result, which is passed on
        // unchanged.
        owner.showTrackInfo(item, metadataresult);
    }

    @Override
    public final void onMetadataError(String s, int i)
    {
        // Only error codes -3 and -1 store the URL. All other codes are ignored.
        if (i == TrackInfoLoader.ERROR_FORMAT || i == TrackInfoLoader.ERROR_HTTP)
        {
            owner.lastCheckedUrl = s;
        }
    }
}
