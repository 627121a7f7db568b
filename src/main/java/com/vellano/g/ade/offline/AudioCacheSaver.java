package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to the app's file of that name,
 * then tells SAVED, or ERROR. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.vellano.g.ade.offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.vellano.g.ade.offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = BROADCAST_ERROR;
        try {
            if (map != null) {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            }
        } catch (IOException | JSONException e) {
            // Told as ERROR.
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to the app's file of that name.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        final byte[] bytes = map.toJson().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * The quiet notification shown while the cache index is written, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .build();
    }
}
