/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request first records a status in a private
 * preferences file. The static getStatus, isExpanding, isBusyLoading and isBusySaving read that
 * file, so they work without a running service. Loading reads a file and rejects it as stale when
 * it is older than the requested age. Expanding rebuilds the static current playlist from four
 * resource string arrays and may save the result, while saving writes the current playlist to a
 * file. A cancel request acts at once on the main thread: it sets the cancelled flag and cancels
 * the active loader and expander, which the worker then checks.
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

public class Audio55740_PlaylistManager extends IntentService {

	private static final String PREF_FILE = 
		"com.mivorio.dev378700.app440170.Audio55740.PlaylistManager";
	private static final String STATUS_PREF_KEY = 
		"STATUS";
	/**
	 * Action strings are built from getPrefix(), so LOAD_ACTION_KEY is
	 * "com.mivorio.dev378700.app440170.Audio55740.PlaylistManager.action.LOAD".
	 */
	private static final String LOAD_ACTION_KEY = 
		getPrefix() + "action.LOAD";
	private static final String SAVE_ACTION_KEY = 
		getPrefix() + "action.SAVE";
	private static final String EXPAND_ACTION_KEY = 
		getPrefix() + "action.EXPAND";
	private static final String CANCEL_ACTION_KEY = 
		getPrefix() + "action.CANCEL";
	private static final String ERROR_BROADCAST_ACTION_KEY = 
		getPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION_KEY = 
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION_KEY = 
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION_KEY = 
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION_KEY = 
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String MAX_AGE_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILENAME_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME";
	private static final String STATUS_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = 
		"com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This field is static, so it outlives each service instance. setCurrentPlaylist and the
	 * loaded and expanded broadcasts set it, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the last status set. Broadcasts read it for their STATUS extra and
	 * onDestroy checks it. The volatile fields are written on the main thread by onStartCommand
	 * and onDestroy, and on the worker thread by onHandleIntent.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION_KEY, null, context,
				Audio55740_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		// This evaluates to 0, and loadPlaylist treats any maxAge of 0 or less as no age limit.
		intent.putExtra(MAX_AGE_EXTRA_KEY,
				0*24*60*60*1000l);
		return intent;
	}
	
	/**
	 * Returns the playlist and sets FRESH only when the loader finished without a cancel or
	 * failure and the file's timestamp is within maxAge. For example, maxAge 3,600,000 with a file
	 * saved two hours earlier gives age 7,200,000, so the result is null and the status STALE. A
	 * negative age is stale unless maxAge is 0 or less. If the loader was cancelled or failed,
	 * this returns null and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// now is taken before load, so the time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long playlistCreated = loader.timestamp;
					long age = now - 
						playlistCreated;
					if((maxAge <= 0) ||
					(age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(
								playlist);
					} else {
						playlist = null;
						setStatus(LoadStatus.STALE);
					}
				}				
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than a read error; this catch
				// must come before IOException, its superclass.
				playlist = null;
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers do not need a running service. The stored string must
	 * be a LoadStatus name, since valueOf rejects anything else.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		// Without a stored key the result stays UNKNOWN, so the default passed to getString is
		// only a fallback.
		if(prefs != null && prefs.contains(STATUS_PREF_KEY))
			status = LoadStatus.valueOf(prefs
					.getString(STATUS_PREF_KEY, LoadStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev378700.app440170" + "." + 
			"Audio55740.PlaylistManager" + 
				".";
	}

	public Audio55740_PlaylistManager() {
		super("Audio55740_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio55740_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * Both busy checks count EXPANDING; for isBusySaving this matters because an expand request
	 * can end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return (status == LoadStatus.LOADING) || 
			(status == LoadStatus.EXPANDING); 
	}

	static boolean isBusySaving(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return (status == LoadStatus.SAVING) || 
			(status == LoadStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker reaches it, so a cancel
	 * affects the request already running. The cancel intent still goes to super and is queued,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(CANCEL_ACTION_KEY.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf() leads to onDestroy, which also cancels a loader or expander that is
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the IntentService's single worker thread, so requests are handled one at a time in
	 * arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION_KEY.equals(action)) {
				// The status is stored before any work so that isBusyLoading reports the request
				// while it runs.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, one day;
				// the int product fits before it widens to long.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA_KEY,
						24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge); 

					// A load that ends after a cancel is reported as CANCELLED_LOADING even when a
					// playlist was read.
					if(!cancelled && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// A null playlist means stale, not found, failed or a read error; the
						// NOT_LOADED broadcast carries whatever status loadPlaylist left.
						if(playlist != null)
							broadcastLoaded(filename, playlist);
						else
							broadcastNotLoaded(filename);
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION_KEY.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once into a local, so the expansion works on one
				// playlist even if that field is replaced meanwhile.
				Playlist current = currentPlaylist;
				if(current != null) {
					final String currentPlaylistId = current.id;
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
					final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
					// An empty filename disables saving, but a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false);
					if(cancelled) {
						playlist = null;
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id
								);
						return;
					} else if(current != null) {
						// Expand playlist in background
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(
									current.id, current.key);
							if(expander != null) {
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist, such as the default 0.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playback state is copied over so the expanded playlist resumes
								// at the same track.
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								playlist = expander.expand(files, titles, descs,
										trackTypes).build();
								if(playlist != null)
									playlist.setCurrentIndex(current.currentIndex());
							}
						}
					}
					// Cancellation is checked before success, so a playlist built by a cancelled
					// expander is discarded.
					if(expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if(playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told before the broadcast; broadcastExpanded also makes
						// this playlist the static current one.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) 
							broadcastExpanded(playlist);
						if(save) {
							// Saving afterwards moves the status from EXPANDED to SAVING and then
							// to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION_KEY.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever static current playlist exists; a null one gives ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				savePlaylist(playlist, filename);
			} else if(CANCEL_ACTION_KEY.equals(action)) {
				; // Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write is not cut off; otherwise a
		// loader still loading or parsing is marked cancelled.
		if(status != LoadStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isParsing()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Reports ERROR_SAVING for a null playlist or a null or empty filename. A new loader wrapping
	 * the playlist replaces the loader field, so a cancel during the save sets this loader's
	 * state.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the preferences file in step. commit() writes synchronously, so the
	 * static getStatus sees the new value once this returns. broadcastError and broadcastNotLoaded
	 * read the field, so the status must be set before they run.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_KEY, status);
	}

	private void putStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent;
		intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION_KEY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, since local broadcasts are delivered later on the main thread and
		// receivers may call getCurrentPlaylist.
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent;
		intent = new Intent();
		intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION_KEY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA_KEY,
				filename);
		intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name, plus the filename and playlist id when they are non-null,
	 * so receivers can tell which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION_KEY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_KEY,
				status.name());
		if(filename != null)
			intent.putExtra(FILENAME_EXTRA_KEY,
					filename);
		if(playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA_KEY,
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION_KEY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA_KEY,
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION_KEY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_KEY,
				status.name());
		intent.putExtra(FILENAME_EXTRA_KEY,
				filename);
		broadcastManager.sendBroadcast(intent);
	}

}
