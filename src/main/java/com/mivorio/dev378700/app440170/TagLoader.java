package com.mivorio.dev378700.app440170;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever off the main thread and hands them to the
 * listener on it; null when the source cannot be read. MetadataLoader reads a url or file path,
 * AssetInfoLoader an asset.
 */
abstract class TagLoader<S> extends AsyncTask<S, Void, TrackInfo> implements TrackInfoTask {
    private final InfoListener listener;

    TagLoader(InfoListener listener) {
        this.listener = listener;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, S source);

    @Override
    protected TrackInfo doInBackground(S... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
