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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55738 on the shared test host: its list (two asset tones and the stand-in's tones.m3u, served
 * by the test's own server) comes through its playlist manager. Its info helper (TrackInfoListener)
 * fills the dialog with the track's description, an asset that cannot be opened gives a toast, and
 * its context menu reaches the offline cache and the playback of the current row.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55738Test {
    /** The playlist manager, reading the screen's arrays with the test's server in them. */
    public static class Served extends Audio55738_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.served(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private TrackServer server;
    private String base;
    private ActivityController<Audio55738> controller;
    private Audio55738 activity;

    @Before
    public void host() throws Exception {
        host = new ScreenHost(Served.class);
        server = ScreenHost.server;
        base = server.url("");
    }

    /** The app's statics and the LocalBroadcastManager outlive the test: what it left there goes. */
    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
        Audio55738_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio55738.class).setup();
        activity = controller.get();
        host.run();
    }

    /** Gives the screen a list of its own through its playlist manager's LOAD, as a saved list is. */
    private void loadPlaylist(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist(Audio55738.class.getName(), "Audio55738/playlist_3", Arrays.asList(items));
        new Playlist.PlaylistLoader(playlist).save(app, "Audio55738_playlist.json");
        Robolectric.buildIntentService(Audio55738_PlaylistManager.class).create().get()
                .onHandleIntent(Audio55738_PlaylistManager.buildLoadIntent(app, "Audio55738_playlist.json"));
        host.run();
    }

    private void contextMenu(int position, int titleId) {
        ScreenHost.contextMenu(activity, position, titleId);
        host.run();
    }

    /** The cache and playback items of a row's context menu. */
    private List<String> items(int position) {
        return ScreenHost.cacheAndPlaybackItems(activity, position);
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<String>();
        for (int id : ids) {
            titles.add(activity.getString(id));
        }
        return titles;
    }

    /**
     * Picks "Track info" of a row's context menu and waits until the lookup has removed the progress
     * dialog 3; returns dialog 2 when it was shown last, else null.
     */
    private Dialog info(int row) throws InterruptedException {
        ScreenHost.contextMenu(activity, row, R.string.audio_context_menu_track_info);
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
    public void theInfoDialogShowsTheTagsOfAFileAndAMissingAssetGivesAToast() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        DataSource song = DataSource.toDataSource(base + "/song.mp3", headers);
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/song.mp3?broken", headers),
                new IllegalArgumentException("unreadable"));
        open();
        loadPlaylist(new AudioItem("Radio", "Live tones", base + "/stream", AudioItem.StreamType.LIVE),
                new AudioItem("Song", "A file", base + "/song.mp3", AudioItem.StreamType.FILE),
                new AudioItem("Broken", "Unreadable", base + "/song.mp3?broken", AudioItem.StreamType.FILE),
                new AudioItem("Missing", "No such asset", "missing.wav", AudioItem.StreamType.ASSET));

        assertEquals(Arrays.asList("Song", "Artist", "Album", "1999", "A file"), shown(info(1)));
        // A file whose tags cannot be read still shows its title and description.
        assertEquals(Arrays.asList("Broken", "Unreadable"), shown(info(2)));
        assertTrue(server.statsRequests.isEmpty());

        assertNull(info(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuDownloadsAWebTrackIntoTheCacheAndDeletesIt() throws Exception {
        open();
        assertEquals(titles(R.string.audio_context_menu_play), items(3));
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_play), items(2));

        contextMenu(2, R.string.audio_context_menu_download);
        File file = new File(host.cacheService.getFilePath(base + "/tone_b4.wav"));
        assertArrayEquals(TrackServer.bytes(TrackServer.SMALL), Files.readAllBytes(file.toPath()));
        assertEquals(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), items(2));

        contextMenu(2, R.string.audio_context_menu_delete);
        MainLooper.waitFor(() -> ! file.exists());
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_play), items(2));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndThePlaybackItemsActOnTheCurrentRowOnly() {
        AudioService audioService = host.audioService;
        open();
        assertEquals(titles(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_restart), items(0));

        contextMenu(2, R.string.audio_context_menu_download_and_play);
        String path = host.cacheService.getFilePath(base + "/tone_b4.wav");
        assertTrue(new File(path).exists());
        assertEquals("B4 tone", audioService.getTrackTitle());
        assertEquals(DataSource.toDataSource(path), host.dataSources.get(host.dataSources.size() - 1));
        assertFalse(audioService.isStreaming());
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
        server.slowPath = "/tone_b4.wav";
        open();
        ScreenHost.contextMenu(activity, 2, R.string.audio_context_menu_download);
        host.startSlowDownload();
        assertEquals(titles(R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play), items(2));

        ScreenHost.contextMenu(activity, 2, R.string.audio_context_menu_cancel_download);
        host.cancelSlowDownload();
        assertFalse(new File(host.cacheService.getFilePath(base + "/tone_b4.wav")).exists());
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_play), items(2));
    }

    @Test
    public void aColdStartOnMobileDataSyncsTheLoadedCacheAndKeepsADownloadedTrack() throws Exception {
        String remote = base + "/tone_b4.wav";
        String gone = base + "/gone.wav";
        server.moreTracks = "#EXTINF:3,Gone tone\ngone.wav\n";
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
        MainLooper.waitFor(() -> ! host.cacheService.isDownloaded(gone));
        assertTrue(host.cacheService.isDownloaded(remote));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cacheService.getCacheItem(remote).status);
    }

    @Test
    public void goToCurrentTrackScrollsTheListToIt() throws Exception {
        open();
        AudioItem[] tones = new AudioItem[100];
        for (int i = 0; i < tones.length; i++) {
            tones[i] = new AudioItem("Tone " + i, "", "tone_d4.wav", AudioItem.StreamType.ASSET);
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
