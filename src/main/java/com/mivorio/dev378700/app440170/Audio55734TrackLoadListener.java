/*
 * Gets the result of one item's metadata load. Loaded TrackData goes with that item to the
 * activity's showTrackInfo, and some failures store the URL.
 */
package com.mivorio.dev378700.app440170;

final class Audio55734TrackLoadListener implements MetadataLoaderListener
{
    final Audio55739 activity;
    final AudioItem item;

    Audio55734TrackLoadListener(final Audio55739 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDataLoaded(final TrackData trackData) {
        // The item bound at construction is passed, not one read back from the activity.
        this.activity.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onMetadataError(final String url, final int code) {
        // Only error codes -3 and -1 store the URL in lastCheckedUrl. Any other code is
        // ignored.
        if (code == TrackInfoLoader.ERROR_FORMAT || code == TrackInfoLoader.ERROR_HTTP) {
            this.activity.lastCheckedUrl = url;
        }
    }
}
