package com.mivorio.dev378700.app440170;

/**
 * Hands the fetched result for item to showTrackInfo.
 */
final class Audio55740TrackLoadListener implements MetadataLoaderListener {
    final Audio55739 activity;
    final AudioItem item;

    Audio55740TrackLoadListener(Audio55739 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDataLoaded(TrackData metadataResult) {
        this.activity.showTrackInfo(this.item, metadataResult);
    }

    @Override
    public final void onMetadataError(String url, int code) {
        // Only codes -3 and -1 keep the URL. Other codes are dropped.
        if (code == TrackInfoLoader.ERROR_FORMAT || code == TrackInfoLoader.ERROR_HTTP) {
            this.activity.lastCheckedUrl = url;
        }
    }
}
