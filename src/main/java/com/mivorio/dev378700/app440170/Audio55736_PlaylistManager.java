/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by the intent's action. Each step records a LoadStatus both in a volatile field and
 * in a private SharedPreferences file, so the static status queries can read progress through any
 * ContextWrapper. Outcomes go out as local broadcasts carrying the filename, the playlist id or
 * the status name. A successful load or expand becomes the static current playlist, which later
 * expand and save requests work on, so these need a prior load or setCurrentPlaylist. Cancel
 * intents are caught in onStartCommand on the main thread, where they set a flag and cancel the
 * running loader or expander, which the worker checks after each step.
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

public class Audio55736_PlaylistManager extends IntentService {
	
	/**
	 * Built from getActionPrefix(), a static method that reads no fields, so these values are
	 * complete even though the static initializer runs them before the ACTION_* fields further
	 * down are set; receivers must register for these exact strings.
	 */
	private static final String BROADCAST_NOTIFY_FILES_LOADED_OK = Audio55736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOTIFY_FILES_NOT_LOADED = Audio55736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_NOTIFY_FILES_EXPANDED_OK = Audio55736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOTIFY_FILES_SAVED = Audio55736_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_NOTIFY_ERROR = Audio55736_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Key under which setStatus stores the status name in the service's private preferences file;
	 * getStatus reads the same key.
	 */
	private static final String PREF_STATUS = "STATUS";

	// This stores the current Playlist being edited.
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it is
	 * UNKNOWN until the first setStatus.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by an ACTION_CANCEL in onStartCommand while the worker may be busy; the worker only
	 * reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader last used for a load or a save, so a cancel or onDestroy can reach the one
	 * in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load, or one that failed without throwing, leaves the status at LOADING for the
	 * caller to sort out.
	 */
	private Playlist loadPlaylist(String fullFilePath, long maxAgeMilliseconds) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(Audio55736_PlaylistManager.this, fullFilePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from loader.timestamp to the start of the load; e.g. a start of
					// 10,000 ms and a timestamp of 4,000 ms give an age of 6,000, which passes
					// with a maximum of 6,000 or more and is STALE with 5,000.
					long fileAge = startTime - loader.timestamp;
				
					// A zero or negative limit turns the check off; a negative age, where the
					// timestamp is after the start, counts as STALE whenever a limit is set.
					if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
						// The file either has no age limit or it is younger than the maximum age
						// so return its contents.
						result = loader.getPlaylist(Audio55736_PlaylistManager.this);
						setStatus(LoadStatus.FRESH);
						
						// Let the AudioService know about the playlist just loaded.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(LoadStatus.STALE);
					}				
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status rather than ERROR_LOADING and prints no
				// trace.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	public Audio55736_PlaylistManager() {
		super("Audio55736_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev378700.app440170.Audio55736" + ".PlaylistManager.";
	}
	
