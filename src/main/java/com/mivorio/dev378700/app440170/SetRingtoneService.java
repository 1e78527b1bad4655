package com.mivorio.dev378700.app440170;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset in the
 * playlist's folder, or a web file by its URL) is copied into the shared folder for its type, added
 * to MediaStore marked as that type and made the default for it. The result goes out as a local
 * broadcast: RINGTONE_SET, or ERROR when the track cannot be read, copied or added.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev378700.app440170.SetRingtoneService.";

    // Intent extras.
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    // Broadcast actions.
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            if (item != null && setSound(item, folder, type)) {
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            // The track could not be read or copied: ERROR below.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the shared folder for the type, adds it to MediaStore and makes it the
     * default for the type. False when MediaStore does not take it.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.url);
        }
        String directory = getDirectory(type);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);
        String path = file.getAbsolutePath();
        InputStream in;
        if (item.isAsset()) {
            // The playlist folder is prefixed when set, as the screens do for playing.
            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url;
            in = getAssets().open(assetPath);
        } else {
            in = new URL(item.url).openStream();
        }
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        try {
            // A track set before has its row already, and MediaStore holds one row per file: the
            // old row goes first.
            Cursor cursor = resolver.query(contentUri, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                // Since Android 10 the shared folders belong to MediaStore: the row comes first
                // and the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    return false;
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The shared folder for a RingtoneManager type. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
