package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URL = "http://127.0.0.1:9/";
    private static final String EXTRA = "com.mivorio.dev378700.app440170.extra.";
    private static final int LENGTH = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3", "live", "other.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 10));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev378700.app440170.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                String detail = "";
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        detail = " " + intent.getStringExtra(EXTRA + extra);
                    }
                }
                if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    detail = " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                }
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + detail);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // As the screens do: bind with the START intent and take the service from the binder.
        Intent start = new Intent("com.mivorio.dev378700.app440170.audio.action.START", null, context,
                AudioService.class);
        service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceReference.get();
        // Its own bind of the cache service is listed among the started services.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void destroy() {
        controller.destroy();
        Audio55739_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist playlist(String id, String... names) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String name : names) {
            boolean live = name.equals("live");
            boolean asset = ! name.contains(".") && ! live;
            items.add(new AudioItem(name.toUpperCase(), "", asset ? name : URL + name,
                    asset ? AudioItem.StreamType.ASSET : live ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE));
        }
        return new Playlist(id, id + "/playlist_1", items);
    }

    private void start(String action, Integer index) {
        Intent intent = new Intent("com.mivorio.dev378700.app440170.audio.action." + action);
        if (index != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** The broadcasts so far, once the main looper has run for this many milliseconds. */
    private List<String> received(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> names = new ArrayList<String>(broadcasts);
        broadcasts.clear();
        return names;
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    @Test
    public void aPauseWhileTheTrackIsPreparingHoldsOnceItIsPrepared() {
        service.setPlaylist(playlist("Audio55739", "a.mp3"));
        start("PLAY", 0);
        start("PAUSE", null);
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED A.MP3", "STATE_CHANGED Preparing",
                "STATE_CHANGED Paused"), received(100));
        assertEquals(0, service.getPosition());
        start("PLAY", 0);
        assertEquals(list("STATE_CHANGED Playing"), received(100));
    }

    /** Plays the last of three tracks to its end under the repeat mode, and says what follows. */
    private String afterLastTrack(Playlist.RepeatMode repeatMode) {
        start("STOP", null);
        Playlist playlist = playlist("Audio55739", "a.mp3", "b.mp3", "c.mp3");
        service.setPlaylist(playlist);
        service.setRepeatMode(repeatMode);
        start("PLAY", 2);
        received(LENGTH + 50);
        return service.getState() + " " + playlist.currentIndex() + " " + service.getTrackTitle();
    }

    @Test
    public void aTrackThatEndsIsFollowedByWhatTheRepeatModeSays() {
        Playlist playlist = playlist("Audio55739", "a.mp3", "b.mp3");
        service.setPlaylist(playlist);
        start("PLAY", 0);
        received(LENGTH + 50);
        assertSame(playlist.itemAt(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        assertEquals("Stopped 2 ", afterLastTrack(Playlist.RepeatMode.OFF));
        assertEquals("Playing 2 C.MP3", afterLastTrack(Playlist.RepeatMode.ONE_TRACK));
        assertEquals("Playing 0 A.MP3", afterLastTrack(Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void aSourceThatCannotBePlayedIsReportedAsAnError() {
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        breaking.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "breaks.mp3"), breaking);
        service.setPlaylist(playlist("Audio55739", "breaks.mp3", "missing"));

        for (int index = 0; index < 2; index++) {
            start("PLAY", index);
            List<String> seen = received(300);
            String title = service.getPlaylist().itemAt(index).title;
            assertEquals(list("STATE_CHANGED Stopped", "ERROR Unable to play " + title),
                    seen.subList(seen.size() - 2, seen.size()));
            assertFalse(service.hasTrack());
        }
    }

    /** The PLAY intent a finished download sends while the service holds another screen's list. */
    private Intent downloadedPlayIntent(int index) {
        Intent load = Audio55739_PlaylistManager.createLoadIntent(context, "Audio55739_playlist.json");
        return new Intent("com.mivorio.dev378700.app440170.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio55739")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio55739_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "TITLE", "B.MP3")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
    }

    /** Runs the playlist manager on the intent the service started, as Android would. */
    private void runManager() {
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Audio55739_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildIntentService(Audio55739_PlaylistManager.class).create().get().onHandleIntent(load);
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItThroughItsManagerAndThenPlays() throws IOException {
        service.setPlaylist(playlist("Audio55735", "other.mp3"));
        service.onStartCommand(downloadedPlayIntent(1), 0, 1);
        assertEquals("B.MP3", service.getTrackTitle());
        runManager();
        assertEquals(list("ERROR Unable to play B.MP3"), received(0));
        assertEquals("Audio55735", service.getPlaylist().id);

        new Playlist.PlaylistLoader(playlist("Audio55739", "a.mp3", "b.mp3")).save(context, "Audio55739_playlist.json");
        service.onStartCommand(downloadedPlayIntent(1), 0, 2);
        runManager();
        received(100);
        assertEquals("Audio55739", service.getPlaylist().id);
        assertEquals(URL + "b.mp3", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // A screen that hands over its own list cancels the queued track.
        service.setPlaylist(playlist("Audio55735", "other.mp3"));
        service.onStartCommand(downloadedPlayIntent(0), 0, 3);
        service.queueIndex = 0;
        service.setAutoplay(false);
        runManager();
        assertEquals(list(), received(100));
        assertEquals("Audio55735", service.getPlaylist().id);
        assertEquals(URL + "b.mp3", service.getCurrentItem().url);
    }
}
