package com.mivorio.dev378700.app440170;

final class Audio55734TrackLoadListener implements MetadataLoaderListener
{
    final Audio55739 this$0;
    final AudioItem val$item;

    Audio55734TrackLoadListener(final Audio55739 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackDataLoaded(final TrackData trackData) {
        this.this$0.showTrackInfo(this.val$item, trackData);
    }

    @Override
    public final void onMetadataError(final String s, final int n) {
        // Only error codes -3 and -1 store the URL in lastCheckedUrl. Any other code is
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastCheckedUrl = s;
        }
    }
}
