package com.mivorio.dev378700.app440170;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file: execute(url). The listener gets null when the
 * file cannot be read.
 */
final class MetadataLoader extends TagLoader<String> {
    MetadataLoader(InfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers also takes http urls; the plain one takes file paths only.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
