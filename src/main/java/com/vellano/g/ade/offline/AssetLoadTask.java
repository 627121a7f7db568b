/*
 * Reads an asset's tags off the caller's thread: doInBackground opens a MediaMetadataRetriever
 * over the descriptor's byte range and builds the result with LoadTask's readTrackInfo, and
 * onPostExecute hands it to the listener.
 */
package com.vellano.g.ade.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and passes them, or null when they cannot be read, to
 * InfoListener.onTrackInfo. Closes the descriptor.
 */
final class AssetLoadTask extends LoadTask<AssetFileDescriptor> {
    private final InfoListener listener;

    AssetLoadTask(final InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... assets) {
        final AssetFileDescriptor asset = assets[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover just a slice of
            // the packaged file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTrackInfo(retriever);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
            try {
                asset.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        this.listener.onTrackInfo((TrackInfo) result);
    }
}
