/*
 * Runs Robolectric tests of playlist expansion, saving and loading, against a podcast feed served
 * by a local HttpServer whose episode count and status code each test sets through fields. The
 * tests start the PlaylistManager services with intents whose action names are built from the
 * package and the screen name. They record the managers' local broadcasts as "ACTION" or
 * "ACTION:STATUS" strings, then compare track lists, saved files and the rows an activity shows. A
 * pair of latches can hold the feed request open, so that a cancel arrives during an expansion.
 * Each test relies on setUp: it starts the server, clears FeedArrays.arrays and calls
 * TestHost.start.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Expandable playlists. A podcast feed is served on 127.0.0.1; the screens' arrays name it
 * through {@link FeedArrays}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedArrays.class)
public class ExpandablePlaylistTest {
    /**
     * Ends with a dot so a screen or class name can be appended directly, e.g. PACKAGE +
     * "Audio480385" + "_PlaylistManager".
     */
    private static final String PACKAGE = "com.vellano.g.ade.offline.";
    /**
     * Prefix of every manager extra, e.g. EXTRA + "FILENAME" or EXTRA + "STATUS".
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Prefix of the Audio480385 manager's broadcasts; listen appends "broadcast." and the action
     * name.
     */
    private static final String P385 = PACKAGE + "Audio480385.PlaylistManager.";

    private Application app;
    /**
     * Counts every request to /feed.xml, so a test can prove that a load of the saved file fetched
     * nothing.
     */
    private final AtomicInteger feedHits = new AtomicInteger();
    /**
     * Read by the server thread on each request, so a change made on the test thread between
     * refreshes takes effect on the next fetch.
     */
    private volatile int feedCode = 200;
    private volatile int episodes = 2;
    /**
     * Null unless a test sets it; when set, the handler counts it down and then blocks on release,
     * which lets cancelStopsExpandingAndSaving send CANCEL while the manager waits for the feed.
     */
    private volatile CountDownLatch requested;
    private volatile CountDownLatch release;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            feedHits.incrementAndGet();
            // Checked on every request; only the cancel test sets the latches, so every other
            // fetch answers at once.
            if (requested != null) {
                requested.countDown();
                try {
                    // The wait is bounded at 5 s, so a test that never releases cannot block the
                    // server thread forever.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // The body is rebuilt per request, so a refresh after episodes changes from 2 to 3
            // sees three episodes; with feedCode 500 the same body goes out under an error status.
            final byte[] body = rss().getBytes(StandardCharsets.UTF_8);
            // Passing the exact length makes the server send a fixed-length response, which the
            // try-with-resources then closes.
            exchange.sendResponseHeaders(feedCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The map is static and so outlives a test instance; clearing it keeps one test's arrays
        // from reaching the next.
        FeedArrays.arrays.clear();
        TestHost.start();
    }

    @After
    public void tearDown() {
        // Zero means no delay for exchanges still in progress.
        server.stop(0);
    }

    /** A podcast feed: a channel title, an item without enclosure, and itunes tags that are not the item's own. */
    private String rss() {
        // Each episode i gets title "Episode i", description "Text i" and an enclosure at base +
        // "/ei.mp3". The tests expect those values back, so the item's own title wins over the
        // itunes:title "Other".
        final StringBuilder items = new StringBuilder();
        for (int i = 1; i <= episodes; i++) {
            items.append("<item><title>Episode ").append(i).append("</title><itunes:title>Other</itunes:title>")
                    .append("<description>Text ").append(i).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/e").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        // The leading "Notes only" item has no enclosure; with episodes = 2 the feed has three
        // items, and the expected expansions contain only the two episodes.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><description>About the show</description>"
                + "<item><title>Notes only</title><description>no audio</description></item>" + items + "</channel></rss>";
    }

    @Test
    public void expanderKeepsPlainEntriesAndTurnsFeedItemsIntoTracks() {
        // The key's part before the slash, "Audio480385", is what the assertion below expects as
        // the playlist's folder.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio480385/playlist_1", "Name");
        expander.author = "Author";
        // The types pick the handling. "audio" stays a FILE track, "feed" is fetched and replaced
        // by its episodes, and "stream" becomes a STREAM track. Three entries therefore give four
        // tracks.
        final Playlist playlist = expander.addTracks(
                new String[]{"track1.wav", base + "/feed.xml", base + "/live"},
                new String[]{"One", "Feed", "Live"},
                new String[]{"first", "the feed", "radio"},
                new String[]{"audio", "feed", "stream"}).build();
        assertEquals(Arrays.asList("track1.wav|One|first|FILE", base + "/e1.mp3|Episode 1|Text 1|FILE",
                base + "/e2.mp3|Episode 2|Text 2|FILE", base + "/live|Live|radio|STREAM"), tracks(playlist));
        assertEquals("Audio480385/playlist_1|Name|Author|Audio480385",
                playlist.id + "|" + playlist.name + "|" + playlist.author + "|" + playlist.folder);
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio480385/playlist_1", "Name");
        expander.author = "Author";
        expander.description = "About";
        expander.version = "1.2";
        expander.website = "http://example.invalid/";
        expander.genre = "Talk";
        expander.artwork = "cover.png";
        // The feed entry has an empty description, which it does not keep, since its episodes
        // replace it.
        final Playlist saved = expander.addTracks(new String[]{"track1.wav", base + "/feed.xml", base + "/live"},
                new String[]{"One", "Feed", "Live"}, new String[]{"first", "", "radio"}, new String[]{"audio", "feed", "stream"}).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 is Episode 2, so the current index is checked as well as the default.
        saved.setCurrentIndex(2);
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2020";

        // Registered before either service runs, so SAVE and LOAD are both recorded, in that
        // order.
        final List<String> events = listen(P385);
        // SAVE writes the manager's loaded playlist; setting it back to null before LOAD makes the
        // second result come from the file alone.
        Audio480385_PlaylistManager.setLoadedPlaylist(saved);
        app.startService(managerIntent("Audio480385", "SAVE").putExtra(EXTRA + "FILENAME", "round.json"));
        // Each startService is followed by this call, so the intent is handled before the test
        // goes on.
        TestHost.deliverStartedServices();
        Audio480385_PlaylistManager.setLoadedPlaylist(null);
        app.startService(managerIntent("Audio480385", "LOAD").putExtra(EXTRA + "FILENAME", "round.json"));
        TestHost.deliverStartedServices();

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events);
        final Playlist loaded = Audio480385_PlaylistManager.getLoadedPlaylist();
        // A different object with an equal dump shows the playlist went through the file rather
        // than staying in memory.
        assertNotSame(saved, loaded);
        assertEquals(dump(saved), dump(loaded));
    }

    @Test
    public void loadReportsStaleMissingAndCorruptFiles() throws Exception {
        // Runs once per screen, with its own listener, so every screen's manager must report the
        // same four outcomes.
        for (final Class<? extends Activity> type : TestHost.SCREENS) {
            final String screen = type.getSimpleName();
            final List<String> events = listen(PACKAGE + screen + ".PlaylistManager.");
            final String name = screen + "_playlist.json";
            // No file yet, which must give PLAYLIST_NOT_LOADED with status NOT_FOUND.
            load(screen, name, null);

            final Playlist.Builder builder = new Playlist.Builder(app);
            builder.key = screen + "/playlist_1";
            // A real save gives a valid file; only its timestamp is then moved back by 25 hours.
            new Playlist.PlaylistFile(builder.build()).save(app, name);
            final File file = app.getFileStreamPath(name);
            final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
            write(file, json.toString());
            // With no MAX_AGE extra the expected event is STALE, so the default limit is under 25
            // hours.
            load(screen, name, null);
            // A maximum age of 0 expects PLAYLIST_LOADED for the same 25-hour-old file.
            load(screen, name, 0L);

            // Truncated JSON must end as ERROR_LOADING rather than as NOT_FOUND or STALE.
            write(file, "{\"timestamp\": 1, \"tracks\": [");
            load(screen, name, null);

            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), events);
        }
    }

    @Test
    public void cancelStopsExpandingAndSaving() throws Exception {
        // Audio480385's arrays hold only the feed, so the expansion must fetch it before it has
        // anything to save.
        FeedArrays.put("Audio480385", new String[]{base + "/feed.xml"}, new String[]{"Feed"}, new String[]{""}, new String[]{"feed"});
        final Playlist.Builder seed = new Playlist.Builder(app);
        seed.key = "Audio480385/playlist_1";
        Audio480385_PlaylistManager.setLoadedPlaylist(seed.build());
        final Intent expand = expandIntent("Audio480385", "cancel.json");
        // The manager's onHandleIntent is run on its own thread, so the test thread can still call
        // onStartCommand during the blocked fetch.
        final Audio480385_PlaylistManager manager = TestHost.service(Audio480385_PlaylistManager.class);
        final List<String> events = listen(P385);
        // Both latches are set before the worker starts, so the very first feed request blocks.
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);

        final Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Only once the manager has asked for the feed is CANCEL sent, so it lands mid-expansion.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        manager.onStartCommand(managerIntent("Audio480385", "CANCEL"), 0, 2);
        // Lets the feed answer after the cancel; the expansion must then stop rather than save.
        release.countDown();
        worker.join(5000);
        // Runs the main looper so that any queued local broadcast reaches the receiver before the
        // events are checked.
        shadowOf(getMainLooper()).idle();

        // Only the cancellation is reported: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED, and the
        // file stays absent.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
        assertFalse(app.getFileStreamPath("cancel.json").exists());

        // A file cancelled before it is written or read does neither.
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile(seed.build());
        // A file already in the CANCELLED state must throw on save and leave no file behind.
        file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        try {
            file.save(app, "cancel.json");
            fail();
        } catch (InterruptedIOException expected) {
            assertFalse(app.getFileStreamPath("cancel.json").exists());
        }
        new Playlist.PlaylistFile(seed.build()).save(app, "cancel.json");
        final Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        // A reader cancelled before it opens gives null, even though a valid file now exists.
        reader.open(app, "cancel.json");
        assertNull(reader.toPlaylist(app));
    }

    /**
     * Each screen whose arrays hold a feed: the first start expands it and saves it, the next start
     * shows it from the saved file, Refresh expands again with the toolbar spinner, which an error
     * stops too. The lists keep the saved shuffle and repeat modes and go to the player.
     */
    @Test
    public void screensExpandLoadAndRefreshTheirFeeds() throws Exception {
        for (final Class<? extends Activity> type : TestHost.SCREENS) {
            final String screen = type.getSimpleName();
            // A fresh host per screen, so no screen inherits the previous one's services.
            TestHost.start();
            episodes = 2;
            feedCode = 200;
            // The shuffle and repeat preferences are written before the screen opens;
            // assertPlayerHolds expects the player's playlist to carry them.
            app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE).edit()
                    .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
            FeedArrays.put(screen, new String[]{"track1.wav", base + "/feed.xml"}, new String[]{"Intro", "Feed"},
                    new String[]{"welcome", "the feed"}, new String[]{"audio", "feed"});
            ActivityController<? extends Activity> controller = TestHost.open(type, null);
            // The manager's expansion runs here; the rows then show the plain entry followed by
            // the two episodes, and the file is saved.
            TestHost.deliverStartedServices();
            assertEquals(screen, Arrays.asList("Intro", "Episode 1", "Episode 2"), rows(controller.get()));
            assertTrue(screen, app.getFileStreamPath(screen + "_playlist.json").exists());
            assertPlayerHolds(screen, 3);
            controller.pause().stop().destroy();
            TestHost.deliverStartedServices();

            // The hit count before reopening; an unchanged count later proves the saved file was
            // loaded without a fetch.
            final int hits = feedHits.get();
            controller = TestHost.open(type, null);
            // Turned while the manager loads the saved file: a plain load shows no spinner.
            app.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            TestHost.deliverStartedServices();
            final Activity activity = controller.get();
            assertEquals(screen, Arrays.asList("Intro", "Episode 1", "Episode 2"), rows(activity));
            assertEquals(screen + " loads the saved file", hits, feedHits.get());
            // The spinner is the Refresh item's expanded action view.
            final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            assertFalse(screen + " spinner after a load", refresh.isActionViewExpanded());

            // Three episodes now, so a refresh that fetched again shows four rows, and the player
            // gets four tracks.
            episodes = 3;
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            // The spinner turns on at the tap and turns off only once the manager has been
            // delivered.
            assertTrue(screen + " spinner", refresh.isActionViewExpanded());
            TestHost.deliverStartedServices();
            assertFalse(screen + " spinner", refresh.isActionViewExpanded());
            assertEquals(screen, Arrays.asList("Intro", "Episode 1", "Episode 2", "Episode 3"), rows(activity));
            assertPlayerHolds(screen, 4);

            episodes = 4;
            // An error status with four episodes: the spinner must still stop, and the list keeps
            // its four rows rather than showing five.
            feedCode = 500;
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(screen + " spinner", refresh.isActionViewExpanded());
            TestHost.deliverStartedServices();
            assertFalse(screen + " spinner after an error", refresh.isActionViewExpanded());
            assertEquals(screen + " keeps its list after an error", 4, rows(activity).size());
            controller.pause().stop().destroy();
        }
    }

    /** Each manager hands the playlist it expanded to the player, which plays one of its tracks. */
    @Test
    public void eachManagerHandsTheExpandedPlaylistToThePlayer() throws Exception {
        for (final Class<? extends Activity> type : TestHost.SCREENS) {
            final String screen = type.getSimpleName();
            TestHost.start();
            FeedArrays.put(screen, new String[]{"track1.wav", base + "/feed.xml"}, new String[]{"Intro", "Feed"},
                    new String[]{"", ""}, new String[]{"audio", "feed"});
            // The seed holds only the plain track; saving it and loading it with a maximum age of
            // 0 gives the manager a loaded playlist with the screen's id.
            final Playlist seed = new Playlist(screen + "/playlist_1",
                    new ArrayList<>(Arrays.asList(new AudioItem("track1.wav", "Intro", "", AudioItem.Source.FILE))));
            seed.folder = screen;
            new Playlist.PlaylistFile(seed).save(app, "seed.json");
            load(screen, "seed.json", 0L);
            // The player plays the seed's track 0 before the expansion, so the test sees whether
            // the expanded playlist replaces a playing one.
            TestHost.audioService.setPlaylist(seed);
            TestHost.audioService.onStartCommand(new Intent(TestHost.audioService.getPlayAction()).putExtra(PACKAGE + "extra.TRACK_INDEX", 0), 0, 1);
            // An empty file name still expands, and the player must end up with all three tracks
            // while it keeps playing.
            app.startService(expandIntent(screen, ""));
            TestHost.deliverStartedServices();
            assertEquals(screen, Arrays.asList("track1.wav|Intro||FILE", base + "/e1.mp3|Episode 1|Text 1|FILE",
                    base + "/e2.mp3|Episode 2|Text 2|FILE"), tracks(TestHost.audioService.getPlaylist()));
            assertTrue(screen, TestHost.audioService.isPlaying());
        }
    }

    private void assertPlayerHolds(final String screen, final int size) {
        final Playlist playing = TestHost.audioService.getPlaylist();
        assertEquals(screen, size, playing.size());
        assertEquals(screen, Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
    }

    private Intent managerIntent(final String screen, final String action) throws ClassNotFoundException {
        // An explicit intent: e.g. "Audio480385" and "LOAD" give action
        // "…Audio480385.PlaylistManager.action.LOAD", sent to the class
        // Audio480385_PlaylistManager. It throws ClassNotFoundException for a screen with no such
        // class.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app, Class.forName(PACKAGE + screen + "_PlaylistManager"));
    }

    private Intent expandIntent(final String screen, final String name) throws Exception {
        final Intent intent = managerIntent(screen, "EXPAND");
        for (final String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Maps each kind to its array, e.g. FILES to "Audio480385_track_files". TRACK_TYPES
            // maps to "_track_types", not "_track_track_types".
            final String array = screen + "_track_" + ("TRACK_TYPES".equals(kind) ? "types" : kind.toLowerCase());
            // The id is read from the static field of R.array by reflection, so a screen without
            // that array throws NoSuchFieldException.
            intent.putExtra(EXTRA + kind + "_RES_ID", R.array.class.getField(array).getInt(null));
        }
        // SAVE_AFTER_EXPANDING is always set, so every expansion this helper starts also saves
        // under name.
        return intent.putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void load(final String screen, final String name, final Long maxAge) throws Exception {
        final Intent intent = managerIntent(screen, "LOAD").putExtra(EXTRA + "FILENAME", name);
        // Null leaves the extra out, which takes the manager's default age; 0L passes an explicit
        // zero.
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        app.startService(intent);
        TestHost.deliverStartedServices();
    }

    /** The manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
    private List<String> listen(final String prefix) {
        final List<String> events = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix, e.g. "…PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with
                // status "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
                events.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : ":" + status));
            }
        }, filter);
        return events;
    }

    private static List<String> tracks(final Playlist playlist) {
        final List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            final AudioItem item = playlist.getItem(i);
            // One string per track, url|title|description|source, so a whole playlist compares as
            // one list.
            tracks.add(item.url + "|" + item.title + "|" + item.description + "|" + item.source);
        }
        return tracks;
    }

    /** Every public field of the playlist and of its tracks, and the current index. */
    private static String dump(final Playlist playlist) throws IllegalAccessException {
        // The playlist's fields come first, then "current=" and the index, then one line per
        // track.
        final StringBuilder text = new StringBuilder(fields(playlist)).append("current=").append(playlist.getCurrentIndex());
        for (int i = 0; i < playlist.size(); i++) {
            text.append("\n").append(fields(playlist.getItem(i)));
        }
        return text.toString();
    }

    private static String fields(final Object object) throws IllegalAccessException {
        final StringBuilder text = new StringBuilder();
        // getFields returns public fields, inherited ones included; statics are skipped, since
        // they do not belong to the object being compared.
        for (final Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                text.append(field.getName()).append('=').append(field.get(object)).append(' ');
            }
        }
        return text.toString();
    }

    private static List<String> rows(final Activity activity) {
        // Runs queued main-looper work first, so an adapter update that was posted is applied
        // before layout.
        shadowOf(getMainLooper()).idle();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Children exist only after a measure and layout; the 4000 px height leaves room for every
        // row these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private static void write(final File file, final String text) throws Exception {
        // Opening without append replaces the whole file, which is how the tests plant a stale or
        // corrupt copy.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
