/*
 * Passes metadata results for one AudioItem to the outer Audio55739. Loaded data goes to
 * showTrackInfo, and the message of a format or HTTP error is stored as lastCheckedUrl.
 */
package com.mivorio.dev378700.app440170;

final class Audio55742TrackLoadListener implements MetadataLoaderListener {

    final Audio55739 outer;
    final AudioItem item;

    @Override
    public final void onTrackDataLoaded(TrackData metadataresult)
    {
        outer.showTrackInfo(item, metadataresult);
    }

    @Override
    public final void onMetadataError(String message, int code)
    {
        // Only codes -3 and -1 record the URL. All other codes are ignored.
        if(code == TrackInfoLoader.ERROR_FORMAT || code == TrackInfoLoader.ERROR_HTTP)
            outer.lastCheckedUrl = message;
    }

    Audio55742TrackLoadListener(Audio55739 audio55742, AudioItem audioitem)
    {
        outer = audio55742;
        item = audioitem;
    }
}
