/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The resulting playlist is kept in a static field
 * that is shared across service instances. Every step records a LoadStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll progress through the static
 * helpers. A CANCEL request is handled earlier, on the main thread in onStartCommand: it sets
 * flags and cancels the live loader or expander, and the queued work checks these after its
 * blocking step. Expand works on the playlist left by an earlier load or setCurrentPlaylist, and
 * it can go on to save the result.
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

public class Audio55741_PlaylistManager extends IntentService {

    /**
     * Load and expand replace this only on success, while expand and save read it. It is static,
     * so it outlives the service, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app440170.Audio55741.PlaylistManager.";

    /**
     * These request actions are handled in onHandleIntent, except CANCEL, which onStartCommand
     * acts on so that it can reach a request that is already running.
     */
    public static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions go out through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    public static final String ACTION_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME                   = "com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                     = "com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME      = "com.mivorio.dev378700.app440170."
                                                + "Audio55741.PlaylistManager";
    private static final String PREF_STATUS     = "STATUS";

    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Each load and each save puts a new loader here. onStartCommand and onDestroy set its state
     * to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so later requests handled by the
     * same instance still see it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio55741_PlaylistManager() {
        super("Audio55741_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio55741_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a saved playlist of any age. Without the
        // extra, onHandleIntent falls back to 86400000 ms, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper in the app, even while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written. LoadStatus.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static LoadStatus getStoredStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
                result = LoadStatus.valueOf(name);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a long load or expand sees
        // the flags as soon as it checks them. The intent still goes to super and is queued, and
        // onHandleIntent then does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy parsing or loading is cancelled, unless a save is running, because
        // savePlaylist also keeps its loader in the same field.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isParsing() || loader.isLoading()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // The status is written before the blocking load so that isLoadingOrExpanding
                // reports true while the load runs.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        86400000L);

                // A null or empty filename skips the load and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns because CANCEL can arrive in
                    // the middle of it. Any of the three flags leads to CANCELLED_LOADING, even
                    // when a playlist was loaded.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                                   && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio55741_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist is reported with whatever status loadPlaylist left,
                            // for example STALE or NOT_FOUND.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                // Expansion needs a current playlist. Without one, the request ends in
                // ERROR_EXPANDING with neither a filename nor an id.
                final Playlist nonExpandedPlaylist = Audio55741_PlaylistManager.getCurrentPlaylist();
                if (nonExpandedPlaylist != null) {
                    String playlistId = nonExpandedPlaylist.id;
                    Playlist playlist = null;

                    // Callers must supply all four string-array resource ids. A missing extra
                    // gives 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With the flag set, a null filename passes this test because !"".equals(null)
                    // is true. savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before expansion started ends the request here, before
                    // anything is built.
                    if (cancelled) {
                        playlist = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                        return;
                    } else if (nonExpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id,
                                                                     nonExpandedPlaylist.key);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The expanded playlist keeps the original's description, folder,
                                // artist and cover.
                                expander.description = nonExpandedPlaylist.description;
                                expander.folder = nonExpandedPlaylist.folder;
                                expander.artist = nonExpandedPlaylist.artist;
                                expander.coverUrl = nonExpandedPlaylist.coverUrl;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancel during expansion wins
                    // even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The steps run in this order: the status becomes EXPANDED,
                            // AudioService is told, the current playlist is replaced and
                            // broadcast, and only then the optional save moves the status on to
                            // SAVED or ERROR_SAVING.
                            setStatus(LoadStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio55741_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveExpandedPlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // A null current playlist, or a null or empty filename, reaches savePlaylist and
                // ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                final Playlist playlist = Audio55741_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the saved
     * timestamp is recent enough. With a maximum age of 86400000, a timestamp 10 hours old gives
     * an age of 36000000 and FRESH, while one two days old gives STALE and null. A future
     * timestamp gives a negative age, which is also STALE unless the maximum age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long oldestAcceptedPlaylist) {

        Playlist playlist = null;

        // The loader is stored in the field so that a CANCEL can mark it while load blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if ((oldestAcceptedPlaylist <= 0)
                           || ((age >= 0) && (age <= oldestAcceptedPlaylist))) {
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
        }

        return playlist;
    }

    /**
     * Each failure path ends in ERROR_SAVING and an error broadcast that carries the filename: a
     * null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOkay = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // While the status is SAVING, onDestroy does not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    savedOkay = true;
                    setStatus(LoadStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!savedOkay) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so getStoredStatus already returns the new status
                // by the time the broadcast that follows is received.
                prefsEditor.commit();
            }
        }
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * EXTRA_STATUS carries the current status name, which tells receivers which phase failed. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The broadcast is sent only after loader.save returned without throwing.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio55741_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }
}
