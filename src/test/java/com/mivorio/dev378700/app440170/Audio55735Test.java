package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio55735 on the test host (see AudioScreenTestBase for the list and the tests every screen
 * takes). Its info helper (Audio55735TrackInfoListener) fills the dialog with the track's
 * description, and an asset that cannot be opened still shows the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio55735Test extends AudioScreenTestBase<Audio55735> {
    /** The playlist manager, reading the screen's arrays with the test's server in them. */
    public static class Served extends Audio55735_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.served(super.getResources());
        }
    }

    public Audio55735Test() {
        super(Audio55735.class, Served.class, "Audio55735/playlist_1");
    }

    @Override
    protected Intent loadIntent(String filename) {
        return Audio55735_PlaylistManager.createLoadIntent(app, filename);
    }

    @Override
    protected void forgetPlaylist() {
        Audio55735_PlaylistManager.setLoadedPlaylist(null);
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
}
