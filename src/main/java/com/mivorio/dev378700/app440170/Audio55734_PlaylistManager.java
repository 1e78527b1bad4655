/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step writes a LoadStatus to both the status field and
 * shared preferences, so other components can poll it with the static getStatus, isLoading,
 * isExpanding and isSaving helpers. The loaded or expanded playlist is held in a static field that
 * later EXPAND and SAVE requests read, so EXPAND depends on an earlier successful LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread and sets volatile
 * flags that the worker checks after loading or expanding.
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

public class Audio55734_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; it is set by setCurrentPlaylist, a
     * successful LOAD and a successful EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or write these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile LoadStatus status;
    
    public Audio55734_PlaylistManager() {
        super("Audio55734_PlaylistManager");
        this.status = LoadStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request for the given file with a max age of 0, which makes loadPlaylist skip
     * the age check, unlike the 86400000 default that onHandleIntent uses when the extra is
     * absent.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.action.LOAD", null, context, Audio55734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Loads through a fresh loader kept in the field so that a CANCEL can mark it cancelled
     * mid-load. Returns null on cancellation, loader failure, a stale timestamp, a missing file or
     * an IOException; only the last three set a status here, so a cancelled or failed loader
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // The clock is read before the load starts, so the age is measured from the start of
            // the load rather than its end.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                return null;
            }
            // Example: a max age of 86400000 and a timestamp two days old give an age of 172800000,
            // which is over the limit, so the result is STALE. A negative age means the timestamp
            // is ahead of the clock.
            final long age = currentTimeMillis - this.playlistLoader.timestamp;
            // a positive max age rejects playlists that are too old or from the future
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(LoadStatus.STALE);
                return null;
            }
            // AudioService is notified only after the age check has passed and FRESH has been
            // stored.
            final Playlist playlist = this.playlistLoader.getPlaylist(this);
            this.setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before the general IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(LoadStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
            return null;
        }
    }
    
    /**
     * Reads the value persisted by storeStatus and falls back to UNKNOWN when none was ever
     * stored; valueOf throws IllegalArgumentException if the stored string names no LoadStatus
     * constant.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            loadStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }
    
    /**
     * Every action and broadcast string in this class starts with this prefix, for example the
     * prefix plus "action.LOAD"; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio55734_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes to SAVING, then either to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist == null || s == null || "".equals(s)) {
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(s, null);
            return;
        }
        this.setStatus(LoadStatus.SAVING);
        // Storing the loader in the field lets onDestroy see it; onDestroy leaves it alone while
        // the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, s);
            this.setStatus(LoadStatus.SAVED);
            this.broadcastPlaylistSaved(s);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(s, null);
        }
    }
    
    /**
     * Updates the in-memory field and the persisted copy together, so broadcasts and the static
     * queries report the same value.
     */
    private void setStatus(final LoadStatus status) {
        this.storeStatus("STATUS", this.status = status);
    }
    
    private void broadcastPlaylistSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after setStatus
     * returns already sees the new value.
     */
    private void storeStatus(final String s, final LoadStatus loadStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager", 0);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit != null) {
            edit.putString(s, loadStatus.name());
            edit.commit();
        }
    }
    
    /**
     * Sends the current status name with whichever of filename and playlist id are non-null;
     * receivers tell the kinds of failure apart by that status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio55734_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }
    
    /**
     * Both isLoading and isSaving count EXPANDING as work in progress.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so onCreate has to run before any request is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Only a loader that is still loading or parsing is cancelled; while the status is SAVING
        // the loader is left to finish.
        if (this.status != LoadStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isParsing() || this.playlistLoader.isLoading())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Requests run one at a time on the worker thread in arrival order. Each branch stores its
     * in-progress status first, so the static queries show the work while it runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(LoadStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day; this default applies only when the intent has no max-age
                // extra.
                final long longExtra = intent.getLongExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING before any loader is
                // created.
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after loading because loadPlaylist also returns null
                // when cancelled; without this check a cancel would be reported as
                // PLAYLIST_NOT_LOADED.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(LoadStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                // The NOT_LOADED broadcast carries the status left by loadPlaylist, such as
                // NOT_FOUND, STALE or ERROR_LOADING.
                if (playlist == null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent2);
                    return;
                }
                if (playlist != null) {
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The playlist becomes current before the LOADED broadcast goes out, so a
                    // receiver that calls getCurrentPlaylist sees it.
                    Audio55734_PlaylistManager.currentPlaylist = playlist;
                    intent3.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", stringExtra);
                    intent3.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(intent3);
                    return;
                }
            }
            else if ("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                final Playlist currentPlaylist = Audio55734_PlaylistManager.currentPlaylist;
                // Without a current playlist nothing is expanded, and ERROR_EXPANDING is broadcast
                // with neither a filename nor an id.
                if (currentPlaylist == null) {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // These four extras are string-array resource ids passed to getStringArray; a
                // missing extra yields 0, for which getStringArray throws
                // Resources.NotFoundException.
                final int intExtra = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
                int saveAfter = 0;
                // A null filename also passes this test, so it can request a save that
                // savePlaylist then rejects with ERROR_SAVING.
                if (!"".equals(stringExtra2)) {
                    final boolean booleanExtra = intent.getBooleanExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    saveAfter = (booleanExtra ? 1 : 0);
                }
                Playlist expanded = null;
                if (!this.cancelled) {
                    if (currentPlaylist == null) {
                        expanded = null;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            expanded = null;
                        }
                        else {
                            // The expander is kept in the field so that a CANCEL arriving during
                            // expand can reach it.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.key);
                            if (this.playlistExpander == null) {
                                expanded = null;
                            }
                            else {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                // The current playlist's metadata is copied onto the expander
                                // before expand and build run.
                                this.playlistExpander.artist = currentPlaylist.artist;
                                this.playlistExpander.coverUrl = currentPlaylist.coverUrl;
                                this.playlistExpander.description = currentPlaylist.description;
                                this.playlistExpander.folder = currentPlaylist.folder;
                                expanded = this.playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                }
                else {
                    // A CANCEL that arrived before expansion started ends here, and the current
                    // playlist's id goes in the error broadcast.
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    expanded = null;
                    return;
                }
                // Catches a cancel that arrived while expand was running.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // AudioService is told before the broadcast is sent, and the expanded playlist
                    // replaces the current one, so a later SAVE writes the expanded version.
                    this.setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        Audio55734_PlaylistManager.currentPlaylist = expanded;
                        intent4.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    // The optional save runs after the EXPANDED broadcast and moves the status on
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfter != 0) {
                        this.savePlaylist(expanded, stringExtra2);
                    }
                }
                else {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; a null playlist or a null or empty
                // filename fails with ERROR_SAVING.
                this.setStatus(LoadStatus.SAVING);
                this.savePlaylist(Audio55734_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because a queued intent would wait until
            // the running job had finished.
            if ("com.mivorio.dev378700.app440170.Audio55734.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The cancelled flag stays set, so any later LOAD or EXPAND handled by this same
                // instance ends as a cancellation.
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService and queued for
        // onHandleIntent, where CANCEL matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
