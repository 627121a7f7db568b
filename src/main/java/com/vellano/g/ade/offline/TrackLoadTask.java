package com.vellano.g.ade.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) track and passes them, or null when they cannot
 * be read, to InfoListener.onTrackInfo.
 */
final class TrackLoadTask extends LoadTask<String> {
    private final InfoListener listener;

    TrackLoadTask(final InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        final String url = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTrackInfo(retriever);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        this.listener.onTrackInfo((TrackInfo) result);
    }
}
