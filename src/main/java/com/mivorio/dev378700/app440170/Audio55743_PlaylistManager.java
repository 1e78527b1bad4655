/*
 * Runs playlist work in the background: load intents read a playlist file, expand intents build a
 * fuller playlist from four string-array resources plus the one already held, and save intents
 * write the held playlist to a file. Each step records a LoadStatus both in a volatile field and
 * in private SharedPreferences, so the static query helpers can report progress to other
 * components without an instance. Results go out as LocalBroadcastManager broadcasts carrying the
 * filename, playlist id or status name. The current playlist lives in a static field that callers
 * share through getLoadedPlaylist and setLoadedPlaylist, and it is also handed to AudioService.
 * Cancel intents are caught in onStartCommand and stop the current loader or expander.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the fields they share are volatile so each thread sees the
 * other's writes.
 */
public class Audio55743_PlaylistManager extends IntentService
{
    // Intent actions
    protected static final String ACTION_LOAD = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.action.CANCEL";
    // Extra keys
    protected static final String EXTRA_FILENAME = "com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long: 0 or a negative value turns the age check off, and a load intent without
     * this extra uses 86,400,000 ms (24 hours).
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the LoadStatus name at the moment of the broadcast, so a receiver can tell NOT_FOUND,
     * STALE, ERROR_* or CANCELLED_* apart.
     */
    protected static final String EXTRA_STATUS = "com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcast actions
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager.broadcast.ERROR";
    // Prefs
    protected static final String PREFS_NAME = "com.mivorio.dev378700.app440170.Audio55743.PlaylistManager";
    /**
     * The status is stored as the enum name string, and readStatus turns it back with
     * LoadStatus.valueOf.
     */
    protected static final String PREFS_KEY_STATUS = "STATUS";
    // Static
    private static Playlist loadedPlaylist;
    // Instance
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced on every load or save, so cancellation and onDestroy act on the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and not cleared anywhere here, so once set it
     * affects every later load or expand handled by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast helper depends on
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio55743_PlaylistManager()
    {
        super("Audio55743_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio55743_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on a cancelled or failed load, a stale file, a missing file or an IOException;
     * each of these except cancel and failure also sets its own status, and a success sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured from when the load
                // began.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // If playlist loaded but older than max age then set status to STALE
                long age = t - loader.timestamp;
                // With a max age of 86,400,000 and a file timestamp 172,800,000 ms older than t,
                // age exceeds the limit and the result is STALE. A timestamp later than t gives a
                // negative age, which also counts as stale.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(Audio55743_PlaylistManager.this);
                setStatus(LoadStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Couldn't find playlist file
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                // Error trying to load playlist
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so that it can be called from any component; it returns UNKNOWN when no status has
     * been written yet.
     */
    static LoadStatus readStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            status = LoadStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Kept in the loader field so that onDestroy sees a loader while the status is SAVING
            // and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(Audio55743_PlaylistManager.this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Couldn't save playlist due to missing playlist, bad filename or IOException
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay the same.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so readStatus called from another component right after
     * setStatus already sees the new value.
     */
    private void writeStatus(String key, LoadStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when they are non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistid)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistid != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status and does not touch any running
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading unless saving, and cancel expanding if running
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing())) {
            // Skipped while SAVING, so a save that is in progress can finish; only a loader that
            // is still loading or parsing is cancelled.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // A pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            // Load file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true while this branch runs.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // No filename provided
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try to load provided filename, storing playlist in static var
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Handle cancelled loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any cancel flag takes precedence: even when a playlist came back,
                        // CANCELLED_LOADING is reported and nothing is stored.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Check for successful load
                    if (playlist == null) {
                        // Load failed, so broadcast that the playlist wasn't loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why no playlist came back.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Store static reference to loaded playlist
                        if (playlist != null) {
                            // Broadcast that playlist loaded; the playlist itself is kept in the static var
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            // Expand loaded playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist loaded = getLoadedPlaylist();
                if (loaded == null) {
                    // Couldn't expand because no playlist loaded
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is taken before expansion so that error broadcasts can still name the
                    // source playlist.
                    String playlistid = loaded.id;
                    // Get resource ids for files, titles, descriptions and track types
                    int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get filename and check if config indicates that file should be saved after expanding
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it, sets
                    // ERROR_SAVING and broadcasts an error after the expansion is reported.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Handle early cancellation
                    if (cancelled) {
                        // A cancel that arrived before this point stops the work before any
                        // resources are read.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else {
                        if (loaded != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before the long expand() call, so a cancel
                                // intent or onDestroy on the main thread can reach it.
                                expander = new Playlist.PlaylistExpander(loaded.id, loaded.key);
                                if (expander != null) {
                                    // The four ids come from extras that default to 0; 0 is never
                                    // a valid resource id, and getStringArray throws
                                    // Resources.NotFoundException for an id it cannot find, so
                                    // callers must supply all four ids.
                                    String[] files = res.getStringArray(filesresid);
                                    String[] titles = res.getStringArray(titlesresid);
                                    String[] descriptions = res.getStringArray(descsresid);
                                    String[] trackTypes = res.getStringArray(typesresid);
                                    // Copy default properties from loaded playlist to expansion
                                    expander.folder = loaded.folder;
                                    expander.coverUrl = loaded.coverUrl;
                                    expander.artist = loaded.artist;
                                    expander.sortOrder = loaded.sortOrder;
                                    // Expand items and build the expanded playlist
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Handle cancellation
                    if (expander != null && expander.isCancelled()) {
                        // Checked after the expansion returns, because expand() may end early on a
                        // cancel from the main thread.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                        return;
                    }
                    // Check if expansion succeeded
                    if (playlist != null) {
                        // EXPANDED is set before any save, so with saveAfter the status moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        // Pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast available playlist info
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in the static field, so a
                            // later save or expand works on the expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // If config indicates that playlist should be saved after expanding, do this
                        if (saveAfter)
                            savePlaylist(playlist, filename);
                    } else {
                        // Expansion failed, so broadcast error
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                }
            }
            // Save playlist
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here covers the case where the
                // input is rejected at once.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds, which is the loaded playlist or, after an
                // expansion, the expanded one.
                savePlaylist(Audio55743_PlaylistManager.loadedPlaylist, filename);
            }
            // Cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle cancellation
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy, so it flags
                // cancellation and stops the active loader and expander directly.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, and onDestroy then also cancels whatever is still
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it later reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
