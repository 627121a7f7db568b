/*
 * Drives the set-as-sound flow on every screen: choose long-presses the first row and picks a menu
 * entry, TestHost.deliverStartedServices runs the SetRingtoneService intents that were started,
 * and assertDefaultOnlyFor reads back the three system defaults and the media row behind the one
 * that was set. setUp mounts storage and grants the storage permission, so the plain path needs no
 * prompts. The permission test withholds write-settings and storage to walk the settings screen
 * (request 50) and the storage request (codes 1 to 3). The last test starts the service directly
 * against a local HTTP server for the cached, downloaded and missing cases.
 */
package com.vellano.g.ade.offline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's Ringtone / Notification sound / Alarm sound entries on each screen, through the
 * write-settings and storage steps, to SetRingtoneService copying the audio and setting the default.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * ENTRIES, TYPES, FOLDERS and FLAGS are parallel: index t is 0 for ringtone, 1 for
     * notification and 2 for alarm in all four.
     */
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;

    @Before
    public void setUp() {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Storage starts out mounted; the refusal test removes it for one choice and then restores
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
    }

    @Test
    public void eachEntryOfEachScreenSetsTheBundledTrackAsThatSound() throws Exception {
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            final Activity activity = open(screen);
            // The first row's bundled file is track1.wav in the asset folder named after the
            // screen; the new default must hold exactly these bytes.
            final byte[] asset = read(app.getAssets().open(screen.getSimpleName() + "/track1.wav"));
            for (int t = 0; t < 3; t++) {
                // All three defaults are cleared, so assertDefaultOnlyFor can require the other
                // two to stay null.
                clearDefaults();
                assertTrue(choose(activity, ENTRIES[t]));
                // Started services run only when delivered here; until then no default changes.
                TestHost.deliverStartedServices();
                assertDefaultOnlyFor(t, asset);
            }
        }
    }

    @Test
    public void permissionStepsFinishInTheirCallbacksAndARefusalSetsNothing() throws Exception {
        final AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            clearDefaults();
            // With storage denied and write-settings errored, choosing Alarm sound begins at the
            // write-settings question.
            shadowOf(app).denyPermissions(STORAGE);
            writeSettings(ops, AppOpsManager.MODE_ERRORED);
            final Activity activity = open(screen);
            final byte[] asset = read(app.getAssets().open(screen.getSimpleName() + "/track1.wav"));
            // Write-settings refused on the system screen: the request is dropped, even if access comes later.
            choose(activity, ENTRIES[2]);
            final Intent settings = confirmAndTakeSettingsScreen(activity);
            // A cancelled result drops the request, so a later OK for the same intent, with access
            // now allowed, must lead to no storage request.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            writeSettings(ops, AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            assertNull(screen.getSimpleName(), shadowOf(activity).getLastRequestedPermission());
            // Allowed there: the storage request follows (code 3 = alarm); a denial sets nothing.
            writeSettings(ops, AppOpsManager.MODE_ERRORED);
            choose(activity, ENTRIES[2]);
            final Intent again = confirmAndTakeSettingsScreen(activity);
            writeSettings(ops, AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
            // The request code for alarm is 3, the same as t + 1 in the loop below.
            answerStorageRequest(activity, 3, PackageManager.PERMISSION_DENIED);
            TestHost.deliverStartedServices();
            // A denied storage permission leaves the alarm default unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            // Granted: each code finishes its own sound.
            for (int t = 0; t < 3; t++) {
                clearDefaults();
                choose(activity, ENTRIES[t]);
                // Write-settings has been allowed since the last settings result, so each choice
                // goes straight to the storage request with code t + 1.
                answerStorageRequest(activity, t + 1, PackageManager.PERMISSION_GRANTED);
                TestHost.deliverStartedServices();
                assertDefaultOnlyFor(t, asset);
            }
        }
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() throws Exception {
        final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (final Class<? extends Activity> screen : TestHost.SCREENS) {
            final Activity activity = open(screen);
            // The screen's private playlist field is read by reflection; item 0 is the row that
            // choose presses.
            final Field field = screen.getDeclaredField("playlist");
            field.setAccessible(true);
            final AudioItem item = ((Playlist) field.get(activity)).getItem(0);
            // A stream source must be refused with a toast naming the notification sound, before
            // any service starts.
            item.source = AudioItem.Source.STREAM;
            choose(activity, ENTRIES[1]);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            item.source = AudioItem.Source.FILE;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(activity, ENTRIES[2]);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Storage is mounted again because setUp runs only once for all the screens in this
            // loop.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // With no phone type, the menu has no Ringtone entry, so choose finds nothing and
            // returns false.
            assertFalse(screen.getSimpleName(), choose(activity, ENTRIES[0]));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            // open() drained the screen's own start-up intents, so any started service here could
            // only come from the refused choices.
            assertNull(screen.getSimpleName(), shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void serviceTakesTheCachedCopyOrDownloadsAndReportsAFailure() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = "downloaded".getBytes("UTF-8");
            final boolean found = exchange.getRequestURI().getPath().equals("/remote.mp3");
            // Only /remote.mp3 answers 200 with the body "downloaded"; any other path gets 404,
            // and -1 means no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final List<Intent> results = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter may list more categories than an intent carries, so this also matches
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                results.add(intent);
            }
        }, filter);
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final File cached = File.createTempFile("cached", ".mp3");
            Files.write(cached.toPath(), "cached".getBytes("UTF-8"));
            final AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(base + "cached.mp3", cached.getPath());
            map.setAvailable(base + "cached.mp3", true);
            // The map marks the cached URL as available at the temporary file, and the service
            // reads maps registered under this name.
            AudioCacheService.registerMap("audio_cache.dat", map);
            clearDefaults();
            setRemote(base + "cached.mp3");
            // The server would answer 404 for /cached.mp3, so a default holding "cached" proves
            // the cached copy was used rather than a download.
            assertDefaultOnlyFor(0, "cached".getBytes("UTF-8"));
            setRemote(base + "remote.mp3");
            assertDefaultOnlyFor(0, "downloaded".getBytes("UTF-8"));
            setRemote(base + "missing.mp3");
            // Three calls give three broadcasts, in order: set, set, then an error whose message
            // names the missing file.
            assertEquals(3, results.size());
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(1).getAction());
            assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(2).getAction());
            assertTrue(results.get(2).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.mp3"));
            // The failed download leaves the previous ringtone, the downloaded one, in place.
            assertDefaultOnlyFor(0, "downloaded".getBytes("UTF-8"));
        } finally {
            // The map is unregistered and the server stopped even when an assertion fails, so
            // other tests do not see them.
            AudioCacheService.registerMap("audio_cache.dat", null);
            server.stop(0);
        }
    }

    /**
     * Starts the service directly, as the screens would, for a ringtone in the Audio480385 folder,
     * and runs it at once.
     */
    private void setRemote(final String url) throws Exception {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Remote", "", AudioItem.Source.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio480385");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        TestHost.deliverStartedServices();
    }

    /** Opens a screen; the intents its start-up sends to other services are not this job's. */
    private Activity open(final Class<? extends Activity> screen) {
        final Activity activity = TestHost.open(screen, null).get();
        // Each call removes one queued intent; looping until null empties the queue, so later
        // checks see only intents that the choices started.
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        return activity;
    }

    /** Long-presses the first row and picks an entry of its context menu; false when the menu lacks it. */
    private static boolean choose(final Activity activity, final int entry) {
        // Matches menu items by title against the entry's string on the first row (index 0).
        final boolean found = TestHost.chooseFromRowMenu(activity, 0, item -> activity.getString(entry).contentEquals(item.getTitle()));
        // The menu handler's posted work runs here, before the caller inspects dialogs, requests
        // or services.
        shadowOf(getMainLooper()).idle();
        return found;
    }

    /** Accepts the write-settings question; returns the system screen the app opened for code 50. */
    private static Intent confirmAndTakeSettingsScreen(final Activity activity) {
        // android.R.id.button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // The settings screen must target this app's own package.
        assertEquals(Uri.parse("package:com.vellano.g.ade.offline"), started.intent.getData());
        return started.intent;
    }

    /** Answers the storage request the screen made, through the system's permission screen. */
    private static void answerStorageRequest(final Activity activity, final int code, final int answer) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The result is built in the form the system permission screen returns it, with the
        // requested names and one answer for the single permission.
        final Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer});
        // Delivering the result to the activity that the request started runs the screen's
        // permission callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
    }

    private void writeSettings(final AppOpsManager ops, final int mode) {
        // Sets the write-settings operation for this process's uid and this app's package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void clearDefaults() {
        for (final int type : TYPES) {
            RingtoneManager.setActualDefaultRingtoneUri(app, type, null);
        }
    }

    /** Only type t has a default: the media row the service added, flagged as that type, its file in the type's folder. */
    private void assertDefaultOnlyFor(final int t, final byte[] content) throws Exception {
        for (int u = 0; u < 3; u++) {
            // The default for u must be set exactly when u equals t; the message names the
            // expected folder and u.
            assertEquals(FOLDERS[t] + " " + u, u == t, RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[u]) != null);
        }
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[t]);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The DATA column gives the path of the file that the service wrote.
            final File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // For t = 0 the parent folder must be named Environment.DIRECTORY_RINGTONES,
            // "Ringtones".
            assertEquals(FOLDERS[t], file.getParentFile().getName());
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            for (int u = 0; u < 3; u++) {
                // The row's IS_RINGTONE, IS_NOTIFICATION and IS_ALARM flags must be 1 for type t
                // only and 0 for the other two.
                assertEquals(u == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(FLAGS[u])));
            }
        }
    }

    /**
     * Reads the stream to the end in 8 KB chunks and closes it through try-with-resources.
     */
    private static byte[] read(final InputStream in) throws Exception {
        try (InputStream stream = in) {
            final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
