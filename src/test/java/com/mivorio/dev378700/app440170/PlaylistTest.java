/*
 * Checks Playlist navigation and comparison under Robolectric. One helper builds a playlist of
 * numbered track URLs with a chosen repeat mode. Another records the indices reached by repeated
 * advance or previous calls as a space-separated string. The tests check repeat modes, shuffled
 * play order and three levels of sameness between playlists.
 */
package com.mivorio.dev378700.app440170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://host/" + i + ".mp3";
        }
        // The same URL array goes in as each of the first three arguments, with an empty array as
        // the fourth; the key "Audio55739/playlist_4" is what the sameness test changes to make
        // isSameAs fail.
        Playlist playlist = new Playlist.PlaylistExpander("Audio55739", "Audio55739/playlist_4")
                .expand(files, files, files, new String[0]).build();
        // Repeat mode is a plain field, so it is set after build and can be changed between walks.
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /** The indices the playlist moves through, starting at index start. */
    private static String walk(Playlist playlist, int start, boolean forward, Playlist.AdvanceReason reason, int steps) {
        // Each walk resets the current index, so one playlist can be reused across asserts.
        playlist.setCurrentIndex(start);
        StringBuilder path = new StringBuilder().append(start);
        for (int i = 0; i < steps; i++) {
            boolean moved = forward ? playlist.advance(reason) : playlist.previous();
            // A refused move writes "stop" without reading the index: OFF from 1 forward twice
            // gives 1, then 2, then advance returns false, so "1 2 stop".
            path.append(moved ? " " + playlist.currentIndex() : " stop");
        }
        return path.toString();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        assertEquals("1 2 stop", walk(off, 1, true, ended, 2));
        assertEquals("1 0 stop", walk(off, 1, false, manual, 2));
        // Index -1 means nothing is current, and an advance from there lands on the first track.
        assertEquals("-1 0", walk(off, -1, true, manual, 1));

        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        // With TRACK_ENDED, ONE_TRACK stays on track 2, while a MANUAL advance on the next line
        // still wraps from 2 to 0.
        assertEquals("2 2 2", walk(one, 2, true, ended, 2));
        assertEquals("2 0", walk(one, 2, true, manual, 1));

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("1 2 0 1", walk(all, 1, true, ended, 3));
        assertEquals("0 2 1", walk(all, 0, false, manual, 2));

        // An empty playlist refuses to advance even under ALL_TRACKS.
        assertFalse(tracks(0, Playlist.RepeatMode.ALL_TRACKS).advance(manual));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = tracks(20, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 7 keeps track 7 current, so the loop's first previous is 7.
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.currentIndex());
        // A drawn order rarely plays a track right after the one before it in the list.
        int inListOrder = 0;
        // Under OFF the loop ends when advance returns false, after the last track of the drawn
        // order.
        for (int previous = 7; playlist.advance(Playlist.AdvanceReason.TRACK_ENDED); previous = playlist.currentIndex()) {
            played.add(playlist.currentIndex());
            inListOrder += playlist.currentIndex() == previous + 1 ? 1 : 0;
        }
        assertEquals(20, played.size());
        // All 20 indices were reached, and fewer than 10 of the 19 moves went to the next index in
        // list order.
        assertTrue(inListOrder < 10);

        // Back to sequential, the list runs in its own order again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals("3 4", walk(playlist, 3, true, Playlist.AdvanceReason.MANUAL, 1));
    }

    @Test
    public void samenessTestsTellListFromContentFromOrder() {
        Playlist ours = tracks(4, Playlist.RepeatMode.OFF);
        Playlist copy = tracks(4, Playlist.RepeatMode.OFF);
        assertTrue(ours.isSameAs(copy) && ours.isEqualTo(copy) && ours.matches(copy));
        // Only the current index differs, so isEqualTo fails but matches holds.
        copy.setCurrentIndex(2);
        assertFalse(ours.isEqualTo(copy));
        assertTrue(ours.matches(copy));
        // Shuffling reorders the tracks, which breaks matches.
        copy.shuffle();
        assertFalse(ours.matches(copy));
        Playlist shorter = tracks(3, Playlist.RepeatMode.OFF);
        // Same key with fewer tracks is still the same list, but neither equal nor matching.
        assertTrue(ours.isSameAs(shorter));
        assertFalse(ours.isEqualTo(shorter) || ours.matches(shorter));
        copy.key = "Audio55739/playlist_5";
        assertFalse(ours.isSameAs(copy));

        assertEquals(2, ours.indexOf(ours.itemAt(2)));
        assertEquals(1, ours.indexOf("http://host/1.mp3"));
        assertFalse(AudioItem.isSame(ours.itemAt(1), AudioItem.none()));
        assertTrue(AudioItem.isSame(null, null));
    }
}
