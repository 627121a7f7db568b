package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the entry becomes
 * available at the downloaded path, in state DOWNLOADED, and the file is saved. Tells SAVED or
 * ERROR with all of the request's extras. Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_SAVED = "com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.vellano.g.ade.offline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.vellano.g.ade.offline.extra.KEY";
    static final String EXTRA_PATH = "com.vellano.g.ade.offline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = request.getStringExtra(EXTRA_KEY);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            }
            map.setAvailable(key, true);
            map.setPath(key, request.getStringExtra(EXTRA_PATH));
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException e) {
            action = BROADCAST_ERROR;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
