package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * to the media store and sets it. Tells RINGTONE_SET, or ERROR with a message.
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
        final int type = request.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            final File file = copy(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final ContentResolver resolver = getContentResolver();
            // A copy set before under the same path is replaced, row and all.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getPath()});
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Not added to the media store: " + file.getPath());
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track's audio into the shared Ringtones, Notifications or Alarms folder, under the
     * last path segment of its url.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) return getAssets().open(folder + "/" + item.url);
        final AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if ((map != null) && map.isReady(item.url)) return new FileInputStream(map.getFilePath(item.url));
        return new URL(item.url).openStream();
    }
}
