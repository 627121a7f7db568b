/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and sound type from the intent, open picks where the audio comes from, and
 * copy streams it to its destination. Before Android 10 that destination is a file the code
 * creates itself; from Android 10 on it is the output the media store hands back after insert. Any
 * IOException or RuntimeException along the way becomes the error broadcast, so a listener hears
 * one of the two actions per request.
 */
package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (the bundled
 * file, the offline cache's copy, or a download) into the shared folder for that sound type, adds it
 * to the media store (which makes the file itself since Android 10) and sets it. Tells RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.vellano.g.ade.offline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.vellano.g.ade.offline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.vellano.g.ade.offline.extra.ERROR_MESSAGE";

    static final String BROADCAST_RINGTONE_SET = "com.vellano.g.ade.offline.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.SetRingtoneService.ERROR";

    /**
     * The cache file the screens make current in AudioCacheService.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final AudioItem item = request.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = request.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        final int type = request.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, an unknown value included, lands in the
        // ringtones folder.
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // An item url of "media/song.mp3" yields "song.mp3", used both as the file name and to
        // guess the MIME type.
        final String name = Uri.parse(item.url).getLastPathSegment();
        Intent result;
        // The try-with-resources closes the source stream whether copying succeeds or fails; copy
        // closes only its output.
        try (InputStream in = open(item, folder)) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file extension alone and can be null when the extension
            // is not recognised.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the shared folder and hands it out to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                // Before Android 10 the bytes are written first, and the row inserted below then
                // points at this file through DATA.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                // A copy set before under the same path is replaced, row and all.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {file.getPath()});
            }
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri is turned into an IOException so it reaches the error broadcast like any
            // other failure.
            if (uri == null) throw new IOException("Not added to the media store: " + name);
            // From Android 10 the row has to exist before its file can be opened, so the copy
            // comes after insert here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) copy(in, resolver.openOutputStream(uri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category on an
        // intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Takes ownership of out and closes it when done, but leaves in open for its caller; data
     * moves in 16 KiB chunks until end of stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream stream = out) {
            final byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                stream.write(buffer, 0, count);
            }
        }
    }

    /**
     * The sources are tried in order: a bundled asset under folder, then the cached file if the
     * map exists and marks the url ready, and otherwise a network download of the url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) return getAssets().open(folder + "/" + item.url);
        final AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if ((map != null) && map.isReady(item.url)) return new FileInputStream(map.getFilePath(item.url));
        return new URL(item.url).openStream();
    }
}
