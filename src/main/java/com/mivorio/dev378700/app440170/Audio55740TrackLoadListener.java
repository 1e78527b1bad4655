package com.mivorio.dev378700.app440170;

/**
 * Hands the fetched result for val$a to showTrackInfo.
 */
final class Audio55740TrackLoadListener implements MetadataLoaderListener {
    final /* synthetic */ Audio55739 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio55740TrackLoadListener(Audio55739 audio55740, AudioItem audioItem) {
        this.this$0 = audio55740;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackDataLoaded(TrackData metadataResult) {
        this.this$0.showTrackInfo(this.val$a, metadataResult);
    }

    @Override
    public final void onMetadataError(String str, int i) {
        // Only codes -3 and -1 keep the URL. Other codes are dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastCheckedUrl = str;
        }
    }
}
