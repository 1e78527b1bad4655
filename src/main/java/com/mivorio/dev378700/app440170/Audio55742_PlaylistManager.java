/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and rejects it if it is too old. On success the playlist goes to AudioService and into the
 * static currentPlaylist, which later expand and save requests read, so those need an earlier load
 * or setCurrentPlaylist. Status changes go through setStatus, which keeps the status in a field
 * and in shared preferences for readStatus and the is... helpers. A cancel intent is caught in
 * onStartCommand on the main thread and stops the active loader or expander, which is why those
 * fields are volatile.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55742_PlaylistManager extends IntentService 
{
	/**
	 * Every action and broadcast string is BASE_ACTION plus a dotted suffix, which getActionPrefix
	 * exposes; the same string also names the shared-preferences file that holds the status.
	 */
	private static final String BASE_ACTION = "com.mivorio.dev378700.app440170.Audio55742.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = BASE_ACTION + ".action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = BASE_ACTION + ".action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = BASE_ACTION + ".action.SAVE";
	protected static final String ACTION_CANCEL_PLAYLIST = BASE_ACTION + ".action.CANCEL";
	public static final String STATUS_BROADCAST_ACTION = BASE_ACTION + ".broadcast.ERROR";
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = BASE_ACTION + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = BASE_ACTION + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = BASE_ACTION + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BASE_ACTION + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening
	 * to long; it applies only when a load intent omits the max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
	 * read it, so setStatus must run before they are sent.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Static so it outlives this service instance, letting a later expand or save request reuse
	 * the playlist from an earlier load.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates an Audio55742_PlaylistManager.
	 */
	public Audio55742_PlaylistManager() {
		super("Audio55742_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio55742_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero accepts a playlist file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file was read, was neither cancelled nor failed, and is
	 * not too old; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// Save the current time.
				long now = System.currentTimeMillis();
				// Load the playlist file.
				playlistLoader.load(this, filename);
				// Before accessing playlist, check it wasn't cancelled and didn't fail to load.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Check to see if the loaded file is too old.
					long fileAge = now - playlistLoader.timestamp;
					// A non-positive max age disables the check, and a negative age means the
					// file's timestamp is ahead of now. Example: max age 86,400,000 and a file
					// 90,000,000 ms old gives STALE and a null result.
					if(maxAgeMillis > 0
						&& (fileAge < 0 || fileAge > maxAgeMillis))
					{
						setStatus(LoadStatus.STALE);
					}
					else
					{
						// Get the loaded playlist.
						result = playlistLoader.getPlaylist(this);
						// FRESH is persisted before AudioService receives the playlist, so a
						// status query made from that callback already sees it.
						setStatus(LoadStatus.FRESH);
						// Pass the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			// Catch any exceptions - ensure a null playlist returned to indicate failure to load.
			catch(FileNotFoundException fnfe)
			{
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * @return the prefix to use for the Playlist action keys.
	 */
	public static String getActionPrefix()
	{
		return BASE_ACTION + ".";
	}

	static LoadStatus readStatus(ContextWrapper cw)
	{
		// Read the status from the shared preferences.
		LoadStatus result = LoadStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE; the file name matches writeStatus, so both sides see the same
		// value.
		SharedPreferences settings = cw.getSharedPreferences(BASE_ACTION, 0);
		if (settings != null)
		{
			if(settings.contains(STATUS))
			{
				// The default never applies because contains was checked first; the stored text
				// must be a LoadStatus constant name for valueOf to succeed.
				result = LoadStatus.valueOf(settings.getString(STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus(LoadStatus status)
	{
		this.status = status;
		// Persisting the status lets readStatus report progress to other components while this
		// worker runs.
		writeStatus(STATUS, status);
	}

	private void writeStatus(String key, LoadStatus value)
	{
		// Get shared preferences and ensure they were retrieved.
		SharedPreferences settings = getSharedPreferences(BASE_ACTION, 0);
		if (settings != null)
		{
			// Edit the shared preferences and ensure its valid also.
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				// Write the status to preferences.
				editor.putString(key, value.name());
					
				// Commit preferences.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		LoadStatus status = readStatus(cw);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		LoadStatus status = readStatus(cw);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a missing name fails at once with ERROR_SAVING and an error
		// broadcast, which has no filename extra when the name is null.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(LoadStatus.SAVING);

		// Replacing playlistLoader with a saving loader means a cancel arriving now targets this
		// save, while onDestroy leaves a loader alone during SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Audio55742_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(STATUS_BROADCAST_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
		// process get them; this runs before any onHandleIntent call.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If the playlist loader has been created, then cancel this task.
		if(status != LoadStatus.SAVING
			&& playlistLoader != null)
		{
			// A loader is marked cancelled only while it is loading or parsing, and never while
			// status is SAVING, so a save in progress can finish.
			if(playlistLoader.isLoading() || playlistLoader.isParsing())
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		// If the playlist expander has been created, then cancel this task.
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending()
				|| playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				// LOADING is persisted before work starts, so isLoadingOrExpanding reports true
				// during the load.
				setStatus(LoadStatus.LOADING);

				// Get filename from the intent.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get the maximum playlist age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename))
				{
					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If the load was cancelled, then report it as an error.
					if(cancelled 
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Any cancellation, whether the service flag or the loader or expander
						// state, takes precedence over a non-null result and is reported as
						// CANCELLED_LOADING.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if (playlist != null)
						{
							// Create a local message.
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load; a failure
							// keeps the previous one.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					// Otherwise issue a not loaded broadcast.
					else
					{
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
			{
				setStatus(LoadStatus.EXPANDING);
				// Copied to a local so this request works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;
				String currentPlaylistId = null;
				if (playlistToExpand != null)
				{
					currentPlaylistId = playlistToExpand.id;
					// Get the parameters from the intent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true; a null filename passes this test and
					// later fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled)
					{
						// A cancel seen before expansion starts reports CANCELLED_EXPANDING and
						// returns before any expander is made.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					// Ensure there is a current playlist to expand.
					else if (playlistToExpand != null)
					{
						// Get the resources
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander reuses the playlist's id and key, and the remaining
							// metadata is copied below, so the expanded playlist replaces the old
							// one under the same id.
							playlistExpander = new	Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.key);
							if(playlistExpander != null)
							{
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.folder = playlistToExpand.folder;
								playlistExpander.coverUrl = playlistToExpand.coverUrl;
								playlistExpander.artist = playlistToExpand.artist;
								playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();					
							}
						}
					}

					// If expansion was cancelled, then report it.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						// A cancel during expansion takes precedence over a built playlist, so no
						// EXPANDED broadcast follows.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					// Otherwise if the playlist expanded successfully, then broadcast the new playlist.
					else if(playlist != null)
					{
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							// Create a local message.
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						
						if(saveAfterExpanding)
						{
							// Saving runs within this same request, moving status from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio55742_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
			// expander that the worker is running now.
			if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
			{
				cancelled = true;
				// If the playlist loader has been created, then cancel this task.
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				// If the playlist expander has been created, then cancel this task.
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
					
				// stopSelf ends the service, and onDestroy then repeats the cancellation checks.
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
