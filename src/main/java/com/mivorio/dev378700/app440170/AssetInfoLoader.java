package com.mivorio.dev378700.app440170;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(getAssets().openFd(path)). The listener gets null when the
 * asset cannot be read. The descriptor is closed once read.
 */
final class AssetInfoLoader extends TagLoader<AssetFileDescriptor> {
    AssetInfoLoader(InfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
