package com.vellano.g.ade.offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules a screen's playlist rests on: tracks built from the four arrays, the current index,
 * and the play order Next and Previous follow under each repeat mode, with and without shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist build() {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "Audio489992/playlist_test";
        return builder.withTracks(RuntimeEnvironment.getApplication(), R.array.Audio489992_track_files,
                R.array.Audio489992_track_titles, R.array.Audio489992_track_descriptions,
                R.array.Audio489992_track_types).build();
    }

    @Test
    public void builderTakesTheArraysInOrderAndIndexesStayInRange() {
        final Playlist playlist = build();
        assertEquals("Audio489992", playlist.folder);
        assertEquals(3, playlist.size());
        final String[] titles = {"Low Hum", "Steady Hum", "High Hum"};
        for (int i = 0; i < 3; i++) {
            final AudioItem item = playlist.getItem(i);
            assertEquals("track" + (i + 1) + ".wav", item.url);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            assertFalse(item.source.isLiveStream());
            assertEquals(i, playlist.indexOfUrl(item.url));
        }
        assertEquals("A middle tone at D4.", playlist.getItem(1).description);

        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        playlist.setCurrentIndex(2);
        assertTrue(playlist.isCurrentIndex(2));
        assertEquals("High Hum", playlist.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffle() {
        final Playlist playlist = build();
        // Sequential, repeat off: from no track to the first, on to the last, then none; Previous stops at the first.
        assertEquals("[0, 1, 2, -1]", nextIndexes(playlist, 4));
        playlist.setCurrentIndex(0);
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());

        // Repeat all (and repeat one, whose repeating is the player's): wrap both ways.
        for (final Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(2);
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            playlist.moveToPrevious();
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
        }

        // Shuffle: the order starts at the current track, visits every track once, then ends or wraps.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        final Set<Integer> seen = new HashSet<Integer>();
        seen.add(1);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        final int second = playlist.getCurrentIndex();
        seen.add(second);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        final int third = playlist.getCurrentIndex();
        seen.add(third);
        assertEquals(3, seen.size());
        playlist.moveToPrevious();
        assertEquals(second, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(third);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(third, playlist.getCurrentIndex());
    }

    private static String nextIndexes(final Playlist playlist, final int moves) {
        final StringBuilder indexes = new StringBuilder();
        for (int i = 0; i < moves; i++) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            indexes.append(i == 0 ? "[" : ", ").append(playlist.getCurrentIndex());
        }
        return indexes.append(']').toString();
    }
}
