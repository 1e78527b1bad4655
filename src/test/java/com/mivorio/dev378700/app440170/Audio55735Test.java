package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55735 on the test host: its playlist entry (stubs/www/tones.m3u) is served by the test's own
 * server, so the list is A4 tone, C5 tone, B4 tone (a web file) and Tone radio (live). Its info
 * helper (Audio55735$17) fills the dialog with the track's description, and an asset that cannot
 * be opened still shows the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55735Test {
    /** The playlist manager, reading the screen's arrays with the test's server in them. */
    public static class Served extends Audio55735_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.served(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio55735> controller;
    private Audio55735 activity;
    private String base;

    @Before
    public void host() throws Exception {
        host = new ScreenHost(Served.class);
        base = ScreenHost.server.url("");
        audioService = host.audioService;
        cacheService = host.cacheService;
    }

    @After
    public void stop() {
        if (controller != null && ! activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.stop();
        Audio55735_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Opens the screen and runs what it starts: its manager loads, expands and saves its list. */
    private void open() {
        controller = Robolectric.buildActivity(Audio55735.class).setup();
        activity = controller.get();
        host.run();
    }

    /** Gives the screen a list of its own through its playlist manager's LOAD, as a saved list is. */
    private void loadPlaylist(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist(Audio55735.class.getName(), "Audio55735/playlist_1", Arrays.asList(items));
        new Playlist.PlaylistLoader(playlist).save(app, "Audio55735_playlist.json");
        Robolectric.buildIntentService(Audio55735_PlaylistManager.class).create().get()
                .onHandleIntent(Audio55735_PlaylistManager.createLoadIntent(app, "Audio55735_playlist.json"));
        host.run();
    }

    private void contextMenu(int position, int titleId) {
        ScreenHost.contextMenu(activity, position, titleId);
        host.run();
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<String>();
        for (int id : ids) {
            titles.add(activity.getString(id));
        }
        return titles;
    }

    /** The cache and playback items of a row's context menu. */
    private List<String> items(int position) {
        return ScreenHost.cacheAndPlaybackItems(activity, position);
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
        String file = base + "/b4.wav";
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        loadPlaylist(new AudioItem("A4 tone", "A4 description", "tone_a4.wav", AudioItem.StreamType.ASSET),
                new AudioItem("B4 tone", "B4 description", file, AudioItem.StreamType.FILE),
                new AudioItem("Tone radio", "Radio description", base + "/stream", AudioItem.StreamType.LIVE),
                new AudioItem("Lost tone", "Lost description", "lost.wav", AudioItem.StreamType.ASSET));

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
    }

    @Test
    public void theContextMenuDownloadsAWebTrackIntoTheCacheAndDeletesIt() throws Exception {
        open();
        assertEquals(titles(R.string.audio_context_menu_play), items(3));
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_play), items(2));

        contextMenu(2, R.string.audio_context_menu_download);
        File file = new File(cacheService.getFilePath(base + "/tone_b4.wav"));
        assertArrayEquals(TrackServer.bytes(TrackServer.SMALL), Files.readAllBytes(file.toPath()));
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), items(2));

        contextMenu(2, R.string.audio_context_menu_delete);
        MainLooper.waitFor(() -> ! file.exists());
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_play), items(2));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndThePlaybackItemsActOnTheCurrentRowOnly() {
        open();
        assertEquals(titles(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_restart), items(0));

        contextMenu(2, R.string.audio_context_menu_download_and_play);
        String path = cacheService.getFilePath(base + "/tone_b4.wav");
        assertEquals("B4 tone", audioService.getTrackTitle());
        assertEquals(DataSource.toDataSource(path), host.dataSources.get(host.dataSources.size() - 1));
        assertEquals(titles(R.string.audio_context_menu_play), items(0));
        assertEquals(titles(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_restart, R.string.audio_context_menu_delete), items(2));

        contextMenu(2, R.string.audio_context_menu_pause);
        assertTrue(audioService.isPaused() && audioService.getPosition() > 0);
        contextMenu(2, R.string.audio_context_menu_restart);
        assertEquals(0, audioService.getPosition());
        contextMenu(2, R.string.audio_context_menu_resume);
        assertTrue(audioService.isPlaying());
        contextMenu(2, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlayerState.Stopped, audioService.getState());
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), items(2));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        ScreenHost.server.slowPath = "/tone_b4.wav";
        open();
        ScreenHost.contextMenu(activity, 2, R.string.audio_context_menu_download);
        host.startSlowDownload();
        assertEquals(titles(R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play), items(2));

        ScreenHost.contextMenu(activity, 2, R.string.audio_context_menu_cancel_download);
        host.cancelSlowDownload();
        assertFalse(new File(cacheService.getFilePath(base + "/tone_b4.wav")).exists());
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_play), items(2));
    }

    @Test
    public void aColdStartOnMobileDataSyncsTheLoadedCacheAndKeepsADownloadedTrack() throws Exception {
        String remote = base + "/tone_b4.wav";
        String gone = base + "/gone.wav";
        ScreenHost.server.moreTracks = "#EXTINF:3,Gone tone\ngone.wav\n";
        AudioCacheMap saved = new AudioCacheMap(16, null);
        for (String url : new String[] {remote, gone}) {
            saved.setFileName(url, url.substring(url.lastIndexOf('/') + 1));
            saved.setDownloaded(url, true);
            saved.setStatus(url, CacheItem.Status.DOWNLOADED);
        }
        AudioCacheSaver.write(app, "audio_cache.dat", saved);
        File dir = new File(app.getFilesDir(), "audio_cache");
        dir.mkdirs();
        Files.write(new File(dir, "tone_b4.wav").toPath(), new byte[] {1});
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        open();
        MainLooper.waitFor(() -> ! cacheService.isDownloaded(gone));
        assertTrue(cacheService.isDownloaded(remote));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getCacheItem(remote).status);
    }

    @Test
    public void goToCurrentTrackScrollsTheListToIt() throws Exception {
        open();
        AudioItem[] tones = new AudioItem[100];
        for (int i = 0; i < tones.length; i++) {
            tones[i] = new AudioItem("Tone " + i, "", "tone_a4.wav", AudioItem.StreamType.ASSET);
        }
        loadPlaylist(tones);
        activity.onItemClick(90);
        host.run();
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(0);
        assertNull(ScreenHost.row(activity, 90));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertNotNull(ScreenHost.row(activity, 90));
    }
}
