/*
 * Passes download events for one AudioItem on to the outer Audio489994: Shoutcast info opens its
 * track-info display for that item, and some error codes store the failing URL in lastBadUrl.
 */
package com.vellano.g.ade.offline;

final class AudioItemLoadListener implements TrackListeners.DownloadListener {
    final Audio489994 outer;
    final AudioItem item;

    AudioItemLoadListener(Audio489994 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these error codes record the failing URL.
        if (code == -3 || code == -1)
            outer.lastBadUrl = url;
    }
}
