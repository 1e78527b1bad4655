package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service class that can load a {@link Playlist} file, 
 * expand a {@link Playlist}, or save a {@link Playlist} to a file.
 * 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 *
 */
public class Audio55738_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * read or cancel them while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * This is assigned in onCreate, which runs before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;		
	/**
	 * This is static, so it is shared by all instances and outlives a stopped service within the
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =   ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =      			ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX =                	    "com.mivorio.dev378700.app440170.PlaylistManager.";
	private static final String EXTRA_FILENAME =              	    EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SOURCES_RES_ID =          	EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =           	EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =         EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =      	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =                 	    EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =             	EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =       	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
			
	private static final String SHARED_PREFS =         	"com.mivorio.dev378700.app440170.Audio55738.PlaylistManager";
	private static final String PREF_STATUS =          	"STATUS";

	/** 
	 * A default constructor.
	 */	
    public Audio55738_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio55738_PlaylistManager");
    }
    
	/**
	 * Builds an Intent that starts this service to load a Playlist file.  
	 *
	 * <p>
	 * An Intent returned by this method can then be used with Context#startService(Intent) to start the loading.
	 * After the Playlist has loaded the broadcast {@link #BROADCAST_PLAYLIST_LOADED} is sent through the
	 * {@link android.support.v4.content.LocalBroadcastManager}. This broadcast contains the 
	 * String {@link #EXTRA_PLAYLIST_ID}.
	 * </p>
	 * 
	 * @param filename A String specifying a filename. 
	 * @return An Intent that can be passed to Context#startService(Intent) .
	 *         
	 * @see Context#startService(Intent service)
	 */
	static Intent buildLoadIntent(Context from, String filename) {

		Intent startLoadingIntent = new Intent(ACTION_LOAD_PLAYLIST, null, 
		                  from, Audio55738_PlaylistManager.class);

		startLoadingIntent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 accepts a file of any age.
		startLoadingIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return startLoadingIntent;
	}

	/**
	 * This method does the actual work of loading a Playlist file.
	 * This method is called within {@link #onHandleIntent(Intent)} as a result of 
	 * starting this service via 
	 * {@link android.content.Context#startService(Intent)} using an Intent
	 * returned by {@link #buildLoadIntent(Context, String)}.
	 * 
	 * @param filename A filename for the Playlist to be loaded.
	 * @param maxAge The maximum age of the file in milliseconds; 0 or less accepts any age.
	 * @return The loaded Playlist, or null if the load failed, was cancelled or the file is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the load.
				long timeStamp = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing is returned
				} else {
					long age = timeStamp - loader.timestamp;
					
					// A timestamp in the future (age < 0) also counts as stale. For example, with
					// maxAge 86,400,000 and age 90,000,000, the status becomes STALE and null is
					// returned.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						//looking for fresh
						setStatus(LoadStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						
						setStatus(LoadStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					} 
						
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}	
		return p;
	}
	
	/**
	 * Reads the last status of this service from its SharedPreferences.
	 * 
	 * @param from A ContextWrapper used to open the SharedPreferences.
	 * @return The stored LoadStatus, or {@link LoadStatus#UNKNOWN} if none is stored.
	 */
	static LoadStatus readStatus(ContextWrapper from) {

		//Use SharedPreferences to convey status of loading
		LoadStatus lds = LoadStatus.UNKNOWN;

		SharedPreferences sp = from.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS))
			lds = LoadStatus.valueOf(
					sp.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
		
		return lds;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		
		currentPlaylist = p;
	}
	
	/**
	 * A method called by an Intent via {@link IntentService#onHandleIntent(Intent intent)}
	 * that handles saving a given {@link Playlist} to a file.
	 * 
	 * @see IntentService#onHandleIntent(Intent intent)
	 */
	private void savePlaylist(Playlist p, String filename) {
		// This starts true, so a null playlist, or a null or empty filename, ends in ERROR_SAVING
		// and an error broadcast.
		boolean gotError = true;
				
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			
			//this may take a while...and it is now on a separate thread running shouldn't be a problem
			setStatus(LoadStatus.SAVING);
		
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			
			try {
		
				loader.save(this, filename);

				gotError = false; //saved to file
				
				setStatus(LoadStatus.SAVED);
				
				broadcastSaved(filename);
				
			} catch (IOException e) {
				//skip, gotError already set to true
				e.printStackTrace();
			}
		}		
		
		if (gotError) {
			setStatus(LoadStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates this service's current status and stores it in its SharedPreferences.
    *
	 * @param newStatus The service's current LoadStatus.
	 */
	private void setStatus(LoadStatus newStatus) {
		
		status = newStatus;
		
		putStatusPref(PREF_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * 
	 * @param from
	 * @return True if the IntentService is performing a 'expand Playlist' action.
	 */
	static boolean isExpanding(ContextWrapper from) {
		return (readStatus(from) == LoadStatus.EXPANDING);
	}

	/**
	 * The status comes from SharedPreferences, so it reflects the last value written, even when no
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper from) {
		LoadStatus status = readStatus(from);
		
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper from) {
		LoadStatus status = readStatus(from);
		
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}
	
	/**
	 * Sends out a broadcast that a Playlist has been saved to a file with the 
	 * specified filename.
	 * 
	 * @param filename The Playlist's filename.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Sends out a broadcast intent that includes an intent action BROADCAST_ERROR.
	 * The message that is broadcast includes a LoadStatus name-value pair.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read when the broadcast is built, so callers must call setStatus
		// before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void putStatusPref(String name, LoadStatus value) {

		SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * A method called by the system when this IntentService is created.
	 * 
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A method called by the system when this IntentService is destroyed.
	 * 
	 * <p>
	 * If a {@link com.mivorio.dev378700.app440170.Playlist.PlaylistLoader} or 
	 * {@link com.mivorio.dev378700.app440170.Playlist.PlaylistExpander} are still active
	 * they are immediately cancelled.
	 * </p>
	 * 
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left running, so a save in progress is not cut off by
		// shutdown.
		if ((status != LoadStatus.SAVING) 
				&& (loader != null) && (loader.isLoading() || loader.isParsing())) {
			// The loader is cancelled by setting its state directly.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
			
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(LoadStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If the extra is absent, the default is one day: 1000*60*60*24 = 86,400,000 ms,
				// which fits in an int. buildLoadIntent always passes 0, which turns the age check
				// off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					return;
				}
				
				//Now load the Playlist
				Playlist p = loadPlaylist(filename, maxAge);
				
				// Cancellation wins even when p is non-null, so no LOADED broadcast is sent.
				// AudioService.onPlaylistLoaded has already been called inside loadPlaylist by
				// then.
				if (cancelled || ((loader != null) && (loader.isCancelled())) 
							  || ((expander != null) && (expander.isCancelled()))) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					return;
				}
								
				if (p != null) {
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is assigned before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = p;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcastIntent);					
					}
					return;
				}

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				// If the loader reported failure without throwing, the status is still LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);	
				return;
			}
			
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(LoadStatus.EXPANDING);

				Playlist srcPlaylist = currentPlaylist;
				
				if (srcPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
					
				String playlistId = null;
				String filename = null;
				
				Playlist expandedPlaylist = null;
				
				boolean saveExpandedPlaylist = false;
				
				if (srcPlaylist != null) {
					
					playlistId = srcPlaylist.id;
					
					//file arrays 
					int sources_id = intent.getIntExtra(EXTRA_SOURCES_RES_ID, 0);
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 					
	
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveExpandedPlaylist = (!"".equals(filename)) 
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						
						Resources r = getResources();
						if (r != null) {
						
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.key);
							
							if (expander != null) {
						
								//This may take sometime to load. 
								String[] sources = r.getStringArray(sources_id);
								String[] titles =  r.getStringArray(titles_id);
								String[] descriptions = r.getStringArray(descriptions_id);
								String[] trackTypes = r.getStringArray(trackTypes_id);		
						
								expander.description = srcPlaylist.description;
								expander.coverUrl = srcPlaylist.coverUrl;
								expander.artist = srcPlaylist.artist;
								expander.folder = srcPlaylist.folder;
								
								expandedPlaylist = expander.expand(sources, titles, descriptions, trackTypes).build();
							}				
						}
					}		
				}
				
				// The expander's cancel overrides a finished expansion, and nothing is broadcast
				// as expanded.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					
					setStatus(LoadStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// This is replaced before the broadcast, so receivers see the expanded
						// playlist and not the source.
						currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); //only need to broadcast playlist id
						broadcastManager.sendBroadcast(broadcastIntent);	
					}
					
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
					
					return;
				}

				setStatus(LoadStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistId);
				return;
			}
			
			if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// savePlaylist sets SAVING again, but only when it has a playlist and a filename.
				setStatus(LoadStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
				return;
			}
			
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {

				//none - this is handled in onStartCommand() below
				return;
			}			
		}		
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// Cancel is handled here, not in onHandleIntent, because onHandleIntent runs intents one
    	// at a time on the worker thread, so a queued cancel would only be seen after the current
    	// load or expand had finished. The intent is still passed to super, and onHandleIntent
    	// then ignores it.
    	if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))) {

    		// Nothing in this class resets this flag, so once set it stays true for the rest of
    		// this service instance, and any later load or expand is reported as cancelled.
    		cancelled = true;

    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		
    		if (expander != null)
    			expander.cancel();
    		
    		stopSelf();    		
    	}

    	return super.onStartCommand(intent, flags, startId);
    }
 
}
