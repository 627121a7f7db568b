package com.vellano.g.ade.offline;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache. The shipped tracks are bundled assets, which are never cached, so each
 * screen gets a playlist of the same id holding one remote file served from 127.0.0.1: the test
 * hands it to the player before the screen opens, and the screen adopts the player's copy of its
 * playlist as it does on coming back. Where the player holds no such playlist (another
 * screen's, a new process), the remote file is in the screen's arrays through {@link FeedArrays}.
 * Service and helper work runs through TestHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedArrays.class)
public class AudioCacheTest {
    private static final String INDEX = "audio_cache.dat";
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean html = path.endsWith(".html");
            // A feed with no episodes makes the screens' playlists expandable.
            final byte[] body = path.endsWith(".xml") ? "<rss><channel></channel></rss>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // Background tasks (file deletes, the screens' cache sync) run as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The map registry is static and would outlive a test.
        AudioCacheService.registerMap(INDEX, null);
        AudioCacheService.registerMap("Audio489992_cache.dat", null);
        FeedArrays.arrays.clear();
        TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        ShadowPausedAsyncTask.reset();
        TestHost.forgetReceivers();
        server.stop(0);
    }

    /**
     * From each screen's row menu: Download and play (the notification comes and goes, the file is
     * on disk, the player plays the downloaded copy), Pause, Play, Stop, Mark as played, Delete,
     * Download, Cancel download; on coming back the screen keeps a file that is there and drops
     * one that is gone.
     */
    @Test
    public void rowMenuDownloadsPlaysDeletesAndCancelsOnEachScreen() throws Exception {
        final AudioCacheService cache = TestHost.cacheService;
        final AudioService player = TestHost.audioService;
        for (final Class<? extends Activity> type : TestHost.SCREENS) {
            final String screen = type.getSimpleName();
            final String url = base + screen + ".mp3";
            player.setPlaylist(new Playlist.PlaylistExpander(screen + "/playlist_911139_647135_" + screen.substring(5), screen)
                    .addTracks(new String[]{url}, new String[]{"Remote"}, new String[]{""}, new String[]{"audio"}).build());
            final ActivityController<? extends Activity> controller = TestHost.open(type, null);
            final Activity activity = controller.get();
            TestHost.deliverStartedServices();

            choose(activity, 11); // Download and play
            assertNotNull(screen, downloadNotification());
            TestHost.deliverStartedServices();
            final File file = new File(cache.getFilePath(url));
            assertTrue(screen, file.exists() && (file.length() == AUDIO.length) && cache.getCacheItem(url).available);
            assertNull(screen, downloadNotification());
            assertTrue(screen, player.isPlaying() && !player.isStreaming());

            choose(activity, 16); // Pause
            TestHost.deliverStartedServices();
            assertTrue(screen, player.isPaused());
            choose(activity, 14); // Play
            TestHost.deliverStartedServices();
            assertTrue(screen, player.isPlaying());
            choose(activity, 17); // Stop
            TestHost.deliverStartedServices();
            assertTrue(screen, player.isStopped());
            cache.setProgress(url, 5000);
            choose(activity, 18); // Mark as played
            assertEquals(screen, 0, cache.getCacheItem(url).progress);

            controller.pause().stop().restart().resume();
            TestHost.deliverStartedServices();
            assertTrue(screen, cache.isReady(url));
            choose(activity, 19); // Delete download
            shadowOf(getMainLooper()).idle();
            assertFalse(screen, file.exists() || cache.getCacheItem(url).available);

            choose(activity, 12); // Download
            TestHost.deliverStartedServices();
            final File again = new File(cache.getFilePath(url));
            assertTrue(screen, again.exists() && cache.isReady(url));
            assertTrue(again.delete());
            controller.pause().stop().restart().resume();
            TestHost.deliverStartedServices();
            assertFalse(screen, cache.getCacheItem(url).available);

            choose(activity, 12); // Download, then Cancel download while it waits in the queue
            choose(activity, 13);
            TestHost.dropCacheBinds();
            final FileDownloader downloader = TestHost.service(FileDownloader.class);
            final Intent request = shadowOf(app).getNextStartedService();
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            downloader.onHandleIntent(request);
            shadowOf(getMainLooper()).idle();
            TestHost.deliverStartedServices();
            assertEquals(screen, CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
            assertFalse(screen, new File(cache.getFilePath(url)).exists());
            assertNull(screen, downloadNotification());
            controller.pause().stop().destroy();
        }
    }

    /**
     * Download and play on a screen whose playlist the player does not hold (it plays another
     * screen's): the player loads that playlist, takes the expanded one (not the one handed over
     * before the expansion) and plays the downloaded copy.
     */
    @Test
    public void downloadAndPlayTakesTheScreensPlaylistFromThePlayersOther() throws Exception {
        final AudioService player = TestHost.audioService;
        final String url = base + "remote.mp3";
        FeedArrays.put("Audio489994", new String[]{url, "track1.wav"}, new String[]{"Remote", "One"}, new String[]{"", ""}, new String[]{"audio", "audio"});
        ActivityController<? extends Activity> controller = TestHost.open(Audio480385.class, null);
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        TestHost.deliverStartedServices();
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();

        controller = TestHost.open(Audio489994.class, null);
        TestHost.deliverStartedServices();
        choose(controller.get(), 11); // Download and play
        TestHost.deliverStartedServices();
        assertEquals("Audio489994/playlist_911139_647135_489994", player.getPlaylist().id);
        assertEquals(2, player.getPlaylist().size());
        assertEquals("Remote", player.getNowPlayingText());
        assertTrue(player.isPlaying() && !player.isStreaming());
        controller.pause().stop().destroy();
    }

    /**
     * A download whose file the system removed while the app was not running is, once the saved
     * index is loaded in the new process, streamed from its url on each screen.
     */
    @Test
    public void aDownloadWhoseFileIsGoneAfterARestartIsStreamedOnEachScreen() throws Exception {
        for (final Class<? extends Activity> type : TestHost.SCREENS) {
            final String screen = type.getSimpleName();
            final String url = base + screen + ".mp3";
            FeedArrays.put(screen, new String[]{url}, new String[]{"Remote"}, new String[]{""}, new String[]{"audio"});
            AudioCacheService cache = TestHost.cacheService;
            cache.setCurrentFile(INDEX);
            cache.downloadFile(url);
            TestHost.deliverStartedServices();
            assertTrue(new File(cache.getFilePath(url)).delete());
            restart(cache);
            TestHost.start();

            final ActivityController<? extends Activity> controller = TestHost.open(type, null);
            TestHost.deliverStartedServices();
            ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
            TestHost.deliverStartedServices();
            assertTrue(screen, TestHost.audioService.isStreaming());
            controller.pause().stop().destroy();
            AudioCacheService.registerMap(INDEX, null);
            TestHost.start();
        }
    }

    /**
     * A download whose file the system removed while the process lives is, once the screen's
     * expandable playlist is in place again from its manager, streamed from its url on each screen.
     */
    @Test
    public void aDownloadWhoseFileIsGoneIsStreamedOnceTheManagersPlaylistIsInPlace() throws Exception {
        final AudioCacheService cache = TestHost.cacheService;
        for (final Class<? extends Activity> type : TestHost.SCREENS) {
            final String screen = type.getSimpleName();
            final String url = base + screen + ".mp3";
            FeedArrays.put(screen, new String[]{url, base + "feed.xml"}, new String[]{"Remote", "Feed"}, new String[]{"", ""}, new String[]{"audio", "feed"});
            ActivityController<? extends Activity> controller = TestHost.open(type, null);
            TestHost.deliverStartedServices();
            choose(controller.get(), 12); // Download
            TestHost.deliverStartedServices();
            controller.pause().stop().destroy();
            assertTrue(screen, new File(cache.getFilePath(url)).delete());

            controller = TestHost.open(type, null);
            TestHost.deliverStartedServices();
            assertFalse(screen, cache.getCacheItem(url).available);
            ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
            TestHost.deliverStartedServices();
            assertTrue(screen, TestHost.audioService.isStreaming());
            controller.pause().stop().destroy();
        }
    }

    /**
     * A download that sends no request (already cached, no network) leaves no notification; an
     * HTML answer is refused as an error and leaves no file.
     */
    @Test
    public void downloadRefusesHtmlAndShowsNotificationOnlyWhileFetching() throws Exception {
        final AudioCacheService cache = TestHost.cacheService;
        cache.setCurrentFile(INDEX);
        TestHost.deliverStartedServices();
        final String url = base + "track.mp3";
        assertTrue(cache.downloadFile(url));
        TestHost.deliverStartedServices();
        assertTrue(cache.isReady(url));

        assertTrue(cache.downloadFile(url));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());
        final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(base + "other.mp3"));
        assertNull(downloadNotification());
        shadowOf(network).setActiveNetworkInfo(connected);

        final String page = base + "page.html";
        assertTrue(cache.downloadFile(page));
        TestHost.deliverStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(cache.isReady(page) || new File(cache.getFilePath(page)).exists());
        assertNull(downloadNotification());
    }

    /**
     * An index kept per screen (Audio489992_cache.dat) is merged into the shared one and deleted;
     * the merged index is saved when the service ends and loaded back by the next one, keeping what
     * was gathered before.
     */
    @Test
    public void cacheIndexIsMergedSavedAndLoadedAcrossRestarts() throws Exception {
        final String url = base + "track.mp3";
        AudioCacheService cache = TestHost.cacheService;
        cache.setCurrentFile("Audio489992_cache.dat");
        TestHost.deliverStartedServices();
        cache.downloadFile(url);
        TestHost.deliverStartedServices();
        final String path = cache.getFilePath(url);
        assertTrue(app.getFileStreamPath("Audio489992_cache.dat").exists());

        cache = restart(cache);
        cache.setCurrentFile(INDEX);
        cache.loadIfNeeded("Audio489992_cache.dat");
        TestHost.deliverStartedServices();
        assertTrue(cache.isReady(url));
        assertFalse(app.getFileStreamPath("Audio489992_cache.dat").exists());

        cache = restart(cache);
        assertTrue(app.getFileStreamPath(INDEX).exists());
        // An entry gathered before the index is chosen is kept.
        cache.setAvailable(base + "gathered.mp3", false);
        cache.setCurrentFile(INDEX);
        TestHost.deliverStartedServices();
        assertTrue(cache.isDownloaded(base + "gathered.mp3"));
        assertTrue(cache.isReady(url));
        assertEquals(path, cache.getFilePath(url));
    }

    /** Ends the service (it saves its index) and the process (the map registry goes), then starts a new one. */
    private static AudioCacheService restart(final AudioCacheService cache) throws Exception {
        cache.onDestroy();
        TestHost.deliverStartedServices();
        AudioCacheService.registerMap(INDEX, null);
        AudioCacheService.registerMap("Audio489992_cache.dat", null);
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static Object downloadNotification() {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** Picks the entry of that group in the first row's context menu. */
    private static void choose(final Activity screen, final int group) {
        assertTrue("menu entry of group " + group, TestHost.chooseFromRowMenu(screen, 0, item -> item.getGroupId() == group));
        shadowOf(getMainLooper()).idle();
    }
}
