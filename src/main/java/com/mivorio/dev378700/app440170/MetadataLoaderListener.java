package com.mivorio.dev378700.app440170;

/**
 * Hears how a live stream's stats lookup (TrackInfoLoader) ends, on the main thread.
 */
interface MetadataLoaderListener {
    /**
     * The stats read, or TrackData.empty() after a failure (which onMetadataError told first).
     */
    void onTrackDataLoaded(TrackData trackData);

    /**
     * The stats could not be had for the stream at url. For TrackInfoLoader.ERROR_HTTP (-1) and
     * TrackInfoLoader.ERROR_FORMAT (-3) the server has no usable stats page, so a screen keeps
     * url and does not ask again; TrackInfoLoader.ERROR_CONNECTION (-2) may pass.
     */
    void onMetadataError(String url, int code);
}
