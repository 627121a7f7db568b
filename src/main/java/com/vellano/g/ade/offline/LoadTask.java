package com.vellano.g.ade.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, so a screen can keep the running one in one field and cancel it.
 * P is the execute parameter; each subclass hands its result to its listener in onPostExecute, on
 * the main thread, and not at all once cancelled.
 */
abstract class LoadTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTrackInfo(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
