/*
 * Handles each load request on the IntentService's worker thread, one at a time: it checks that
 * the named file exists, parses it through read and AudioCacheMap.fromJson, and registers the map.
 * It answers with one local broadcast whose action gives the outcome. The reply echoes the file
 * name and the merge-and-delete flag so its receiver can match it to the request.
 */
package com.vellano.g.ade.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService under the
 * file's name, then tells LOADED; FILE_NOT_FOUND or ERROR when it cannot. The file is left in place.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.vellano.g.ade.offline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.vellano.g.ade.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.vellano.g.ade.offline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.vellano.g.ade.offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String filename = request.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing file is reported apart from a damaged one.
        if (!getFileStreamPath(filename).exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerMap(filename, read(this, filename));
                action = BROADCAST_LOADED;
            } catch (IOException | JSONException e) {
                // Nothing is registered on failure, so this service leaves any map already held
                // under this name as it was.
                action = BROADCAST_ERROR;
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request has no flag; this service only passes it on and does
        // not act on it.
        result.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The map saved in the app's file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            // Reads 8 KB at a time until read returns -1, holding the whole file in memory before
            // it is parsed.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }
}
