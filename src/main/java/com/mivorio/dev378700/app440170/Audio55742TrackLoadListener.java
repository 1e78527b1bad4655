package com.mivorio.dev378700.app440170;

final class Audio55742TrackLoadListener implements AudioTrackListenerHolder.LoadListener {

    final Audio55742 outer;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(MetadataResult metadataresult)
    {
        Audio55742.applyMetadata(outer, item, metadataresult);
    }

    @Override
    public final void onLoadError(String message, int code)
    {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if(code == -3 || code == -1)
            outer.errorMessage = message;
    }

    Audio55742TrackLoadListener(Audio55742 audio55742, AudioItem audioitem)
    {
        outer = audio55742;
        item = audioitem;
    }
}
