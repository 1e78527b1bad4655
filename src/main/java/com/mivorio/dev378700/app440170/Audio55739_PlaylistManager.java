/*
 * Loads, expands and saves playlists one request at a time on the service's worker thread, and
 * announces each outcome with a local broadcast. A load stores its result in the static
 * currentPlaylist. An expand reads that playlist, builds a larger one from resource string arrays,
 * replaces it and can save it too. A save writes currentPlaylist to a file, so expand and save
 * need a prior load or setCurrentPlaylist. Each status change is also committed to shared
 * preferences, so the static getStatus and isXxx checks can read progress without binding to the
 * service.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app440170.Playlist.PlaylistExpander;
import com.mivorio.dev378700.app440170.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55739_PlaylistManager extends IntentService {
	// PRIVATE CLASS CONSTANTS
	private static final String PPREFIX = "com.mivorio.dev378700.app440170.Audio55739.PlaylistManager.";
	/**
	 * Preferences file shared by the instance-side setStatus, which writes it, and the static
	 * getStatus, which reads it under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev378700.app440170.Audio55739.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Intent extras.
	private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app440170.PlaylistManager.extra.";
	/**
	 * These extra keys serve both as request extras on incoming intents and as payload keys on
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * CANCEL is acted on in onStartCommand rather than queued, so it can reach a loader or
	 * expander that is still running inside onHandleIntent.
	 */
	private static final String ACTION_CANCEL = PPREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PPREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PPREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PPREFIX + "action.SAVE";

	/**
	 * Receivers match on these actions together with Intent.CATEGORY_DEFAULT, which every
	 * broadcast here adds.
	 */
	private static final String BROADCAST = PPREFIX + "broadcast.";

	// Broadcast actions.
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST + "ERROR";
	/**
	 * Static, so the playlist outlives each service instance between queued requests; load and
	 * expand write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	// PUBLIC CLASS METHODS
	public static String getPrefix() {
		return PPREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; an intent without this extra
	 * falls back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio55739_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns UNKNOWN until some status has been committed; otherwise it converts the stored enum
	 * name back to a LoadStatus.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = LoadStatus.valueOf(sp.getString(KEY_STATUS,
					LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	// PRIVATE INSTANCE VARIABLES
	private volatile PlaylistLoader playlistLoader; // Need a reference to the
													// current loader to cancel
													// if user cancels loading.
	private volatile PlaylistExpander playlistExpander; // Need a reference to
														// the current expander
														// to cancel if user
														// cancels expanding.
	private volatile boolean cancelled; // Used to determine if user cancelled
										// operation.
	private LocalBroadcastManager broadcaster;

	/**
	 * Last status set in this instance; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving below, because an expand can finish with an
	 * automatic save.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio55739_PlaylistManager() {
		super(Audio55739_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy, so it marks the live
			// loader and expander cancelled, then stops the service; the queued work checks these
			// flags afterwards.
			if (ACTION_CANCEL.equals(action)) { // Stop loading or expanding.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// LOAD PLAYLIST
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked in order: the service-wide cancel flag first, then the loader or
					// expander's own cancel state, then the result. A null playlist covers stale,
					// not found, I/O error and failed loads, so NOT_LOADED carries the status name
					// to tell them apart.
					if (cancelled) { // User cancelled the operation.
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if ((playlistLoader != null && playlistLoader
							.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Let receivers know the playlist has been loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Let receivers know the playlist wasn't loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}

			// EXPAND PLAYLIST
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expanding works from whatever playlist the last load or expand left behind; with
				// none, it takes the ERROR_EXPANDING branch and the broadcast has no playlist id.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// An absent resource id reads as 0.
					int filesArrayId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String autoSaveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so autoSave can be true with
					// no name; savePlaylist then reports ERROR_SAVING.
					final boolean autoSave = !"".equals(autoSaveFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) { // User cancelled the operation.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.key);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesArrayId);
								String[] titles = res
										.getStringArray(titlesArrayId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayId);
								String[] trackTypes = res
										.getStringArray(trackTypesArrayId);
								// Copies cover, folder, artist and description from the source
								// onto the expander before expand, so the built playlist carries
								// them over.
								PlaylistExpander expander = playlistExpander;
								expander.coverUrl = sourcePlaylist.coverUrl;
								expander.folder = sourcePlaylist.folder;
								expander.artist = sourcePlaylist.artist;
								expander.description = sourcePlaylist.description;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes before the result check, so a cancelled expander
					// reports CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) { // The
																		// expander
																		// was
																		// cancelled.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told before the broadcast, and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Let receivers know the playlist has been
							// expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so receivers see EXPANDED first; the
						// status then moves to SAVING and ends as SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(playlist, autoSaveFilename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}

			// SAVE PLAYLIST
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves currentPlaylist; if none is set, or the filename is null or empty, it ends
				// with an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // STOP LOADING OR
														// EXPANDING
				// This action was dealt with in onStartCommand()
			}
		}
	}

	/**
	 * commit writes synchronously, so a following getStatus call on any thread sees the new value.
	 */
	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The saver is kept in playlistLoader so onDestroy can find it. Only the success path returns
	 * early. Every other path, whether a rejected argument or an IOException, falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Something went wrong.
		setStatus(LoadStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status always goes out; the filename and playlist id are added only when known, so
	 * receivers must allow for either one being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns a playlist only when it is fresh. Stale, not-found and I/O-error results set their
	 * status and return null. A cancelled or failed loader also returns null but leaves the status
	 * at LOADING. The start time is read before load, so time spent loading does not add to the
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					// Example: timestamp 3600000 ms before now gives an age of 3600000,
					// within a one-day max.
					long age = now - playlistLoader.timestamp;
					// && binds tighter than ||, so any max age of 0 or less skips the check.
					// Otherwise the age must lie in 0..max. Example: with a max of 86400000, a
					// timestamp 90000000 ms old gives an age of 90000000, which is over the max,
					// so the result is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (maxAgeMillisecs <= 0 || age >= 0
							&& age <= maxAgeMillisecs) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; every status change goes through
	 * here.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, this.status);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save in progress is not cut off. Otherwise
		// only a loader still loading or parsing is marked cancelled.
		if (status != LoadStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isParsing())) {
			playlistLoader.state = PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
// end { com.mivorio.dev378700.app440170.Audio55739_PlaylistManager }
