/*
 * Runs SetRingtoneService in-process against a local HTTP server and checks three things: the
 * local broadcasts it sends, the MediaStore audio rows it leaves, and the default tone URIs. Setup
 * registers a receiver that records each broadcast's action without the prefix. It also serves one
 * path that returns the tone whole and one that fails after sending it. The set helper runs one
 * intent and returns only the broadcasts that intent caused. The tests check a successful copy
 * into notifications, and errors that leave no rows and no default set.
 */
package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Used for both the action names and the extra keys, so recorded actions read as
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev378700.app440170.SetRingtoneService.";
    /**
     * The payload's exact bytes are compared after the copy.
     */
    private static final byte[] TONE = "RIFF tone bytes WAVE".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private HttpServer server;
    private String base;

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/beep.wav", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.createContext("/tones/cut.wav", exchange -> {
            // A length of 0 makes the response chunked, so the client has no length to check and
            // receives the bytes before the exchange fails.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(TONE);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("cut off"); // the server drops the connection mid-track
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once after each test.
        server.stop(0);
    }

    /** Starts the service as the screens do and returns the broadcasts it sent. */
    private List<String> set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the work on the test thread, and LocalBroadcastManager delivers
        // through the main looper, so it must be idled before reading the list.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing keeps each call's result to its own broadcasts.
        List<String> sent = new ArrayList<String>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    /** The MediaStore audio rows: relative path, title, ringtone, notification and alarm flags. */
    private List<List<Object>> rows() {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                        MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Indexes follow the projection order above: path, title, then the ringtone,
                // notification and alarm flags.
                rows.add(Arrays.<Object>asList(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4)));
            }
        }
        return rows;
    }

    @Test
    public void webTrackIsCopiedToNotificationsAndMadeTheDefault() throws Exception {
        AudioItem item = new AudioItem("Beep", "A short tone", base + "tones/beep.wav", AudioItem.StreamType.FILE);
        assertEquals(Arrays.asList("RINGTONE_SET"), set(item, "tones", RingtoneManager.TYPE_NOTIFICATION));
        // A single row in the notifications folder, titled Beep, with only the notification flag
        // set.
        assertEquals(Arrays.asList(Arrays.<Object>asList(Environment.DIRECTORY_NOTIFICATIONS, "Beep", 0, 1, 0)), rows());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The buffer is one byte longer than the tone, so a copy with extra bytes reads more
            // than TONE.length and fails the next assert.
            byte[] copied = new byte[TONE.length + 1];
            assertEquals(TONE.length, in.read(copied));
            assertArrayEquals(TONE, Arrays.copyOf(copied, TONE.length));
        }
        // Setting the notification tone leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void trackThatCannotBeReadOrCopiedGivesErrorAndLeavesNothing() {
        AudioItem missingAsset = new AudioItem("Gone", "", "gone.wav", AudioItem.StreamType.ASSET);
        // An ASSET item whose name the service cannot read gives ERROR.
        assertEquals(Arrays.asList("ERROR"), set(missingAsset, "tones", RingtoneManager.TYPE_RINGTONE));
        // The server breaks off after a few bytes: the row added for the copy is taken out again.
        AudioItem cutFile = new AudioItem("Cut", "", base + "tones/cut.wav", AudioItem.StreamType.FILE);
        assertEquals(Arrays.asList("ERROR"), set(cutFile, "tones", RingtoneManager.TYPE_ALARM));
        // The alarm attempt leaves no audio rows at all.
        assertEquals(new ArrayList<List<Object>>(), rows());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
