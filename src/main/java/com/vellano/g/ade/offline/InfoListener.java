package com.vellano.g.ade.offline;

/**
 * Receives the tags TrackLoadTask or AssetLoadTask read, on the main thread; null when they could
 * not be read.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
