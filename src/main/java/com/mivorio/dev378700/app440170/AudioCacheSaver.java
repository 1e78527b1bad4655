/*
 * Saves a map that AudioCacheService holds for a file name into a private app file, on the
 * IntentService's worker thread, and reports the outcome by local broadcast. onCreate goes
 * foreground before the first intent is handled; onHandleIntent looks up the map, calls write and
 * broadcasts SAVED or ERROR with the file name. AudioCacheUpdater reuses write and
 * startForegroundNotification.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files.
 * It is started as a foreground service, so it shows the cache notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The file name the starting intent must carry; the result broadcast returns it so a receiver
     * can tell which file it concerns.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev378700.app440170.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev378700.app440170.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On the "audio_cache" channel that AudioCacheService creates before it starts the saver or
     * the updater.
     */
    static void startForegroundNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // The saver and the updater both pass this one id, so they share a single notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces an existing file of this name rather than appending to it.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // Runs even when map.write throws; an IOException from close also reaches the caller.
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or when writing throws.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        // Only a receiver whose filter lists CATEGORY_DEFAULT matches this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
