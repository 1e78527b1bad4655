package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55739, the reference screen, with the host's part done here: the services it binds are
 * bound, the services it starts are run, and every media source lasts three seconds. Its playlist
 * entry (stubs/www/tones.m3u) is served by the test's own server in place of localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55739Test {
    private static final String[] TITLES = {"E4 tone", "G4 tone", "B4 tone", "Tone radio"};

    /** The playlist manager, reading the screen's arrays with the test's server in them. */
    public static class Served extends Audio55739_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.served(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private TrackServer server;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio55739> controller;
    private Audio55739 activity;
    private String base;

    @Before
    public void host() throws Exception {
        host = new ScreenHost(Served.class);
        server = ScreenHost.server;
        base = server.url("");
        audioService = host.audioService;
        cacheService = host.cacheService;
    }

    /** The app's statics and the LocalBroadcastManager outlive the test: what it left there goes. */
    @After
    public void stop() {
        if (controller != null && ! activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.stop();
        Audio55739_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio55739.class).setup();
        activity = controller.get();
        run();
    }

    /**
     * Recreates the screen, and shows the track info dialog or the progress dialog again where one
     * was showing, as Android does with a managed dialog (Robolectric does not).
     */
    private void recreate() {
        boolean showing = activity.showingTrackInfo;
        boolean getting = activity.trackInfoItem != null;
        controller.recreate();
        activity = controller.get();
        if (showing || getting) {
            activity.showDialog(showing ? 2 : 3);
        }
        run();
    }

    private void run() {
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        return ScreenHost.row(activity, position);
    }

    /** Opens a row's context menu and picks the item with the given title. */
    private void contextMenu(int position, int titleId) {
        ScreenHost.contextMenu(activity, position, titleId);
        run();
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the running track-info lookup, then lets it show its result. */
    private void finishLookup() throws Exception {
        if (activity.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) activity.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        run();
    }

    /** The track info dialog's title and its visible sections, as the user sees them. */
    private String infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || ! dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        StringBuilder seen = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView section = dialog.findViewById(id);
            if (section.getVisibility() == View.VISIBLE) {
                seen.append(" | ").append(section.getText());
            }
        }
        return seen.toString();
    }

    /**
     * Closes the track info dialog with its button. Robolectric prepares a managed dialog only when
     * it creates it (Android prepares it on every showDialog), so the closed dialog is dropped here.
     */
    private void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        assertFalse(activity.showingTrackInfo);
        activity.removeDialog(2);
    }

    /** Gives the screen a list of its own through its playlist manager's LOAD, as a saved list is. */
    private void loadPlaylist(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist(Audio55739.class.getName(), "Audio55739/playlist_4", Arrays.asList(items));
        new Playlist.PlaylistLoader(playlist).save(app, "Audio55739_playlist.json");
        Robolectric.buildIntentService(Audio55739_PlaylistManager.class).create().get()
                .onHandleIntent(Audio55739_PlaylistManager.createLoadIntent(app, "Audio55739_playlist.json"));
        run();
    }

    @Test
    public void opensListsItsTracksAndPlaysTheFirst() {
        open();

        assertEquals("Tone Radio", activity.getTitle().toString());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(row(0).isActivated());
        assertTrue(audioService.isPlaying());
        assertEquals("E4 tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && ! shown(R.id.play));
    }

    @Test
    public void theControlsPausePlaySkipSeekAndStop() {
        open();

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertTrue(shown(R.id.play) && ! shown(R.id.pause));
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        assertEquals("G4 tone", text(R.id.track_title));
        assertTrue(row(1).isActivated() && ! row(0).isActivated());
        click(R.id.prev);
        assertEquals("E4 tone", audioService.getTrackTitle());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2100, audioService.getPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audioService.getState());
        assertTrue(shown(R.id.play) && ! shown(R.id.pause));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));

        // Not playing this list any more: next and previous only move the selection.
        audioService.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertEquals(AudioService.PlayerState.Stopped, audioService.getState());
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
        assertFalse(new File(cacheService.getFilePath(base + "/tone_b4.wav")).exists());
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
        MainLooper.waitFor(() -> ! cacheService.isDownloaded(gone));
        assertTrue(cacheService.isDownloaded(remote));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getCacheItem(remote).status);

        // Both services are unbound on stop.
        controller.pause().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void goToCurrentTrackScrollsTheListToIt() throws Exception {
        open();
        AudioItem[] tones = new AudioItem[100];
        for (int i = 0; i < tones.length; i++) {
            tones[i] = new AudioItem("Tone " + i, "", "tone_e4.wav", AudioItem.StreamType.ASSET);
        }
        loadPlaylist(tones);
        activity.onItemClick(90);
        run();
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(0);
        assertNull(row(90));
        menu(R.id.goto_current_track);
        assertNotNull(row(90));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndTheModeIsKept() {
        open();
        Playlist playlist = audioService.getPlaylist();

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        menu(R.id.shuffle_mode_on);

        // Another start of the screen takes the modes from the preferences.
        controller.pause().stop().destroy();
        audioService.setPlaylist(null);
        open();
        playlist = audioService.getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    private int repeatIcon() {
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void shareTellsWhatIsPlayingAndTheContextMenuSharesATrack() {
        open();
        menu(R.id.share);
        assertEquals("Listening to E4 tone", sharedText());

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to B4 tone " + base + "/tone_b4.wav", sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsThePlayingTrack() {
        open();
        click(R.id.next);
        Playlist before = audioService.getPlaylist();
        server.moreTracks = "#EXTINF:-1,Second radio\n/stream2\n";

        Menu options = shadowOf(activity).getOptionsMenu();
        assertTrue(options.performIdentifierAction(R.id.refresh, 0));
        assertTrue(options.findItem(R.id.refresh).isActionViewExpanded());
        run();

        Playlist after = audioService.getPlaylist();
        assertNotSame(before, after);
        assertTrue(after.isSameAs(before));
        assertEquals(1, after.currentIndex());
        assertTrue(audioService.isPlaying());
        assertEquals(LoadStatus.SAVED, Audio55739_PlaylistManager.getStatus(app));
        assertEquals("Second radio", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void theContextMenuSetsATrackAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();

        contextMenu(1, R.string.audio_context_menu_ringtone);

        assertNotNull(host.ringtoneIntent);
        AudioItem item = host.ringtoneIntent.getParcelableExtra("com.mivorio.dev378700.app440170.SetRingtoneService.AUDIO_ITEM");
        assertEquals("G4 tone", item.title);
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(host.ringtoneIntent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A live stream is never set.
        host.ringtoneIntent = null;
        contextMenu(3, R.string.audio_context_menu_ringtone);
        assertNull(host.ringtoneIntent);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTrackInfoDialogShowsWhatItsHelpersSetAndSurvivesRecreation() throws Exception {
        server.statsStatus = 200;
        server.statsPage = "<html><body>5,1,9,32,4,64,Song of the hour</body></html>";
        String file = base + "/tone.mp3";
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        loadPlaylist(new AudioItem("Radio", "Live tones", base + "/stream", AudioItem.StreamType.LIVE),
                new AudioItem("Tone", "A file", file, AudioItem.StreamType.FILE));

        // A lookup still running when the screen is recreated is made again by the new screen.
        server.answer = new CountDownLatch(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        recreate();
        server.answer.countDown();
        finishLookup();
        assertEquals(2, server.statsRequests.size());
        String stats = "Radio\n\nSong of the hour | The stream is online\nListeners: 5 (4 unique)\n"
                + "Peak listeners: 9\nMaximum listeners: 32\nBitrate: 64 kbps | Live tones";
        assertEquals(stats, infoDialog());
        recreate();
        assertEquals(stats, infoDialog());
        closeDialog();

        contextMenu(1, R.string.audio_context_menu_track_info);
        finishLookup();
        assertEquals("Tone | Artist | 1999 | A file", infoDialog());
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void aStreamWhoseStatsPageFailsIsNotAskedAgainAlsoAfterRecreation() throws Exception {
        String stream = base + "/stream";
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        open();
        loadPlaylist(new AudioItem("Radio", "Live tones", stream, AudioItem.StreamType.LIVE),
                new AudioItem("Gone", "", "http://127.0.0.1:" + closed.getLocalPort() + "/", AudioItem.StreamType.LIVE));

        // A server that cannot be reached now may be reached later: that URL is not kept.
        contextMenu(1, R.string.audio_context_menu_track_info);
        finishLookup();
        assertEquals("Gone", infoDialog());
        assertNull(activity.lastCheckedUrl);
        closeDialog();

        contextMenu(0, R.string.audio_context_menu_track_info);
        finishLookup();
        assertEquals(Arrays.asList("/7.html"), server.statsRequests);
        assertEquals("Radio | Live tones", infoDialog());
        closeDialog();

        contextMenu(0, R.string.audio_context_menu_track_info);
        finishLookup();
        assertEquals("Radio | Live tones", infoDialog());
        closeDialog();
        recreate();
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishLookup();
        assertEquals("Radio | Live tones", infoDialog());
        assertEquals(1, server.statsRequests.size());
    }

    @Test
    public void aLookupThatFailsSaysSo() throws Exception {
        open();
        loadPlaylist(new AudioItem("Lost", "No such asset", "lost.wav", AudioItem.StreamType.ASSET));

        contextMenu(0, R.string.audio_context_menu_track_info);

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog());
    }
}
