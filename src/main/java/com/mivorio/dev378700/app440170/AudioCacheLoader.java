/*
 * IntentService that reads one cache file on its worker thread and reports the outcome by local
 * broadcast. onHandleIntent takes the file name and merge flag from the intent, parses the file
 * through read and hands the map to AudioCacheService.putCache. One of LOADED, FILE_NOT_FOUND or
 * ERROR is then sent, with the same file name and flag as extras.
 */
package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files and registers the map under the file's name
 * (AudioCacheService.putCache) before it broadcasts LOADED. MERGE_AND_DELETE is handed back in
 * every broadcast, so AudioCacheService knows to merge the map and delete the file.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev378700.app440170.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev378700.app440170.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev378700.app440170.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Opens the file from the app's private files and parses it. The finally closes the stream
     * whether parsing succeeds or throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        FileInputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // False when the extra is absent.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // ERROR is the default, so any IOException other than FileNotFoundException, including a
        // JSON failure that AudioCacheMap.read wraps, leaves it in place.
        String result = BROADCAST_ERROR;
        try {
            AudioCacheService.putCache(filename, read(this, filename));
            // Set only after putCache returns, so LOADED is not sent for a map that was not
            // stored.
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category of the intent
        // has to be in the filter for a match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
