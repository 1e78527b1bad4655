package com.mivorio.dev378700.app440170;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as MediaMetadataRetriever reads them from a file or an asset. A tag the file
 * does not hold is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags of the source already set on the retriever.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
