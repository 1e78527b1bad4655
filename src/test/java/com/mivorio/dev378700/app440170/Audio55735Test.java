package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55735 where it differs from the reference screen: its info helper (Audio55735$17) fills the
 * dialog with the track's description, and an asset that cannot be opened still shows the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55735Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio55735> controller;
    private HttpServer server;

    @Before
    public void hostServices() {
        // The host's part: a duration for every data source, and the binders the screen binds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent start = new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheIntent));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen as from its notification, so it shows the list the service holds. */
    private Audio55735 open() {
        Intent intent = new Intent(app, Audio55735.class).putExtra("fromNotification", true);
        controller = Robolectric.buildActivity(Audio55735.class, intent).setup();
        idle();
        return controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server on 127.0.0.1 for the tracks' urls; the lookups tested here do not ask it. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The service holds this screen's list with the given live and file urls, as after playing it. */
    private void serviceHolds(String liveUrl, String fileUrl) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(new AudioItem("A4 tone", "A4 description", "tone_a4.wav", AudioItem.StreamType.ASSET));
        items.add(new AudioItem("B4 tone", "B4 description", fileUrl, AudioItem.StreamType.FILE));
        items.add(new AudioItem("Tone radio", "Radio description", liveUrl, AudioItem.StreamType.LIVE));
        items.add(new AudioItem("Lost tone", "Lost description", "lost.wav", AudioItem.StreamType.ASSET));
        audio.get().setPlaylist(new Playlist(Audio55735.class.getName(), "Audio55735/playlist_1", items));
    }

    /** Long-press menu of a row, then its "track info" item; returns the track info dialog. */
    private Dialog trackInfo(Audio55735 activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        activity.onContextItemSelected(info);
        MainLooper.waitFor(() -> activity.pendingTrack == null && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android at every show.
        activity.removeDialog(2);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void fileTagsAnAssetWithoutTagsAndAMissingAssetFillTheDialog() throws Exception {
        String file = serve() + "/b4.wav";
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        serviceHolds(file.replace("b4.wav", "stream"), file);
        Audio55735 activity = open();

        Dialog dialog = trackInfo(activity, 1);
        assertEquals(Arrays.asList("B4 tone", "Tone artist", null, "2024", null, "B4 description"),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text),
                        text(dialog, R.id.album_text), text(dialog, R.id.year_text),
                        text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));

        dialog = trackInfo(activity, 0);
        assertEquals(Arrays.asList("A4 tone", null, "A4 description"), Arrays.asList(text(dialog, R.id.title_text),
                text(dialog, R.id.artist_text), text(dialog, R.id.description_text)));
        // An asset that cannot be opened still shows the track's own title and description.
        dialog = trackInfo(activity, 3);
        assertEquals(Arrays.asList("Lost tone", null, "Lost description"), Arrays.asList(text(dialog, R.id.title_text),
                text(dialog, R.id.artist_text), text(dialog, R.id.description_text)));
        assertEquals(null, activity.pendingTrack);
    }
}
