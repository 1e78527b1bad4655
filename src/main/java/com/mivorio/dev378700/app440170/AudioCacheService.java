/*
 * Keeps an in-memory map of cached audio items keyed by source URI, downloads files into
 * app-private storage through a separate downloader service, and persists or restores the map
 * through saver and loader services. Those worker services report back only through local
 * broadcasts, on the actions registered in onCreate. The inner receivers then update item status,
 * the set of pending downloads and the foreground notification, and rebroadcast each outcome on
 * this service's own actions. One map is current at a time, named by currentFileName, and a static
 * registry holds maps by file name. Comparing the modification time with the save time decides
 * when a save is needed, and a counter keeps the download notification in the foreground while
 * downloads are outstanding.
 */
package com.mivorio.dev378700.app440170;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app440170.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and call the public methods directly on the instance returned through
 * LocalBinder, or start the service with an action intent that onStartCommand dispatches.
 */
public class AudioCacheService
        extends Service implements AudioCacheCallback {

    /**
     * Raised by startForegroundNotification on every download() call that gets past the pending
     * check, and lowered by finishDownload; the notification leaves the foreground only when it
     * drops to zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that the map in cache belongs to; it is empty until setCurrentFile
     * runs. It is the fallback name for SAVE_CACHE and LOAD_CACHE, and it is stamped on downloader
     * requests so that replies can be matched to it.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download replies this service is waiting for. The set is null rather than empty
     * when nothing is pending (see removePendingDownload), so every read must test it for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of a file to load once the save in flight ends; the saver receiver loads it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Set to the current time on every item status change and after each successful load or merge;
     * hasChangedSinceSave compares it with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Updated only from savingStartedTime when a SAVED reply for the file being saved arrives.
     */
    private long lastSavedTime;
    /** When the save in flight started: its SAVED result covers the changes made before then. */
    private long savingStartedTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose plain load is in flight, or empty when none is. loadFile refuses to start a
     * second load for the same name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and
     * ERROR replies only when they name this file.
     */
    private String loadingFileName;
    /**
     * File whose save is in flight, or empty when none is; startSaving skips a name equal to it,
     * and the saver receiver acts only on replies that name it.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this same service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        // The storage root is a static field shared by every AudioCacheMap, placed under the app's
        // private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id must match the one used in
        // getNotificationBuilder. Low importance, no badge, no lights and no vibration keep the
        // frequent progress updates quiet, and the channel stays hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map; this replaces it only when it has been
        // cleared or is the shared EMPTY instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        }
        // Routes the map's status changes into cacheListener, which marks the cache as changed and
        // broadcasts each change.
        cache.listener = cacheListener;
        // Each registration is guarded by its field, so each receiver is registered at most once;
        // onDestroy unregisters it and sets the field back to null.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev378700.app440170.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev378700.app440170.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.FileDownloader.broadcast.ERROR");
            // Every category on an intent must appear in the filter for it to match, so adding
            // DEFAULT lets broadcasts tagged with it through.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so no stale name can block startSaving.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise starts with no load in flight, so loadFile is not blocked by a stale
                // name.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            // These replies come from AudioCacheUpdater, which startDownloadedUpdate starts when a
            // download finishes for a cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app440170.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev378700.app440170.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override public void onDestroy() {
        // Receivers are removed first, so no late reply can touch the map while it is being
        // detached below.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because it saves cache under currentFileName.
        // startSaving registers the map in the static registry, so the map can still be found by
        // name after this instance drops it, although the SAVED reply will no longer be heard.
        saveIfChanged();
        if(cache != null) {
            // The map may stay in the static registry, so its callbacks are cut here to keep it
            // from calling back into this destroyed instance.
            cache.listener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String value;
        String action = intent.getAction();
        // Each branch reads its own extras; any action not listed here is ignored.
        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        if(action.equals("com.mivorio.dev378700.app440170.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.mivorio.dev378700.app440170.AudioCache.action.SAVE_CACHE")) {
            value = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty, value
            // stays empty and startSaving ignores it.
            if(value == null || value.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    value = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves; with the flag
            // set it saves only when hasChangedSinceSave is true.
            if(! intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(value);
            }
        } else if(action.equals("com.mivorio.dev378700.app440170.AudioCache.action.LOAD_CACHE")) {
            value = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
            if(value == null || value.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    value = currentFileName;
                }
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(value);
        } else if(action.equals("com.mivorio.dev378700.app440170.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if(action.equals("com.mivorio.dev378700.app440170.AudioCache.action.DOWNLOAD")) {
            // The extras map onto download(uri, overwrite, autoplay, autoplayIntent).
            download(intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.mivorio.dev378700.app440170.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after every client has unbound.
        return true;
    }

    /**
     * Given to every map this service creates or adopts. On success the first argument goes out as
     * the item's FROM_URI and the second as its TO_PATH; on failure an ERROR goes out with a
     * message that includes the second argument.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String str, String str2, boolean z) {
            if(z) {
                AudioCacheService.this.broadcastDeleted(str, str2);
            } else {
                AudioCacheService.this.broadcastErrorMessage(str, getString(R.string.unable_to_delete_file, str2));
            }
        }
    };
    /**
     * Maps registered by cache file name and created lazily by putCache. startSaving registers the
     * map here just before starting the saver with only a FILENAME extra, so the map can be
     * reached by name through getCache.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Field initializers run in textual order, so deleteCallback, declared above, is already set
     * when this runs; moving this line above it would pass null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);

    private Listener listener;
    /**
     * Every status change updates lastModifiedTime, which marks the cache as needing a save,
     * broadcasts STATUS_CHANGE with the status name and item key, and then notifies the optional
     * listener.
     */
    private AudioCacheCallback.Listener cacheListener = new AudioCacheCallback.Listener() {
        @Override
        public final void onItemStatusChanged(String str, Status status) {
            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev378700.app440170.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev378700.app440170.extra.FILE", str);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onItemStatusChanged(str, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        // The same first constructor argument is passed to every map built in this class.
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call raises the counter that finishDownload lowers again. Calling startForeground
        // repeatedly with the same id just replaces the notification that is shown.
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startDownloadedUpdate(String str, String str2, String str3, Intent intent) {
        // All three values must be non-empty, otherwise nothing happens. The original reply's
        // extras are copied first and the three keys are then written over them, so AUTOPLAY and
        // AUTOPLAY_INTENT travel on to the updater and the updater's SAVED reply can read them.
        if(str != null && ! str.isEmpty() && str2 != null && ! str2.isEmpty() && str3 != null && ! str3.isEmpty()) {
            Intent intent2 = new Intent("com.mivorio.dev378700.app440170.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if(intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.mivorio.dev378700.app440170.extra.AUDIO_CACHE_FILENAME", str);
            intent2.putExtra("com.mivorio.dev378700.app440170.extra.KEY", str2);
            intent2.putExtra("com.mivorio.dev378700.app440170.extra.PATH", str3);
            ContextCompat.startForegroundService(this, intent2);
        }
    }

    public static void putCache(String str, AudioCacheMap audioCacheMap) {
        // An empty name is ignored, and a null map removes the entry for that name instead of
        // storing it.
        if(str != null && str.length() > 0) {
            if(audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if(audioCacheMaps != null) {
                if(audioCacheMap != null) {
                    audioCacheMaps.put(str, audioCacheMap);
                } else {
                    audioCacheMaps.remove(str);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String str) {
        // Returns null for an empty name and before anything has been registered.
        return str != null && str.length() > 0 && audioCacheMaps != null ? audioCacheMaps.get(str) : null;
    }

    private static void markNotFound(Context context, String str) {
        // The flag is written asynchronously with apply() and read by isMarkedNotFound, which
        // makes loadAndMergeFile skip that name from then on.
        if(str != null && str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if(sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if(edit != null) {
                    edit.putBoolean("notfound_".concat(String.valueOf(str)), true);
                    edit.apply();
                }
            }
        }
    }

    private void startSaving(String str, AudioCacheMap audioCacheMap) {
        // At most one save per name can be in flight. If a different name is given, it replaces
        // savingFileName, and the saver receiver then ignores the reply for the earlier name.
        if(str != null && str.length() > 0 && audioCacheMap != null && ! str.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(str, audioCacheMap);
            intent.putExtra("com.mivorio.dev378700.app440170.extra.FILENAME", str);
            savingFileName = str;
            // Recorded before the saver starts, so that a SAVED reply counts as covering only the
            // changes made before this moment.
            savingStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the given name the current cache file. If no map is registered for it yet, an empty
     * one (with merge, the current one) is installed and a load is started; the LOADED broadcast
     * later calls back here with merge on. The flag says whether the current items are folded
     * into the target map.
     */
    private void switchToFile(String str, boolean z) {
        AudioCacheMap audioCacheMap = getCache(str);
        if(audioCacheMap == null) {
            // With merge on and a current map present, that same map object is registered under
            // the new name, so its items carry over to it.
            if(! z || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            cache.listener = cacheListener;
            putCache(str, cache);
            // When the LOADED reply for this name arrives, this method runs again with merge on.
            // If the registry entry for the name is then a different map, the current items are
            // merged into it; if it is still this same map, the map is simply kept.
            loadFile(str);
        } else {
            audioCacheMap.deleteCallback = deleteCallback;
            audioCacheMap.listener = cacheListener;
            // The registered map is adopted as it is when there is no merge, no current map, or
            // when it already is the current map, so a map is never merged into itself.
            if(! z || cache == null || audioCacheMap == cache) {
                cache = audioCacheMap;
            } else {
                audioCacheMap.merge(cache);
                cache = audioCacheMap;
            }
        }
        // Set in both branches before any load completes, so that the LOADED reply for this name
        // matches currentFileName.
        currentFileName = str;
    }

    private static boolean isMarkedNotFound(Context context, String str) {
        boolean z = false;
        // An empty name is never treated as marked.
        if(str != null && str.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if(sharedPreferences != null) {
                z = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(str)), false);
            }
        }
        return z;
    }

    private boolean mergeAndDelete(String str) {
        // Handles a MERGE_AND_DELETE load reply. The map loaded under str absorbs the current
        // items and becomes current under currentFileName; then the old file is deleted, flagged
        // as not found and dropped from the registry. Returns false, and does nothing, when the
        // name is empty, equals the current file, or has no registered map.
        if(str != null && str.length() > 0 && ! str.equals(currentFileName)) {
            AudioCacheMap cache = getCache(str);
            if(cache != null) {

                if(cache != null) {
                    cache.deleteCallback = deleteCallback;
                    cache.listener = cacheListener;
                    if(cache != this.cache && this.cache != null) {
                        cache.merge(this.cache);
                    }
                    this.cache = cache;
                    // Registering the merged map under the current name means the next save of the
                    // current file writes the combined items.
                    putCache(currentFileName, this.cache);
                }
                // Resolved inside the app's files directory. The delete result is ignored, and the
                // name is flagged as not found whether or not the file existed or was removed.
                File file = getFileStreamPath(str);
                String absolutePath = file.getAbsolutePath();
                if(file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean z) {
                            // Result is ignored
                        }
                    }).execute(new String[]{absolutePath});
                }
                markNotFound(this, str);
                if(str != null && str.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(str);
                }
                return true;
            }
        }
        return false;
    }

    private void saveIfChanged() {
        // startSaving ignores the call when currentFileName is empty.
        if(hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCurrent() {
        // The map is registered under the current name before the save starts, so the saver can
        // find it by that name.
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a new instance reports no change until the first status
        // change. The comparison is strict, so a change in the same millisecond as the save start
        // counts as already saved.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused, so each progress update mutates this same builder. Ongoing
        // and alert-once let the repeated notify calls in the progress branch update the
        // notification without alerting again.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void removePendingDownload(String str) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(str);
            // Collapsing to null keeps pendingDownloads as null whenever nothing is pending.
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void finishDownload() {
        // Clamped at zero so that extra calls cannot drive the count negative. When it reaches
        // zero, any unsaved changes are saved first, and stopForeground(true) then removes the
        // notification.
        activeDownloads -= 1;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private static String getFileName(String str) {
        if(str == null) {
            return "";
        }
        // A backslash is looked for only when there is no slash. For example, "dir/a.mp3" gives
        // "a.mp3", "c:\x\b.ogg" gives "b.ogg", a name with no separator comes back unchanged, and
        // null gives an empty string.
        int lastIndexOf = str.lastIndexOf('/');
        if(lastIndexOf < 0) {
            lastIndexOf = str.lastIndexOf('\\');
        }
        if(lastIndexOf >= 0) {
            str = str.substring(lastIndexOf + 1);
        }
        return str;
    }

    private void saveCache(String str) {
        startSaving(str, cache);
    }

    private void addPendingDownload(String str) {
        if(pendingDownloads == null) {
            // A set, so adding a URI that is already pending has no effect.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(str);
    }

    final void loadFile(String str) {
        // An empty name, or the name already loading, is ignored. The loader is started as an
        // ordinary service, not a foreground one.
        if(str != null && str.length() > 0 && ! str.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev378700.app440170.extra.FILENAME", str);
            loadingFileName = str;
            startService(intent);
            if(str.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    public final void setDownloadProgress(String str, int i) {
        // This setter and the three below it delegate to the current map and do nothing when there
        // is no current map.
        if(cache != null) {
            cache.setProgress(str, i);
        }
    }

    public final void setDownloadProgressStatus(String str, int i, Status status) {
        if(cache != null) {
            cache.setProgress(str, i, status);
        }
    }

    public final void setItemStatus(String str, Status status) {
        if(cache != null) {
            cache.setStatus(str, status);
        }
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String str, boolean z) {
        if(cache != null) {
            cache.setDownloaded(str, z);
        }
    }

    public final boolean download(String str, boolean z, boolean z2, PendingIntent pendingIntent) {
        // A URI that is already pending returns true at once without touching the counter. Every
        // other path raises the counter here, so each exit that does not hand the work to the
        // downloader must call finishDownload to balance it.
        if(isPending(str)) {
            return true;
        }
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if(cache != null && str != null && str.length() > 0) {
            // Without overwrite, an item marked as downloaded whose file still exists is reported
            // as already in the cache and set to READY, and nothing is fetched.
            if(! z && cache.isDownloaded(str)) {
                String path = cache.getFilePath(str);
                if(new File(path).exists()) {
                    cache.setStatus(str, Status.READY);
                    broadcastAlreadyInCache(str, path);
                    finishDownload();
                    return true;
                }
            }
            // When offline, or when the URI or map is missing, control falls through to the final
            // finishDownload and the method returns false.
            if(ConnectivityUtil.isAvailable()) {
                cache.setStatus(str, Status.QUEUED);
                // Creates the cache directory tree if it is missing; the result of mkdirs is
                // ignored.
                new File(cache.getDirectory()).mkdirs();
                // The generated name is stored before getFilePath is called, so TO_PATH points at
                // the new file.
                String fileName = cache.createFileName(str);
                cache.setFileName(str, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", str);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.TO_PATH", cache.getFilePath(str));
                intent.putExtra("com.mivorio.dev378700.app440170.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", z2);
                // Tags the request with the cache file that is current right now, so that
                // FileDownloaderReceiver can tell whether its replies still belong to the current
                // map.
                intent.putExtra("com.mivorio.dev378700.app440170.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-copy check above is skipped.
                intent.putExtra("com.mivorio.dev378700.app440170.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev378700.app440170.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(intent);
                // Marked as pending only after the downloader starts, and the counter stays raised
                // until a reply for this URI calls finishDownload.
                addPendingDownload(str);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final String getCacheDirectory() {
        // Returns an empty string when there is no current map.
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE, because these errors are not tied to a single item.
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void loadAndMergeFile(String filename) {
        // The name must not be null. Names flagged as not found and the current file are skipped.
        // loadingFileName is left untouched, so this load neither blocks loadFile nor is blocked
        // by it, and the receiver reads MERGE_AND_DELETE from the reply to send it to
        // mergeAndDelete.
        if(filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev378700.app440170.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev378700.app440170.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE", str2);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FILE", str);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setCurrentFile(String str) {
        // The name must not be null; an empty name is ignored. Example: with current file "a",
        // calling with "b" saves "a" and then switches to "b" without merging. With no current
        // file yet, the items gathered so far are carried into "b". With no current map, it
        // switches without merging. With the same name, nothing happens.
        if(str.length() > 0) {
            if(cache != null) {
                if(str.equals(currentFileName)) {
                    return;
                }
                if(currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(str, true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(str, false);
        }
    }

    final boolean isPending(String str) {
        // False for a null URI and whenever nothing is pending.
        return pendingDownloads != null && str != null && pendingDownloads.contains(str);
    }

    public final boolean downloadFile(String from) {
        // Neither overwrites nor autoplays, and carries no autoplay intent.
        return download(from, false, false, null);
    }

    public final void cancelDownload(String from) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The request carries the current file
        // name like download requests do, and the downloader's CANCELLED reply then updates the
        // status and the counter.
        if(cache != null && from != null && from.length() > 0) {
            Status status = cache.getStatus(from);
            if(status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev378700.app440170.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev378700.app440170.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev378700.app440170.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String from) {
        // Returns false unless there is a current map, the URI is non-empty, connectivity is
        // available and the item is marked as downloaded. Otherwise it returns true, even when the
        // path is empty or the asynchronous delete later fails.
        if(cache != null && from != null && from.length() > 0 && ConnectivityUtil.isAvailable() && cache.isDownloaded(from)) {
            final String path = cache.getFilePath(from);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // The item's flags are reset and DELETED is broadcast only after the file is
                    // really removed; a failed delete produces an ERROR instead.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if(success) {
                                cache.setDownloaded(from, false);
                                cache.setStatus(from, Status.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[]{path});
                } else {
                    // The file is already gone, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(from, false);
                    cache.setStatus(from, Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String str) {
        // This lookup and the three below fall back to an empty item, false or an empty string
        // when there is no current map.
        if(cache != null) {
            return cache.getItem(str);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String str) {
        if(cache != null) {
            return cache.contains(str);
        }
        return false;
    }

    public final boolean isDownloaded(String str) {
        if(cache != null) {
            return cache.isDownloaded(str);
        }
        return false;
    }

    public final String getFilePath(String str) {
        if(cache != null) {
            return cache.getFilePath(str);
        }
        return "";
    }

    public final String getItemKey(String str) {
        if(cache != null) {
            return cache.getItemKey(str);
        }
        return "";
    }

    final void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FILENAME", str);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev378700.app440170.extra.FILENAME", str);
        localBroadcastManager.sendBroadcast(intent);
    }

    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                if(stringExtra != null && stringExtra.length() > 0) {
                    if(intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.MERGE_AND_DELETE", false)) {
                        // Only a successful merge marks the map as changed, which makes the
                        // absorbed items reach the next save, and only then is LOADED announced.
                        if(mergeAndDelete(stringExtra)) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(stringExtra);
                        }
                    } else if(stringExtra.equals(currentFileName)) {
                        // Merge is on so that items set while the load ran are kept in the loaded
                        // map.
                        switchToFile(stringExtra, true);
                        if(stringExtra.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Marked as changed so that the next saveIfChanged writes the combined map
                        // back to disk.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(stringExtra);
                        loadingFileName = "";
                    }
                }
            } else if("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                // Only a cancellation of the load in flight is reported.
                if(stringExtra != null && stringExtra.equals(loadingFileName)) {
                    broadcastCancelled(stringExtra);
                    loadingFileName = "";
                }
            } else {
                if("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                    // A missing merge source is flagged so that loadAndMergeFile does not ask for
                    // it again; a missing plain load is reported as a generic error.
                    if(intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, stringExtra);
                    } else if(stringExtra != null && stringExtra.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                } else if("com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                    // Merge errors are dropped without setting the flag, so a later
                    // loadAndMergeFile may try that file again.
                    if(intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.MERGE_AND_DELETE", false)) {
                        return;
                    }
                    if(stringExtra != null && stringExtra.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies from AudioCacheUpdater, where KEY is the source URI and PATH is the
         * downloaded file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            String stringExtra2;
            PendingIntent pendingIntent;
            if("com.mivorio.dev378700.app440170.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.KEY");
                if(stringExtra != null && stringExtra.length() > 0) {
                    stringExtra2 = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.PATH");
                    // Autoplay is fired here for downloads finished under another cache file; a
                    // cancelled PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", false)) {
                        pendingIntent = intent.getParcelableExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key that is still pending lowers the counter. If
                    // FileDownloaderReceiver already finished it, the key is no longer pending and
                    // only DOWNLOADED is broadcast.
                    if(isPending(stringExtra)) {
                        removePendingDownload(stringExtra);
                        broadcastDownloaded(stringExtra, stringExtra2);
                        finishDownload();
                        return;
                    }
                    broadcastDownloaded(stringExtra, stringExtra2);
                }
                return;
            }
            if("com.mivorio.dev378700.app440170.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.KEY");
                // Cancellation or error in the updater only releases a pending download, and it
                // does so only for a key that is still pending.
                if(stringExtra != null && stringExtra.length() > 0 && isPending(stringExtra)) {
                    removePendingDownload(stringExtra);
                    finishDownload();
                }
            } else if("com.mivorio.dev378700.app440170.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.KEY");
                if(stringExtra != null && stringExtra.length() > 0 && isPending(stringExtra)) {
                    removePendingDownload(stringExtra);
                    finishDownload();
                }
            }
        }
    }

    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.AUDIO_CACHE_FILENAME");
            boolean filenameMatchesCurrent = false;
            if(filename != null) {
                filenameMatchesCurrent = filename.equals(currentFileName);
            }
            if("com.mivorio.dev378700.app440170.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI");
                // The URI is re-added to the pending set so that later replies for it release the
                // counter. This branch does not return, and the checks below do not match its
                // action.
                if(fromUri != null && fromUri.length() > 0 && (filenameMatchesCurrent || cache.contains(fromUri))) {
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.TO_PATH");
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.mivorio.dev378700.app440170.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.mivorio.dev378700.app440170.extra.TO_PATH", stringExtra2);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            String extra2;
            if("com.mivorio.dev378700.app440170.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                extra2 = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI");
                if(extra2 != null && extra2.length() > 0) {
                    // Marks the file as present, then fires autoplay if it was asked for.
                    if(filenameMatchesCurrent || cache.contains(extra2)) {
                        String path = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.TO_PATH");
                        cache.setDownloaded(extra2, true);
                        cache.setStatus(extra2, Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev378700.app440170.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Captured before removePendingDownload clears the key. For example, a
                        // reply tagged with the current file lowers the counter even when the key
                        // was never pending, while a reply for another file lowers it only if the
                        // key was pending.
                        boolean finishDownload = filenameMatchesCurrent || isPending(extra2);
                        removePendingDownload(extra2);
                        broadcastDownloaded(extra2, path);
                        if(finishDownload) {
                            finishDownload();
                        }
                    }
                    // A reply tagged with another cache file also has that file's record updated
                    // through the updater; startDownloadedUpdate skips it when that name is null
                    // or empty.
                    if(! filenameMatchesCurrent) {
                        String path = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.TO_PATH");
                        startDownloadedUpdate(filename, extra2, path, intent);
                        return;
                    }
                    return;
                }
                return;
            }
            if("com.mivorio.dev378700.app440170.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI");
                if(key != null && key.length() > 0 && (filenameMatchesCurrent || cache.contains(key))) {
                    // Missing extras read as 0. Example: TO_PATH ".../audio_cache/x.mp3" with 300
                    // of 1000 bytes shows "x.mp3" and a determinate bar at 300 out of 1000.
                    long progress = intent.getLongExtra("com.mivorio.dev378700.app440170.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev378700.app440170.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.TO_PATH");
                    if(fileName != null) {
                        fileName = getFileName(fileName);
                    } else {
                        fileName = "";
                    }
                    Notification build = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, build);
                    return;
                }
                return;
            }
            if("com.mivorio.dev378700.app440170.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI");
                if(key != null && key.length() > 0 && (filenameMatchesCurrent || cache.contains(key))) {
                    // Status is updated for every matching reply, but the counter is lowered only
                    // for current-file replies or pending keys.
                    cache.setStatus(key, Status.CANCELLED);
                    if(filenameMatchesCurrent || isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
                return;
            }
            if("com.mivorio.dev378700.app440170.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(filenameMatchesCurrent || cache.contains(key)) {
                        cache.setStatus(key, Status.ERROR);
                        extra2 = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE");
                        // Relays the downloader's message when there is one, and otherwise sends
                        // the generic error.
                        if(extra2 != null && extra2.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev378700.app440170.extra.ERROR_MESSAGE", extra2);
                            intent2.putExtra("com.mivorio.dev378700.app440170.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if(filenameMatchesCurrent || AudioCacheService.this.isPending(key)) {
                            AudioCacheService.this.removePendingDownload(key);
                            AudioCacheService.this.finishDownload();
                            return;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if("com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                if(stringExtra != null && stringExtra.equals(savingFileName)) {
                    // Example: an item changes at 1000, a save starts at 1500, another change
                    // comes at 1700 and SAVED arrives at 2000. lastSavedTime becomes 1500, which
                    // is still below 1700, so hasChangedSinceSave stays true.
                    lastSavedTime = savingStartedTime;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev378700.app440170.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.mivorio.dev378700.app440170.extra.FILENAME", stringExtra);
                    localBroadcastManager.sendBroadcast(intent2);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                if(stringExtra != null && stringExtra.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(stringExtra);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.mivorio.dev378700.app440170.extra.FILENAME");
                if(stringExtra != null && stringExtra.equals(savingFileName)) {
                    // A failed save also leaves lastSavedTime as it was, and only the generic
                    // error is broadcast.
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
