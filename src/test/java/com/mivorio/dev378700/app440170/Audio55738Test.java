package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55738 on the test host (see AudioScreenTestBase for the list and the tests every screen
 * takes). Its info helper (TrackInfoListener) fills the dialog with the track's description, and
 * an asset that cannot be opened gives a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55738Test extends AudioScreenTestBase<Audio55738> {
    /** The playlist manager, reading the screen's arrays with the test's server in them. */
    public static class Served extends Audio55738_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.served(super.getResources());
        }
    }

    public Audio55738Test() {
        super(Audio55738.class, Served.class, "Audio55738/playlist_3");
    }

    @Override
    protected Intent loadIntent(String filename) {
        return Audio55738_PlaylistManager.buildLoadIntent(app, filename);
    }

    @Override
    protected void forgetPlaylist() {
        Audio55738_PlaylistManager.setCurrentPlaylist(null);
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
}
