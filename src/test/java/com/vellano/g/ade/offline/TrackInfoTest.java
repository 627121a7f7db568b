/*
 * Tests Track info on each of the three screens. Every test puts a playlist on the player, opens a
 * screen, long-presses a row, waits out the progress dialog and reads the visible texts of the
 * info dialog. Local HTTP servers stand in for stations and remote files. They answer with a
 * status page, an error, a dropped connection or a reply held on the latch. Shadowed metadata
 * supplies the tags. The helpers run in order: open, then chooseTrackInfo, then trackInfo. The
 * static controller they share is what lets the restore test recreate the screen it opened.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * Track info from a row's context menu. The rows are the screen's own playlist as the player
 * holds it: a screen adopts the player's playlist when it has the screen's id, which is how a
 * playlist with a stream or a remote file gets onto a screen without changing the shipped arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Set by open on every call, so recreate acts on the screen opened last, and controller.get()
     * gives the recreated activity.
     */
    private static ActivityController<? extends Activity> controller;
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Holds the slow server's handler until counted down, here or in stopServers.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServers() {
        // Counted down before stopping, so a handler still blocked in await returns. With a delay
        // of 0, stop does not wait for open exchanges.
        this.release.countDown();
        for (final HttpServer server : this.servers) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoFromEachScreensContextMenu() throws Exception {
        // The body's numbers show up in the dialog as listeners 12 (9 unique), peak 30, max 100
        // and bitrate 128. The trailing text, comma and all, becomes the song line.
        final String station = serve(exchange -> answer(exchange, 200, "<html><body>12,1,30,100,9,128,Song, with comma</body></html>"));
        // Robolectric keys a file descriptor by the descriptor and its offset; each asset has its own offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The remote file's tags are keyed by its URL. Only a year is given, so only Year shows
        // for row 2.
        addMetadata(station + "/file.mp3", METADATA_KEY_YEAR, "1999");
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            // Each screen ships its own track1.wav under a folder named after the class, so each
            // gets its own offset key and its own tags.
            try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(screen.getSimpleName() + "/track1.wav")) {
                final DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                addMetadata(tagged, METADATA_KEY_ARTIST, "Ann");
                addMetadata(tagged, METADATA_KEY_ALBUM, "First");
                addMetadata(tagged, METADATA_KEY_YEAR, "2001");
            }
            // Rows 0 to 2 are a bundled file, a live stream and a remote file with an empty title
            // and description.
            final Activity activity = open(screen, file("track1.wav", "Bundled", "A bundled file"),
                    stream(station + "/live", "Radio", "A live stream"), file(station + "/file.mp3", "", ""));

            assertEquals(screen.getSimpleName(), "Bundled|Artist|Ann|Album|First|Year|2001|Description|A bundled file|", trackInfo(activity, 0));
            assertEquals(screen.getSimpleName(), "Radio\n\nSong, with comma|Station|Status: online\nListeners: 12 (9 unique)\n"
                    + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps|Description|A live stream|", trackInfo(activity, 1));
            // An empty title shows the no-title text. An empty description hides the Description
            // pair.
            assertEquals(screen.getSimpleName(), "This track has no title.|Year|1999|", trackInfo(activity, 2));
        }
    }

    @Test
    public void failuresShowTheInfoWithoutMetadataAndAFailedStreamIsNotFetchedAgain() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        // Closes without sending a response, so every fetch of this stream fails, and each attempt
        // is counted.
        final String dead = serve(exchange -> {
            fetches.incrementAndGet();
            exchange.close();
        });
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            // missing.wav is not among the assets, so its metadata cannot be read and only title
            // and description remain.
            final Activity activity = open(screen, stream(dead + "/live", "Dead radio", "Gone"), file("missing.wav", "Lost", "Not shipped"));
            final int before = fetches.get();
            assertEquals(screen.getSimpleName(), "Dead radio|Description|Gone|", trackInfo(activity, 0));
            final int after = fetches.get();
            // The first Track info did hit the server. The next assertion shows that a second one
            // reuses the failure without fetching again.
            assertTrue(screen.getSimpleName(), after > before);
            assertEquals(screen.getSimpleName(), "Dead radio|Description|Gone|", trackInfo(activity, 0));
            assertEquals(screen.getSimpleName(), after, fetches.get());
            assertEquals(screen.getSimpleName(), "Lost|Description|Not shipped|", trackInfo(activity, 1));
        }
    }

    /** Turned while a bundled track's info loads and before its playlist is loaded again: the info still shows. */
    @Test
    public void trackInfoRestoredBeforeThePlaylistIsLoadedShowsTheTrack() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            chooseTrackInfo(open(screen, file("track1.wav", "Bundled", "A bundled file")), 0);
            // Marks the playlist as still loading, so the recreated screen restores the dialog
            // before it has loaded the playlist again.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.vellano.g.ade.offline." + screen.getSimpleName()
                    + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            // The platform restores the progress dialog, creating and preparing it; Robolectric does not.
            controller.get().showDialog(3);
            // Polls for up to 500 × 10 ms = 5 s, idling the main looper so the load's results get
            // posted, until the progress dialog gives way.
            for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            assertEquals(screen.getSimpleName(), "Bundled|Description|A bundled file|",
                    texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        // Holds the answer until release is counted down. By then the progress dialog has been
        // cancelled on every screen.
        final String slow = serve(exchange -> {
            try {
                this.release.await();
            }
            catch (InterruptedException ignored) {
            }
            answer(exchange, 200, "1,1,1,1,1,64,Late");
        });
        final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            final Activity activity = open(screen, stream(slow + "/live", "Slow radio", ""));
            final Dialog progress = chooseTrackInfo(activity, 0);
            final AsyncTask<?, ?, ?> task = task(activity);
            // Cancelling the dialog must cancel the screen's task and close the dialog. Idling
            // runs the cancel listener.
            progress.cancel();
            shadowOf(getMainLooper()).idle();
            assertTrue(screen.getSimpleName(), task.isCancelled());
            assertFalse(progress.isShowing());
            tasks.add(task);
        }
        // Lets the held responses go and waits for every task to finish. The last dialog is still
        // a progress dialog, so no late answer opened an info dialog.
        this.release.countDown();
        for (int i = 0; i < 500 && tasks.stream().anyMatch(task -> task.getStatus() != AsyncTask.Status.FINISHED); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void metadataTaskReportsEachFailureThenNull() throws Exception {
        final String notFound = serve(exchange -> answer(exchange, 404, "none"));
        final String notStatus = serve(exchange -> answer(exchange, 200, "<html><body>It works</body></html>"));
        // No server runs here, and the listener gets -1. A 404 reports its HTTP code, and a 200
        // page without status fields reports -2. Each failure is followed by
        // onShoutcastInfo(null), recorded as "null|".
        assertEquals("-1 icy://127.0.0.1/live|null|", fetch("icy://127.0.0.1/live"));
        assertEquals("404 " + notFound + "/live|null|", fetch(notFound + "/live"));
        assertEquals("-2 " + notStatus + "/live|null|", fetch(notStatus + "/live"));
    }

    private static String fetch(final String url) throws Exception {
        final StringBuilder calls = new StringBuilder();
        // Records each callback in the order it arrives, one entry per call, each ending in '|'.
        final MetadataTask task = new MetadataTask(new TrackListeners.DownloadListener() {
            @Override
            public void onShoutcastInfo(final ShoutcastInfo info) {
                calls.append(info).append('|');
            }

            @Override
            public void onError(final String failed, final int code) {
                calls.append(code).append(' ').append(failed).append('|');
            }
        });
        task.execute(url);
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return calls.toString();
    }

    private static AudioItem file(final String url, final String title, final String description) {
        return new AudioItem(url, title, description, AudioItem.Source.FILE);
    }

    private static AudioItem stream(final String url, final String title, final String description) {
        return new AudioItem(url, title, description, AudioItem.Source.STREAM);
    }

    /** Opens the screen while the player holds a playlist with the screen's id and the given rows. */
    private static Activity open(final Class<? extends Activity> screen, final AudioItem... rows) {
        // Clears broadcast receivers and creates fresh service instances, so nothing from an
        // earlier screen or test hears this one.
        TestHost.start();
        final String folder = screen.getSimpleName();
        // The id joins the folder to a suffix cut from the class name: "Audio480385".substring(5)
        // gives "480385". A matching id is what makes the screen adopt these rows.
        final Playlist playlist = new Playlist(folder + "/playlist_911139_647135_" + folder.substring(5), new ArrayList<>(Arrays.asList(rows)));
        playlist.folder = folder;
        TestHost.audioService.setPlaylist(playlist);
        controller = TestHost.open(screen, null);
        return controller.get();
    }

    /** Long-presses the row and picks "Track info"; returns the progress dialog that shows. */
    private static Dialog chooseTrackInfo(final Activity activity, final int row) {
        final String trackInfo = activity.getString(R.string.audio_context_menu_track_info);
        // Matches the menu entry by its title string. The assertion fails if the menu has no Track
        // info entry.
        assertTrue(TestHost.chooseFromRowMenu(activity, row, item -> trackInfo.contentEquals(item.getTitle())));
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already show when the click returns, before any posted work
        // runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Runs Track info on the row and returns the visible texts of the info dialog, each followed by '|'. */
    private static String trackInfo(final Activity activity, final int row) throws Exception {
        final Dialog progress = chooseTrackInfo(activity, row);
        // Waits up to 5 s for another dialog to replace the progress dialog, idling so the task's
        // results reach the screen.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        final Dialog info = ShadowDialog.getLatestDialog();
        // The progress dialog is removed (Robolectric's removeDialog forgets a dialog without dismissing it).
        assertTrue(info.isShowing() && shadowOf(activity).getDialogById(3) == null);
        final String texts = texts(info.findViewById(R.id.scrollview));
        // Robolectric prepares a managed dialog only when it creates it; the platform prepares it on
        // every showDialog. Removing it lets the next showDialog(2) prepare it as the platform would.
        activity.removeDialog(2);
        return texts;
    }

    /**
     * Each screen class keeps its info task in a differently named field. Audio489994 calls it
     * trackInfoTask.
     */
    private static AsyncTask<?, ?, ?> task(final Activity activity) {
        if (activity instanceof Audio480385) {
            return ((Audio480385) activity).infoTask;
        }
        return activity instanceof Audio489992 ? ((Audio489992) activity).infoTask : ((Audio489994) activity).trackInfoTask;
    }

    /**
     * Walks the tree depth first and keeps only visible TextViews. An invisible group drops its
     * whole subtree, so hidden label and value pairs leave no trace.
     */
    private static String texts(final View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        final StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    /**
     * The length sent is the UTF-8 byte count, so the body and its Content-Length match even for
     * non-ASCII text.
     */
    private static void answer(final HttpExchange exchange, final int code, final String page) throws IOException {
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String serve(final HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port. The base URL returned carries that port, and
        // the server is stopped after the test.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        this.servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
