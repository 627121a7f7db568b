package com.vellano.g.ade.offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The order rules Next and Previous rest on that the player's tests do not reach: the first move
 * from no track, Previous at the first track, and wrapping both ways under repeat all and (on a
 * manual move) repeat one. The end of the list under each repeat mode and the shuffled order are
 * PlaybackTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "Audio489992/playlist_test";
        final Playlist playlist = builder.withTracks(RuntimeEnvironment.getApplication(), R.array.Audio489992_track_files,
                R.array.Audio489992_track_titles, R.array.Audio489992_track_descriptions,
                R.array.Audio489992_track_types).build();
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals("from no track to the first", 0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals("repeat off: Previous stays at the first", 0, playlist.getCurrentIndex());

        // Repeat all, and repeat one, whose repeating at a track's end is the player's: wrap both ways.
        for (final Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(0);
            playlist.moveToPrevious();
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
        }
    }
}
