/*
 * IntentService that loads, expands and saves one shared playlist on its worker thread and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions: LOAD stores its result in the static loadedPlaylist, EXPAND reads that playlist, builds
 * an expanded one from four string-array resources and stores it back, and SAVE writes whatever is
 * stored. Every status change goes through setStatus, which also persists the status name in
 * shared preferences so other components can poll it with readStatus and the is... helpers. CANCEL
 * is acted on in onStartCommand, where it can reach a load or expansion already running.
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

public class Audio55735_PlaylistManager extends IntentService {
   /**
    * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
    */
   private volatile LoadStatus status;
   /**
    * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it, EXPAND
    * and SAVE read it, and setLoadedPlaylist lets other code seed it before an EXPAND or SAVE
    * intent.
    */
   private static Playlist loadedPlaylist;
   /**
    * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
    * main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   /**
    * The name is given to the worker thread. Status starts UNKNOWN in memory only, so the
    * preferences keep the previous run's status until the first setStatus.
    */
   public Audio55735_PlaylistManager() {
      super("Audio55735_PlaylistManager");
      this.status = LoadStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns the age check in loadPlaylist off; a LOAD intent without this extra gets
    * the one-day default in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.LOAD", null, context, Audio55735_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only when the loader finished without being cancelled or failing and the
    * age check passes; success sets FRESH and notifies AudioService first. A cancelled or failed
    * load returns null without touching status, so LOADING stays in place.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before load, so the time spent loading is not added to the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: with maxAge 86400000, a playlist stamped 25 hours earlier gives age
               // 90000000, which exceeds maxAge and is STALE.
               long age = now - this.loader.timestamp;
               // a positive max age rejects playlists that are too old or dated in the future
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(LoadStatus.STALE);
                  return null;
               }

               Playlist playlist = this.loader.getPlaylist(this);
               this.setStatus(LoadStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(LoadStatus.NOT_FOUND);
            return null;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
         }
      }

      return null;
   }

   /**
    * Mode 0 is MODE_PRIVATE. Returns UNKNOWN when nothing is stored; valueOf throws
    * IllegalArgumentException if the stored name matches no LoadStatus constant.
    */
   static LoadStatus readStatus(ContextWrapper wrapper) {
      LoadStatus defaultStatus = LoadStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager", 0);
      return preferences != null && preferences.contains("STATUS")?LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name())):defaultStatus;
   }

   /**
    * Matches the action and broadcast strings in this class but not the extra keys, which lack the
    * Audio55735 segment.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
    * error broadcast, as does an IOException from save. The loader is replaced by one wrapping the
    * playlist.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(LoadStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(LoadStatus.SAVED);
            this.sendSavedBroadcast(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(LoadStatus.ERROR_SAVING);
      this.sendErrorBroadcast(filename, null);
   }

   /**
    * Memory and preferences are updated together so readStatus elsewhere sees the same value.
    */
   private void setStatus(LoadStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void sendSavedBroadcast(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, LoadStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously on the calling thread, so the status is stored before
            // the next broadcast goes out.
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the current status, so callers set the error status first; filename
    * and playlist id are added only when non-null.
    */
   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These read the persisted status, so they report the last value written by any instance, even
    * after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == LoadStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      LoadStatus current = readStatus(wrapper);
      return current == LoadStatus.LOADING || current == LoadStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      LoadStatus current = readStatus(wrapper);
      return current == LoadStatus.SAVING || current == LoadStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Broadcasts need this manager, so none can be sent before onCreate.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is left alone while status is SAVING, so a save under way is not marked
      // cancelled.
      if(this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isParsing())) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
            // Without the extra, maxAge is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
            long maxAge = intent.getLongExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename)) {
               this.setStatus(LoadStatus.ERROR_LOADING);
               this.sendErrorBroadcast(filename, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checked after the load returns, so a cancel turns even a loaded playlist into
            // CANCELLED_LOADING; a cancelled expander from an earlier EXPAND in this instance also
            // counts.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(LoadStatus.CANCELLED_LOADING);
               this.sendErrorBroadcast(filename, null);
               return;
            }

            if(playlist != null) {
               if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  // Stored before the broadcast so receivers can fetch it with getLoadedPlaylist.
                  loadedPlaylist = playlist;
                  loadedIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               }

               return;
            }

            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or LOADING when the loader reported failure.
            intent = new Intent();
            intent.setAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.STATUS", this.status.name());
            intent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
         }

         if("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(LoadStatus.EXPANDING);
            Playlist source = loadedPlaylist;
            Playlist expanded = null;
            // EXPAND needs a playlist from an earlier LOAD or setLoadedPlaylist.
            if(source == null) {
               this.setStatus(LoadStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
               return;
            }

            String playlistId = source.id;
            // A missing id defaults to 0, for which getStringArray throws
            // Resources.NotFoundException, so callers pass all four.
            int filesResId = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Only an empty filename is ruled out; a null one still reads the flag, and
            // savePlaylist then rejects it with ERROR_SAVING.
            if(!"".equals(filename)) {
               saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            } else {
               saveAfterExpanding = false;
            }

            // A cancel that arrived before expansion starts ends EXPAND without building anything.
            if(this.cancelled) {
               this.setStatus(LoadStatus.CANCELLED_EXPANDING);
               this.sendErrorBroadcast(null, source.id);
               return;
            } else if(source != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  this.expander = new Playlist.PlaylistExpander(source.id, source.key);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     Playlist.PlaylistExpander currentExpander = this.expander;
                     currentExpander.description = source.description;
                     currentExpander.folder = source.folder;
                     currentExpander.artist = source.artist;
                     currentExpander.coverUrl = source.coverUrl;
                     expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // A cancel that arrives during expand is seen here, and any playlist built is
            // discarded.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(LoadStatus.CANCELLED_EXPANDING);
               this.sendErrorBroadcast(null, playlistId);
               return;
            }

            // On success AudioService is told first, then loadedPlaylist becomes the expanded
            // playlist, which a later SAVE writes.
            if(expanded != null) {
               this.setStatus(LoadStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expanded);
               if(expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  loadedPlaylist = expanded;
                  expandedIntent.putExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
               }

               // The save runs right away on the same thread, so status moves from EXPANDED to
               // SAVING and then to SAVED or ERROR_SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, filename);
                  return;
               }
            } else {
               this.setStatus(LoadStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, playlistId);
            }

            return;
         }

         // Writes the current loadedPlaylist; with none stored, savePlaylist reports ERROR_SAVING.
         if("com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(LoadStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev378700.app440170.PlaylistManager.extra.FILENAME"));
            return;
         }

         "com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.CANCEL".equals(action);
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so it can flag a loader or
      // expander that onHandleIntent is running; the intent is still passed on to super
      // afterwards.
      if(intent != null && "com.mivorio.dev378700.app440170.Audio55735.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping leads to onDestroy, which cancels whatever is still loading or expanding.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
