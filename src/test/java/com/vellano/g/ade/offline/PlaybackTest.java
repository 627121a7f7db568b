/*
 * Drives the real AudioService through each screen in TestHost.SCREENS, and through direct calls,
 * for play, pause, seek, stop, shuffle, repeat, share, the return from its notification and the
 * takeover of a loaded playlist. Robolectric's ShadowMediaPlayer gives every track a 5 s length.
 * Playback and its timers advance only when the main looper is idled for a given time. Commands
 * reach the service through onStartCommand with its action strings, and its local broadcasts are
 * recorded as "ACTION extra" strings. freshStart runs before each test and again before each
 * screen, so no state crosses from one to the next.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback, shuffle and repeat, share, and coming back, through each screen and the real
 * AudioService; then the player's rules: how it advances in shuffled order (the repeat modes are
 * tested through the screens), the order of its broadcasts, a track it cannot play, and the
 * hand-over of a loaded playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The player's play action; TRACK_INDEX under EXTRA picks the track.
     */
    private static final String PLAY = "com.vellano.g.ade.offline.audio.action.PLAY";
    private static final String EXTRA = "com.vellano.g.ade.offline.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and used by close and by the recreate in eachScreenComesBackToThePlayer, so only
     * one screen is open at a time.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        freshStart();
    }

    /** A new process: fresh services, and every track lasts 5 s. */
    private static void freshStart() {
        TestHost.start();
        // Duration 5000 ms with a preparation delay of 0, so a track is playing as soon as the
        // looper runs and ends after 5 s of idling.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void playsPausesSeeksAndStopsFromEachScreen() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            freshStart();
            final Activity activity = open(screen, null);
            final String[] titles = titles(screen);
            row(activity, 1).performClick();
            deliver();
            // 2.1 s into a 5 s track, so the labels read "0:02" of "0:05".
            idle(2100);
            assertEquals(titles[1], text(activity, R.id.track_title));
            assertEquals("0:05", text(activity, R.id.time_total));
            assertEquals("0:02", text(activity, R.id.time_current));
            assertButtons(activity, true);

            click(activity, R.id.pause);
            assertButtons(activity, false);
            final View elapsed = activity.findViewById(R.id.time_current);
            // While paused, the elapsed time blinks: hidden after 500 ms, shown again after
            // another 500 ms.
            idle(500);
            assertEquals(View.INVISIBLE, elapsed.getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, elapsed.getVisibility());

            click(activity, R.id.play);
            assertButtons(activity, true);
            // At least 2000 ms, so Play resumed from the pause point instead of restarting the
            // track.
            assertTrue("resumes where it paused", TestHost.audioService.getCurrentPosition() >= 2000);
            final SeekBar seekBar = activity.findViewById(R.id.seekbar);
            // Calling the listener with fromUser true acts as a drag to 4000 ms, which must reach
            // the service and the label.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
            idle(0);
            assertEquals(4000, TestHost.audioService.getCurrentPosition());
            assertEquals("0:04", text(activity, R.id.time_current));

            click(activity, R.id.next);
            assertEquals(titles[2], text(activity, R.id.track_title));
            click(activity, R.id.prev);
            assertEquals(titles[1], text(activity, R.id.track_title));

            shadowOf(activity).clickMenuItem(R.id.stop);
            deliver();
            assertTrue(TestHost.audioService.isStopped());
            assertButtons(activity, false);
            // Stop clears the title and resets the time to "0:00".
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals("", text(activity, R.id.track_title));
            close();
        }
    }

    /** A track slow to prepare: Pause tapped meanwhile leaves it paused once prepared, and Play starts it. */
    @Test
    public void pauseWhilePreparingEndsPausedOnEachScreen() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            freshStart();
            // A 1000 ms preparation delay keeps the track Preparing until the looper has been
            // idled past it.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
            final Activity activity = open(screen, null);
            row(activity, 0).performClick();
            deliver();
            assertEquals(AudioService.PlaybackState.Preparing, TestHost.audioService.getPlaybackState());
            // During preparation the Pause button already shows, so Pause can be tapped before the
            // track starts.
            assertButtons(activity, true);
            click(activity, R.id.pause);
            idle(1100);
            assertTrue(screen.getSimpleName(), TestHost.audioService.isPaused());
            assertButtons(activity, false);
            click(activity, R.id.play);
            assertTrue(TestHost.audioService.isPlaying());
            close();
        }
    }

    @Test
    public void shuffleAndRepeatChangeHowEachScreenAdvancesAndAreRemembered() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            freshStart();
            // Cleared so that the first tap on the repeat indicator starts from the default mode
            // and lands on ONE_TRACK.
            app.getSharedPreferences("com.vellano.g.ade.offline.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
            final Activity activity = open(screen, null);
            final String[] titles = titles(screen);
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, TestHost.audioService.getRepeatMode());
            row(activity, 0).performClick();
            deliver();
            // 5.1 s passes the 5 s end; repeat one must start the same track again.
            idle(5100);
            assertEquals(titles[0], text(activity, R.id.track_title));
            assertTrue(TestHost.audioService.isPlaying());

            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            // Row 2 is the last row in the list, so under repeat all its end wraps to titles[0],
            // and with repeat off it stops.
            row(activity, 2).performClick();
            deliver();
            idle(5100);
            assertEquals("wraps round", titles[0], text(activity, R.id.track_title));

            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            row(activity, 2).performClick();
            deliver();
            idle(5100);
            assertTrue("stops after the last", TestHost.audioService.isStopped());

            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, TestHost.audioService.getShuffleMode());
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, TestHost.audioService.getShuffleMode());
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            // Shuffle on and repeat all are the last modes chosen; the freshStart below drops the
            // services, so finding them again after reopening shows they were saved.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            close();

            freshStart();
            open(screen, null);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, TestHost.audioService.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, TestHost.audioService.getRepeatMode());
            close();
        }
    }

    @Test
    public void sharesWhatPlaysAndARowFromEachScreen() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            freshStart();
            final Activity activity = open(screen, null);
            final String[] titles = titles(screen);
            row(activity, 1).performClick();
            deliver();
            shadowOf(activity).clickMenuItem(R.id.share);
            assertShared(titles[1]);

            // Picks the share entry, group 4, from row 2's menu; it must share that row's title,
            // not the one playing.
            assertTrue(TestHost.chooseFromRowMenu(activity, 2, item -> item.getGroupId() == 4));
            assertShared(titles[2]);
            close();
        }
    }

    @Test
    public void eachScreenComesBackToThePlayer() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            freshStart();
            Activity activity = open(screen, null);
            final String[] titles = titles(screen);
            row(activity, 1).performClick();
            deliver();
            // Idled so the player has posted its foreground notification before its content intent
            // is read.
            idle(1000);
            final Intent reopen = notificationIntent();
            assertEquals(screen.getName(), reopen.getComponent().getClassName());
            // The notification reopens the same screen class, marked as coming from the
            // notification, and the screen then shows the track that is still playing.
            assertTrue(reopen.getBooleanExtra("fromNotification", false));
            close();

            activity = open(screen, reopen);
            assertEquals(titles[1], text(activity, R.id.track_title));
            assertEquals("0:05", text(activity, R.id.time_total));
            assertButtons(activity, true);
            shadowOf(activity).clickMenuItem(R.id.stop);
            deliver();
            close();

            // AutoPlayTrack 2 starts the third track when the screen opens.
            activity = open(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 2));
            deliver();
            assertEquals(titles[2], text(activity, R.id.track_title));
            assertTrue(TestHost.audioService.isPlaying());
            // Turned while it plays: the launch's track is not started again.
            idle(1000);
            this.controller.recreate();
            idle(0);
            deliver();
            // A position of at least 1000 ms after the recreate shows the launch extra did not
            // restart the track.
            assertTrue(screen.getSimpleName(), TestHost.audioService.getCurrentPosition() >= 1000);
            close();
        }
    }

    /**
     * Repeat off, one and all at a track's end are tested through the screens; here the shuffled
     * order. Ten tracks, so that a player ignoring shuffle (the list order from the current track)
     * cannot pass but by a 1 in 9! chance.
     */
    @Test
    public void advancesInTheShuffledOrderAtATracksEndAndOnNextAndPrevious() throws Exception {
        final AudioService service = TestHost.audioService;
        final List<AudioItem> tracks = new ArrayList<AudioItem>();
        final List<Integer> listOrder = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            tracks.add(new AudioItem("http://127.0.0.1:9/" + i + ".mp3", "Track " + i, "", AudioItem.Source.FILE));
            // The list order from track 2 onward, wrapping: 2, 3, …, 9, 0, 1.
            listOrder.add((i + 2) % 10);
        }
        final Playlist playlist = new Playlist("Audio480385/shuffled", tracks);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        // Play starts in list order; shuffling only afterwards must leave the current track where
        // it is.
        play(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals("shuffling keeps the current track", 2, playlist.getCurrentIndex());
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            order.add(playlist.getCurrentIndex());
            // Each 5.1 s idle passes a track's end, so the loop records the ten tracks in the
            // order they play.
            idle(5100);
        }
        assertEquals("shuffle plays each track once", new HashSet<Integer>(listOrder), new HashSet<Integer>(order));
        assertNotEquals("in another order than the list's", listOrder, order);
        // Under repeat all, the end of the tenth track goes back to the first of the shuffled
        // order, track 2.
        assertEquals("then starts the order again", 2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        command(service.getNextAction());
        // Next goes to the second track of that shuffled order, and Previous then returns to track
        // 2.
        assertEquals("next follows the shuffled order", order.get(1).intValue(), playlist.getCurrentIndex());
        command(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void broadcastsStatesInOrder() throws Exception {
        final List<String> events = record();
        final AudioService service = TestHost.audioService;
        final Playlist playlist = playlist();
        service.setPlaylist(playlist);
        play(0);
        // One PLAY of a stopped player gives, in order, the track change, the new title,
        // Preparing, then Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + playlist.getItem(0).title,
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        events.clear();
        command(service.getPauseAction());
        play(0);
        service.seekTo(3000);
        idle(10);
        command(service.getStopAction());
        // A pause, a resume, a seek to 3000 and a stop each give one broadcast, in the order they
        // were made.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 3000",
                "STATE_CHANGED Stopped"), events);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // -1 is what the service reports as its position once it has stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    /**
     * A remote file the cache does not hold is streamed from its url (a cached copy is tested in
     * AudioCacheTest): one that cannot be opened, or fails while it plays, is reported and stops
     * the player.
     */
    @Test
    public void streamsAnUncachedUrlAndReportsATrackItCannotPlay() throws Exception {
        final List<String> events = record();
        final String missing = "http://127.0.0.1:9/missing.mp3";
        final String broken = "http://127.0.0.1:9/broken.mp3";
        // The missing url fails as soon as it is opened; the broken one opens, then reports an
        // error 1000 ms in.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        final Playlist playlist = new Playlist("Audio480385/remote", new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem(missing, "Missing", "", AudioItem.Source.FILE),
                new AudioItem(broken, "Broken", "", AudioItem.Source.FILE))));
        TestHost.audioService.setPlaylist(playlist);
        for (int i = 0; i < 2; i++) {
            events.clear();
            play(i);
            // Only the broken track ever streams; the missing one fails before streaming starts.
            assertEquals("streams the url until it fails", i == 1, TestHost.audioService.isStreaming());
            // 1.1 s passes the broken track's scheduled error.
            idle(1100);
            // Either failure must end with "ERROR Unable to play" and the title, as the last
            // broadcast.
            assertEquals("ERROR Unable to play " + playlist.getItem(i).title, events.get(events.size() - 1));
            assertTrue(events.contains("STATE_CHANGED Stopped"));
            assertTrue(TestHost.audioService.isStopped());
            assertFalse(TestHost.audioService.isPrepared());
        }
    }

    @Test
    public void takesOverALoadedPlaylistOfTheSameId() throws Exception {
        final AudioService service = TestHost.audioService;
        final Playlist playing = playlist();
        service.setPlaylist(playing);
        play(1);
        idle(1000);

        final Playlist other = new Playlist("Audio489992/other", new ArrayList<AudioItem>(Arrays.asList(playing.getItem(1))));
        final Playlist seed = new Playlist(playing.id, new ArrayList<AudioItem>());
        // Neither a playlist with a different id nor one with the same id but no tracks replaces
        // the playing playlist.
        AudioService.onPlaylistLoaded(other);
        AudioService.onPlaylistExpanded(seed);
        idle(10);
        assertSame("another playlist or one without the track is not taken", playing, service.getPlaylist());

        // A save and load of the playing playlist gives a new object with the same id and tracks,
        // which the player takes over while it keeps its index and position.
        final Playlist loaded = saveAndLoad(playing);
        AudioService.onPlaylistLoaded(loaded);
        idle(10);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue("keeps playing", service.isPlaying() && service.getCurrentPosition() >= 1000);
        assertEquals(Audio480385.class.getName(), notificationIntent().getComponent().getClassName());

        // Download and play, after the screen went away: the player loads the playlist first.
        command(service.getStopAction());
        freshStart();
        // After freshStart the player has no playlist; the intent carries the playlist id, the
        // manager prefix and a pending load intent, and the test expects track 2 of that playlist
        // playing.
        final Intent playIntent = new Intent(PLAY, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playing.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio480385_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio480385_PlaylistManager.createLoadIntent(app, "Audio480385_playlist.json"), 0));
        TestHost.audioService.onStartCommand(playIntent, 0, 1);
        deliver();
        assertEquals(playing.id, TestHost.audioService.getPlaylist().id);
        assertEquals(playing.getItem(2).title, TestHost.audioService.getNowPlayingText());
        assertTrue(TestHost.audioService.isPlaying());
        assertEquals(Audio480385.class.getName(), notificationIntent().getComponent().getClassName());

        // An expanded playlist, too, names its screen.
        final Playlist expanded = new Playlist.PlaylistExpander(playing.id, "expanded").addTracks(
                new String[]{"track1.wav"}, new String[]{"One"}, new String[]{""}, new String[]{"audio"}).build();
        TestHost.audioService.setPlaylist(expanded);
        play(0);
        assertEquals(Audio480385.class.getName(), notificationIntent().getComponent().getClassName());
    }

    // --- helpers ---

    private Activity open(final Class<? extends Activity> screen, final Intent intent) {
        this.controller = TestHost.open(screen, intent);
        return this.controller.get();
    }

    private void close() {
        // Runs the screen's whole shutdown and then the looper, so nothing posted by the old
        // screen reaches the next one.
        this.controller.pause().stop().destroy();
        idle(0);
    }

    private void deliver() throws Exception {
        // Handles the intents the screens started, then runs what they posted to the main looper.
        TestHost.deliverStartedServices();
        idle(0);
    }

    private static void idle(final long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(final Activity activity, final int id) throws Exception {
        activity.findViewById(id).performClick();
        deliver();
    }

    private static View row(final Activity activity, final int index) {
        // The row index counts the RecyclerView's laid-out children, so it must name a row on the
        // screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String[] titles(final Class<? extends Activity> screen) {
        // Read through Resources, so each screen's expected titles are its own track_titles array.
        return this.app.getResources().getStringArray(this.app.getResources()
                .getIdentifier(screen.getSimpleName() + "_track_titles", "array", this.app.getPackageName()));
    }

    private static void assertButtons(final Activity activity, final boolean playing) {
        // The play and pause buttons swap: exactly one is visible, and the other is GONE.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void assertShared(final String title) {
        final Intent sent = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + title));
    }

    /** Where a tap on the player's notification leads. */
    private static Intent notificationIntent() {
        // Reads the last foreground notification, whose content intent must open an activity.
        final Notification notification = shadowOf(TestHost.audioService).getLastForegroundNotification();
        assertNotNull(notification.contentIntent);
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Playlist playlist() {
        final Playlist.Builder builder = new Playlist.Builder(this.app).withTracks(this.app, R.array.Audio480385_track_files,
                R.array.Audio480385_track_titles, R.array.Audio480385_track_descriptions, R.array.Audio480385_track_types);
        // The key starts with "Audio480385/" and the owner class is set, so the notification leads
        // to Audio480385.
        builder.key = "Audio480385/playlist_911139_647135_480385";
        builder.ownerClassName = Audio480385.class.getName();
        return builder.build();
    }

    private Playlist saveAndLoad(final Playlist playlist) throws IOException {
        new Playlist.PlaylistFile(playlist).save(this.app, "Audio480385_playlist.json");
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(this.app, "Audio480385_playlist.json");
        return file.toPlaylist(this.app);
    }

    /**
     * Calls onStartCommand directly, so nothing needs delivering; idle(0) then runs the work the
     * service posted.
     */
    private static void play(final int index) throws Exception {
        TestHost.audioService.onStartCommand(new Intent(PLAY).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static void command(final String action) {
        TestHost.audioService.onStartCommand(new Intent(action), 0, 1);
        idle(0);
    }

    /** Each player broadcast, as "ACTION extra". */
    private List<String> record() {
        final List<String> events = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.vellano.g.ade.offline.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps the text after the last dot, e.g. "…broadcast.STATE_CHANGED" becomes
                // "STATE_CHANGED".
                final String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Reads one extra per action: STATE, ERROR_MESSAGE or SEEK_POSITION, and
                // NOW_PLAYING_TEXT for the rest. TRACK_CHANGED comes out alone in the expected
                // lists, so no value is found under that key for it.
                final Object extra = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA + ("STATE_CHANGED".equals(action) ? "STATE"
                        : "ERROR".equals(action) ? "ERROR_MESSAGE" : "POSITION_CHANGED".equals(action) ? "SEEK_POSITION" : "NOW_PLAYING_TEXT"));
                // An action with no extra is recorded as its bare name, e.g. "TRACK_CHANGED".
                events.add(extra == null ? action : action + " " + extra);
            }
        }, filter);
        return events;
    }
}
