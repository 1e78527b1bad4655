/*
 * Tests the Audio55739 screen under Robolectric, using the base class's open, loadPlaylist, row
 * and contextMenu helpers, its playlist server and its audio service. The private helpers act as
 * the user would: they click a view, pick a menu item or open a context menu, then call run() so
 * that posted work settles before anything is asserted. The tests cover the playback controls,
 * shuffle and repeat modes kept in preferences, sharing, refresh, ringtones and the track info
 * dialog. recreate() and closeDialog() supply the managed-dialog behaviour that Robolectric lacks,
 * so the dialog tests can follow it across recreation.
 */
package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55739, the reference screen, on the test host (see AudioScreenTestBase for the tests every
 * screen takes).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55739Test extends AudioScreenTestBase<Audio55739> {
    /**
     * Row titles in list order; opensListsItsTracksAndPlaysTheFirst checks row i against entry i,
     * and row 3 is the live stream that the ringtone test refuses.
     */
    private static final String[] TITLES = {"E4 tone", "G4 tone", "B4 tone", "Tone radio"};

    /** The playlist manager, reading the screen's arrays with the test's server in them. */
    public static class Served extends Audio55739_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.served(super.getResources());
        }
    }

    public Audio55739Test() {
        super(Audio55739.class, Served.class, "Audio55739/playlist_4");
    }

    @Override
    protected Intent loadIntent(String filename) {
        return Audio55739_PlaylistManager.createLoadIntent(app, filename);
    }

    @Override
    protected void forgetPlaylist() {
        // The manager's current playlist is set through a static call, so it is cleared here
        // rather than with the screen.
        Audio55739_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Recreates the screen, and shows the track info dialog or the progress dialog again where one
     * was showing, as Android does with a managed dialog (Robolectric does not).
     */
    private void recreate() {
        // Read before recreating, because the new activity starts without this state;
        // showingTrackInfo means dialog 2 is up, and a non-null trackInfoItem means a lookup
        // behind progress dialog 3 is running.
        boolean showing = activity.showingTrackInfo;
        boolean getting = activity.trackInfoItem != null;
        // recreate() replaces the activity instance, so the field is refreshed; without that,
        // later calls would reach the destroyed screen.
        controller.recreate();
        activity = controller.get();
        if (showing || getting) {
            // When both flags are set, the info dialog wins over the progress dialog.
            activity.showDialog(showing ? 2 : 3);
        }
        // Lets the re-shown dialog, and any lookup the new screen starts, go forward.
        run();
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

    private String sharedText() {
        // Takes the intent off Robolectric's queue, so each call must follow exactly one share
        // action.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the running track-info lookup, then lets it show its result. */
    private void finishLookup() throws Exception {
        // A null task means no lookup is pending; otherwise get() blocks until the background work
        // ends, or throws after 10 seconds, and run() then delivers its result on the main looper.
        if (activity.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) activity.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        run();
    }

    /** The track info dialog's title and its visible sections, as the user sees them. */
    private String infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing, or when the latest dialog has no title view, as
        // with the progress dialog.
        if (dialog == null || ! dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        // Builds text such as "Tone | Artist | 1999 | A file": hidden sections are left out, so a
        // missing album adds nothing.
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
        // The button must have cleared the screen's flag; removing dialog 2 forces the next
        // showDialog to build and prepare it again.
        assertFalse(activity.showingTrackInfo);
        activity.removeDialog(2);
    }

    @Test
    public void opensListsItsTracksAndPlaysTheFirst() {
        open();

        // The screen title comes from the loaded playlist, and row 0 is both activated and playing
        // at once.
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
        // Calls the listener directly as a user change; progress 2000 reads as "0:02", so the bar
        // counts milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        // The position is allowed 50 either side of 2100.
        assertEquals(2100, audioService.getPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audioService.getState());
        assertTrue(shown(R.id.play) && ! shown(R.id.pause));
        // Stopping resets the bar and the elapsed time to zero.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));

        // Not playing this list any more: next and previous only move the selection.
        audioService.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertEquals(AudioService.PlayerState.Stopped, audioService.getState());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndTheModeIsKept() {
        open();
        Playlist playlist = audioService.getPlaylist();

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles on each click: the first gives ONE_TRACK with the single-repeat icon, the
        // second ALL_TRACKS.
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
        // Leaves ONE_TRACK and SHUFFLE as the last choices, which the restart below must bring
        // back.
        menu(R.id.shuffle_mode_on);

        // Another start of the screen takes the modes from the preferences.
        controller.pause().stop().destroy();
        // Clears the service's playlist so open() builds a new one from preferences instead of
        // reusing this one.
        audioService.setPlaylist(null);
        open();
        playlist = audioService.getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        Menu options = shadowOf(activity).getOptionsMenu();
        // Called directly so that the checked states are set from the restored modes.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    private int repeatIcon() {
        // getCreatedFromResId tells which drawable resource the repeat indicator was given.
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void shareTellsWhatIsPlayingAndTheContextMenuSharesATrack() {
        open();
        menu(R.id.share);
        assertEquals("Listening to E4 tone", sharedText());

        contextMenu(2, R.string.audio_context_menu_share);
        // The menu share sends only the title, while the context menu share adds the track's URL.
        assertEquals("Listening to B4 tone " + base + "/tone_b4.wav", sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsThePlayingTrack() {
        open();
        click(R.id.next);
        Playlist before = audioService.getPlaylist();
        // One more M3U entry, which the server adds to the playlist it serves on the next fetch.
        server.moreTracks = "#EXTINF:-1,Second radio\n/stream2\n";

        Menu options = shadowOf(activity).getOptionsMenu();
        assertTrue(options.performIdentifierAction(R.id.refresh, 0));
        // The refresh item shows its action view while the reload runs, and it collapses again
        // once the reload is done.
        assertTrue(options.findItem(R.id.refresh).isActionViewExpanded());
        run();

        Playlist after = audioService.getPlaylist();
        assertNotSame(before, after);
        // A new playlist object with the same content, still on index 1 after the earlier next
        // click, and still playing.
        assertTrue(after.isSameAs(before));
        assertEquals(1, after.currentIndex());
        assertTrue(audioService.isPlaying());
        assertEquals(LoadStatus.SAVED, Audio55739_PlaylistManager.getStatus(app));
        assertEquals("Second radio", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void theContextMenuSetsATrackAsRingtone() {
        // The ringtone path needs mounted external storage and the write permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();

        contextMenu(1, R.string.audio_context_menu_ringtone);

        // The host records the SetRingtoneService start instead of running it, so the service is
        // run by hand below.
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
        // The expected text below reads this line as 5 listeners, 9 peak, 32 maximum, 4 unique, 64
        // kbps and the last field as the song.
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
        // Two requests: one from the first screen's lookup and one from the new screen's.
        assertEquals(2, server.statsRequests.size());
        String stats = "Radio\n\nSong of the hour | The stream is online\nListeners: 5 (4 unique)\n"
                + "Peak listeners: 9\nMaximum listeners: 32\nBitrate: 64 kbps | Live tones";
        assertEquals(stats, infoDialog());
        recreate();
        assertEquals(stats, infoDialog());
        closeDialog();

        contextMenu(1, R.string.audio_context_menu_track_info);
        finishLookup();
        // The metadata shadow has no album for this file, so that section stays hidden.
        assertEquals("Tone | Artist | 1999 | A file", infoDialog());
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void aStreamWhoseStatsPageFailsIsNotAskedAgainAlsoAfterRecreation() throws Exception {
        String stream = base + "/stream";
        // Binds a free loopback port and closes it, so the URL on that port refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        open();
        loadPlaylist(new AudioItem("Radio", "Live tones", stream, AudioItem.StreamType.LIVE),
                new AudioItem("Gone", "", "http://127.0.0.1:" + closed.getLocalPort() + "/", AudioItem.StreamType.LIVE));

        // A server that cannot be reached now may be reached later: that URL is not kept.
        contextMenu(1, R.string.audio_context_menu_track_info);
        finishLookup();
        assertEquals("Gone", infoDialog());
        // A failed connection leaves no checked URL, so the next lookup tries the server again.
        assertNull(activity.lastCheckedUrl);
        closeDialog();

        contextMenu(0, R.string.audio_context_menu_track_info);
        finishLookup();
        // The stream's stats page is asked for once here, and the result without stats shows only
        // title and description.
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
        // Neither the repeat nor the lookup after recreation asked the server again.
        assertEquals(1, server.statsRequests.size());
    }

    @Test
    public void aLookupThatFailsSaysSo() throws Exception {
        open();
        loadPlaylist(new AudioItem("Lost", "No such asset", "lost.wav", AudioItem.StreamType.ASSET));

        contextMenu(0, R.string.audio_context_menu_track_info);

        // An asset that cannot be opened gives a toast and no dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog());
    }
}
