package com.mivorio.dev378700.app440170;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service every audio screen binds and starts. It plays the tracks of the playlist it
 * holds with a MediaPlayer (an asset from the playlist's folder, a file on the web from its
 * downloaded copy in the offline cache or else by its URL, a live stream by its URL), goes on by
 * the playlist's shuffle and repeat rules when a track ends, and tells the screens by local
 * broadcast. It also takes the playlists the playlist managers hand it through the
 * static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev378700.app440170.audio.action.";
    static final String ACTION_PLAY = ACTION + "PLAY";
    static final String ACTION_PAUSE = ACTION + "PAUSE";
    static final String ACTION_STOP = ACTION + "STOP";
    static final String ACTION_PREV = ACTION + "PREV";
    static final String ACTION_NEXT = ACTION + "NEXT";

    private static final String EXTRA = "com.mivorio.dev378700.app440170.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "com.mivorio.dev378700.app440170.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /** The running instance, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    /**
     * The track to play once the playlist a PLAY intent named has been loaded (see setAutoplay).
     * A screen that hands over its own playlist sets it back to 0 and turns autoplay off.
     */
    public volatile int queueIndex;
    private volatile boolean autoplay;
    /** The id of the playlist the queued track belongs to, and that track's title. */
    private volatile String queuedPlaylistId;
    private String queuedTitle;
    private BroadcastReceiver managerReceiver;

    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /** The track the player holds; null when stopped. */
    private AudioItem currentItem;
    /** The cached file the current track plays from; null when it plays from the assets or the web. */
    private String cachedFile;
    /** A PAUSE came while the track was preparing: once prepared, it waits paused. */
    private boolean pauseWhenPrepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = service instanceof LocalBinder
                    ? (AudioCacheService) ((LocalBinder<?>) service).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A manager loaded a fresh playlist. The running service takes it when it holds none or waits
     * for a track of it; a list it holds already gets the loaded one from the screen, which keeps
     * its current track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null && (service.playlist == null
                || (service.autoplay && loaded.id != null && loaded.id.equals(service.queuedPlaylistId)))) {
            service.playlist = loaded;
        }
    }

    /**
     * A manager expanded a playlist. A running service that holds no playlist takes the expanded
     * one; one that plays a list gets it from the screen, which keeps its current track.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = runningService;
        if (service != null && expanded != null && service.playlist == null) {
            service.playlist = expanded;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the queued track starts once its playlist is loaded. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Free for a new track: stopped, so an auto play interrupts nothing. */
    public boolean isActive() {
        return state == PlayerState.Stopped;
    }

    /** True while the track the player holds comes from the web rather than from the assets or the cache. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUrl() && cachedFile == null;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title; while a queued track waits for its playlist, that track's title. */
    public String getTrackTitle() {
        if (currentItem != null) {
            return currentItem.title != null ? currentItem.title : "";
        }
        return autoplay && queuedTitle != null ? queuedTitle : "";
    }

    /** Position and duration in milliseconds, -1 while no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track; POSITION_CHANGED follows once the player is there. */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        unregisterManagerReceiver();
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Playlist current = playlist;
        if (ACTION_PLAY.equals(action)) {
            int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (current == null || ! playlistId.equals(current.id))) {
                queue(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (current != null && current.previous()) {
                startTrack(current);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (current != null && current.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(current);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at this index of the playlist. The track the player already holds is resumed
     * when paused (or no longer held paused once prepared) and left alone when playing.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null || ! current.isValidIndex(index)) {
            return;
        }
        current.setCurrentIndex(index);
        if (currentItem != null && currentItem.isSameAs(current.current())) {
            pauseWhenPrepared = false;
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(current);
    }

    /** Prepares the playlist's current track in a new player; onPrepared starts it. */
    private void startTrack(Playlist current) {
        releasePlayer();
        AudioItem item = current.current();
        currentItem = item;
        cachedFile = null;
        pauseWhenPrepared = false;
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String path = current.folder != null ? current.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                AudioCacheService cache = cacheService;
                if (cache != null && cache.isDownloaded(item.url)) {
                    String path = cache.getFilePath(item.url);
                    cachedFile = new File(path).exists() ? path : null;
                }
                player.setDataSource(cachedFile != null ? cachedFile : item.url);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail(item);
        }
    }

    /**
     * Waits for the playlist a PLAY intent named: the intent's load intent has its manager load it,
     * and when the manager answers the queued track plays.
     */
    private void queue(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
        queuedPlaylistId = playlistId;
        queueIndex = index;
        queuedTitle = title;
        setAutoplay(true);
        unregisterManagerReceiver();
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onManagerAnswer(intent.getAction().endsWith(".PLAYLIST_LOADED"));
            }
        };
        broadcaster.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            onManagerAnswer(false);
        }
    }

    /** The manager loaded the playlist (onPlaylistLoaded has handed it over) or could not. */
    private void onManagerAnswer(boolean loaded) {
        unregisterManagerReceiver();
        if (! autoplay) {
            return;
        }
        setAutoplay(false);
        Playlist current = playlist;
        if (loaded && current != null && queuedPlaylistId.equals(current.id)) {
            play(queueIndex);
        } else {
            send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.error_unable_to_play, queuedTitle != null ? queuedTitle : "")));
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlayerState.Paused);
        } else {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /** Goes on by the playlist's rules: the next track, the same one again, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current != null && current.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(current);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    /** Stops on a track that cannot be played and says so after the state change. */
    private void fail(AudioItem item) {
        stop();
        String title = item != null && item.title != null ? item.title : "";
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    /** Ends playback; a service no screen is bound to then goes away. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        Playlist current = playlist;
        if (current != null) {
            current.playerState = state;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
