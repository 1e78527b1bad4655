package com.mivorio.dev378700.app440170;

/**
 * Hears the tags that MetadataLoader or AssetInfoLoader read, on the main thread.
 */
interface InfoListener {
    /**
     * The track's tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
