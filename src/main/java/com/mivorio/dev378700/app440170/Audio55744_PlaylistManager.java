/*
 * Runs playlist loading, expansion and saving on the IntentService's single worker thread and
 * reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on the action.
 * Load reads a file through Playlist.PlaylistLoader and checks its age. Expand builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander and may then save
 * it. Save writes the current playlist. The resulting playlist is kept in a static field, and
 * broadcasts carry only its id, so receivers fetch it with getCurrentPlaylist. Each stage records
 * a LoadStatus in a field and in private SharedPreferences, and onStartCommand, which runs on the
 * main thread, can flag running work as cancelled.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55744_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.broadcast.ERROR";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Holds the last playlist loaded or expanded, and is the input for expand and save; being
     * static, it outlives a single service instance while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last written to preferences; broadcastError sends it and onDestroy reads
     * it, so it must be set before either runs.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand when ACTION_CANCEL arrives; onHandleIntent checks
     * it on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * which is why this field and the expander are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio55744_PlaylistManager() {
        super("Audio55744_PlaylistManager");
    }

    /**
     * Returns the shared prefix of the action and broadcast names, e.g. prefix plus "action.LOAD"
     * gives ACTION_LOAD_PLAYLIST.
     */
    public static String getPrefix() {
        return "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager.";
    }

    /**
     * Reads the same preferences file saveStatus writes, so any component can query progress
     * without a service instance; it returns UNKNOWN when no status has been stored yet.
     */
    static LoadStatus getStatus(ContextWrapper ctx) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev378700.app440170.Audio55744.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // saveStatus stores value.name(), so valueOf gets back the same constant; a string
            // that names no constant would make valueOf throw IllegalArgumentException.
            status = LoadStatus.valueOf(prefs.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == LoadStatus.EXPANDING;
    }

    /**
     * True only while work is in flight; a finished load moves on to FRESH, STALE, NOT_FOUND or an
     * error or cancel state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = getStatus(ctx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Expansion counts here because it can be followed by a save of the expanded playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = getStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Lets other code provide the playlist that a later expand or save request will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent, so every send
        // path has it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

// If we are saving the expanded Playlist to file then let it finish
        if (status != LoadStatus.SAVING) {
            // When status is SAVING, the loader is the one built by savePlaylist, so leaving it
            // alone lets the file write finish.
            if (loader != null &&
                    (loader.isLoading() || loader.isParsing())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled whether or not a save is in progress.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request still goes
                // LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAge = intent.getLongExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist;
                playlist = loadPlaylist(filename, maxAge);

                // Checked after the load returns, so a cancel that arrives mid-load yields
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status loadPlaylist left, e.g. STALE for a file older
                // than maxAge or NOT_FOUND for a missing file; when the loader reports cancelled
                // or failed, loadPlaylist does not change it, so LOADING is sent.
                if (playlist == null) {
                    Intent loadFailIntent = new Intent();
                    loadFailIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS", status.name());
                    loadFailIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadFailIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
    // Only the PlaylistId is broadcast; receivers fetch the Playlist
    // itself from getCurrentPlaylist()
                    loadIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
                    loadIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the current playlist; with none, the else branch
                // sends ERROR_EXPANDING with neither a filename nor an id.
                Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                }
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveExpandedPlaylist = false;

                if (originalPlaylist != null) {
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that names none, including the default
                    // 0.
                    filesResId = intent
                            .getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent
                            .getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; the later savePlaylist call then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(
                                "com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checks for a cancel that arrived before the expansion work starts.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else {

                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the original id and key, and receives the
                                // original's artist, cover, description and folder, so the built
                                // playlist keeps that metadata.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.key);
                                if (expander != null) {
                                    String[] keys = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.artist = originalPlaylist.artist;
                                    expander.coverUrl = originalPlaylist.coverUrl;
                                    expander.description = originalPlaylist.description;
                                    expander.folder = originalPlaylist.folder;
                                    playlist = expander.expand(keys, titles,
                                            descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel on the main thread during expand is checked before the null test, so it
                // is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Status and AudioService are updated before the broadcast goes out.
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
    // Only the PlaylistId is broadcast; receivers fetch the Playlist
    // itself from getCurrentPlaylist()
                    expandIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(expandIntent);
                }

                // The save runs on the same worker thread after the broadcast, moving status from
                // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again after its checks; on bad input, status goes from
                // SAVING to ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a cancel reaches
        // work in progress instead of waiting behind it; the cancel intent is still queued by
        // super and ignored by onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

// Mark a running loader as cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any pending or running expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 accepts the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(Audio55744_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                ctx, Audio55744_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without touching status, leaving whatever the caller set.
                if (loader.isCancelled() ||
                        loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge, so status becomes STALE and null is returned; a timestamp after
                // now gives a negative age, which is also STALE unless maxAge is 0 or below.
                long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it sends ERROR_SAVING with the
     * filename it was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // Replaces the loader field, so onDestroy and onStartCommand see this saving loader rather
        // than an earlier loading one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and preferences together, so the service and the static getStatus helpers
     * agree.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev378700.app440170.Audio55744.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries only the filename; the saved playlist is still available from getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status, so each caller sets the failure status first; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
