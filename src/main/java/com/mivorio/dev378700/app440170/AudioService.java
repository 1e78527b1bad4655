package com.mivorio.dev378700.app440170;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far it holds the playlist it plays and takes the playlists the playlist
 * managers hand it through the static hooks.
 */
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** The running instance, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    /**
     * A manager loaded a fresh playlist. The running service takes it unless it holds another
     * playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null && (service.playlist == null || service.playlist.isSameAs(loaded))) {
            service.playlist = loaded;
        }
    }

    /**
     * A manager is about to replace this playlist with its expanded form. A running service that
     * holds no playlist takes it; one that plays a list gets the expanded one from the screen,
     * which keeps its current track.
     */
    static void onPlaylistExpanded(Playlist source) {
        AudioService service = runningService;
        if (service != null && source != null && service.playlist == null) {
            service.playlist = source;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
