package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55738 where it differs from the reference screen: its info helper (TrackInfoListener) fills
 * the dialog with the track's description, and an asset that cannot be opened is named in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55738Test {
    private static final String MANAGER = "com.mivorio.dev378700.app440170.Audio55738.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statsAsked = new AtomicInteger();
    private HttpServer server;
    private String host;
    private ActivityController<Audio55738> controller;
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The host's part: the services the screen binds.
        Intent audio = new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, app, AudioService.class);
        bind(audio, Robolectric.buildService(AudioService.class));
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio55738.class).setup();
    }

    private void bind(Intent intent, ServiceController<?> service) {
        services.add(service.create());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
    }

    @After
    public void stop() {
        // The LocalBroadcastManager and the cache registry outlive the test: the screen's receivers
        // and this cache go with it.
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        AudioCacheService.putCache("audio_cache.dat", null);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        statsAsked.incrementAndGet();
        byte[] body = "gone".getBytes("UTF-8");
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** As its manager does: hands the screen a loaded list of a live stream, a file and an asset. */
    private Audio55738 load() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio55738.class.getName(),
                "Audio55738/playlist_3");
        Audio55738_PlaylistManager.setCurrentPlaylist(expander.expand(
                new String[] {host + "/stream", host + "/song.mp3", host + "/song.mp3?broken", "missing.wav"},
                new String[] {"Radio", "Song", "Broken", "Missing"},
                new String[] {"Live tones", "A file", "Unreadable", "No such asset"},
                new String[] {"live", "file", "file", "asset"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        return controller.get();
    }

    /**
     * Picks "Track info" of a row's context menu and waits until the lookup has removed the progress
     * dialog 3; returns dialog 2 when it was shown last, else null.
     */
    private Dialog info(Audio55738 activity, int row) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        MainLooper.waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        if (shadowOf(activity).getLastShownDialogId() != 2) {
            return null;
        }
        // Android prepares a managed dialog each time it is shown, Robolectric only when it builds it.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        activity.onPrepareDialog(2, dialog);
        return dialog;
    }

    /** The dialog's visible sections: the title, then each shown section's text. */
    private static List<String> shown(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        texts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            View view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theInfoDialogShowsTheTagsOfAFileAndAMissingAssetIsNamedInAToast()
            throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        DataSource song = DataSource.toDataSource(host + "/song.mp3", headers);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host + "/song.mp3?broken", headers),
                new IllegalArgumentException("unreadable"));
        Audio55738 activity = load();

        assertEquals(Arrays.asList("Song", "Artist", "Album", "1999", "A file"), shown(info(activity, 1)));
        // A file whose tags cannot be read still shows its title and description.
        assertEquals(Arrays.asList("Broken", "Unreadable"), shown(info(activity, 2)));
        assertEquals(0, statsAsked.get());

        assertNull(info(activity, 3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