	/**
	 * Lets callers without a service reference poll progress, and returns UNKNOWN when nothing has
	 * been stored yet. putStatus writes the value with name(), which valueOf turns back into the
	 * constant.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus result = LoadStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app440170.Audio55736.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			result = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * E.g. while an EXPAND intent runs, isLoadingOrExpanding, isExpanding and isSavingOrExpanding
	 * all return true; during a save only isSavingOrExpanding does.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code choose the playlist that the next expand or save will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit, so the
	 * file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String fullFilePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio55736_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fullFilePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once here because every broadcast below goes through it; local broadcasts stay
		// inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(Audio55736_PlaylistManager.this);
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, in arrival order, so a load,
	 * an expand and a save sent back to back run in that order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so the static queries see it before the file is touched.
				setStatus(LoadStatus.LOADING);
				
				final String fullFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day);
				// createLoadIntent always sets 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				
				// A null or empty path fails at once with ERROR_LOADING; broadcastError leaves out
				// the filename when it is null.
				if (fullFilePath == null || "".equals(fullFilePath)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fullFilePath, null);
				} else {
					playlist = loadPlaylist(fullFilePath, maxAgeMilliseconds);
					
					// Cancellation is checked first, so a cancel that arrives during the load wins
					// even if a playlist came back; the expander check also catches a cancel sent
					// to an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The load was cancelled.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fullFilePath, null);
					} else if (playlist != null) {
						// Notify whoever cares that the play list has been loaded OK, so they can get it from here.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_NOTIFY_FILES_LOADED_OK);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared current playlist is replaced before the broadcast is
							// sent, so a receiver that calls getCurrentPlaylist gets this one.
							currentPlaylist = playlist;									// Make this playlist the current edit.
							broadcast.putExtra(EXTRA_FILENAME, fullFilePath);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}		
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOTIFY_FILES_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fullFilePath);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist; with none set, it ends in ERROR_EXPANDING
				// and an error broadcast with no playlist id.
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				
				String playlistToExpandId = null;
				Playlist playlistToSave = null;
				Playlist playlistBeingEdited = currentPlaylist;
				if (playlistBeingEdited != null) {
					playlistToExpandId = playlistBeingEdited.id;
					
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String fullFilePath = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename that is not empty;
					// savePlaylist then also rejects a null path.
					boolean savePlaylistAfterExpanding = (!"".equals(fullFilePath)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel already received returns before any work, leaving currentPlaylist
					// as it was.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBeingEdited.id);
						return;
					} else if (playlistBeingEdited != null) {
						Resources resources = getResources();
						if (resources != null) {
							// This expands the playlist with the files, titles, descriptions and track types from the given resources.
							expander = new Playlist.PlaylistExpander(playlistBeingEdited.id, playlistBeingEdited.key);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy the properties of the playlist being edited to the expander.
								expander.artist = playlistBeingEdited.artist;
								expander.description = playlistBeingEdited.description;
								expander.folder = playlistBeingEdited.folder;
								expander.coverUrl = playlistBeingEdited.coverUrl;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expand was cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (playlist != null) {
						// Notify whoever cares that the play list has been expanded OK, so they can get it from here.
						setStatus(LoadStatus.EXPANDED);
						// AudioService hears of the expanded playlist before currentPlaylist is
						// replaced and before the broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_NOTIFY_FILES_EXPANDED_OK);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;									// Make this expanded playlist the current edit.
							// playlistToSave is set only in this success branch, so a save after
							// expanding writes the expanded playlist.
							playlistToSave = currentPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (savePlaylistAfterExpanding) {
							// The save runs inside this same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and both an
							// expanded broadcast and a saved or error broadcast are sent.
							savePlaylist(playlistToSave, fullFilePath);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent runs, not what it held
				// when the intent was sent.
				setStatus(LoadStatus.SAVING);

		    	final String fullFilePath = intent.getStringExtra(EXTRA_FILENAME);
		    	Playlist playlistToSave = currentPlaylist;
		    	
		    	savePlaylist(playlistToSave, fullFilePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast when the playlist is null or the path is null
	 * or empty. Otherwise it writes through a loader that wraps the playlist and ends in SAVED
	 * with a saved broadcast, or in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, final String fullFilePath) {
		boolean savedOK = false;
    	if (playlistToSave != null && fullFilePath != null && !"".equals(fullFilePath)) {
    		setStatus(LoadStatus.SAVING);
    		
	    	// Replacing the shared loader field lets a cancel reach this save; onDestroy leaves it
	    	// alone while the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlistToSave);
	    	if (loader != null) {
				try {
					// Save the playlist.
					loader.save(Audio55736_PlaylistManager.this, fullFilePath);
					savedOK = true;
				} catch (IOException e) {
					savedOK = false;
					e.printStackTrace();
				}
				
				if (savedOK) {
					setStatus(LoadStatus.SAVED);

					// Notify whoever cares that the play list has been saved OK.
					broadcastSaved(fullFilePath);
				} else {
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fullFilePath, null);
				}
	    	}
    	} else {
    		setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(fullFilePath, null);
    	}
	}

	/**
	 * Each status change is copied to preferences so getStatus and the is… checks reflect it from
	 * outside the service.
	 */
	private void setStatus(LoadStatus loadStatus) {
		status = loadStatus;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(final String key, LoadStatus status) {
	    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev378700.app440170.Audio55736.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
		        editor.putString(key, status.name());
		        // commit() writes synchronously on the worker thread, so the stored status is on
		        // disk before the next step runs.
		        editor.commit();
	        }
	    }
	}

	private void broadcastSaved(final String fullFilePath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_NOTIFY_FILES_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcast.putExtra(EXTRA_FILENAME, fullFilePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status name is always attached so receivers can tell a cancel from a load,
	 * expand or save error; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String fullFilePath, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_NOTIFY_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (fullFilePath != null) {
			broadcast.putExtra(EXTRA_FILENAME, fullFilePath);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly and the expander
					// through cancel(); loadPlaylist and the expand branch then see isCancelled().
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
		// A loader still loading or parsing is cancelled, but not while the status is SAVING, so a
		// save is not marked cancelled as the service shuts down.
		if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isParsing())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * onHandleIntent and onStartCommand compare against these strings with equals, so an intent
	 * with any other action does nothing.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** The ID of the playlist loaded. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.PLAYLIST_ID";

	/** The filename of the playlist to load/save. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.FILENAME";

	/** The maximum age (milliseconds) of the playlist at EXTRA_FILENAME. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.MAX_AGE_MILLISECS";

	/** The status of operations performed by the PlaylistManager. */
	public static final String EXTRA_STATUS = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.STATUS";
	
	/** The resource ID of the string array of file references for the files to be used for file set expansion. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.FILES_RES_ID";

	/** The resource ID of the string array of title values for the files to be used for file set expansion. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.TITLES_RES_ID";

	/** The resource ID of the string array of description values for the files to be used for file set expansion. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";

	/** The resource ID of the string array of track type values for the files to be used for file set expansion. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";

	/** If the playlist is to be expanded, this flag indicates if it should be saved straight afterwards. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app440170.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
}
