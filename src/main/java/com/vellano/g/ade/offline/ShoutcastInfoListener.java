/*
 * Download callback bound to one AudioItem: it forwards Shoutcast stream info to the owning
 * Audio480385 through showTrackInfo. Error types -1 and -3 record the failing URL in its
 * lastBadUrl, and other errors are ignored.
 */
package com.vellano.g.ade.offline;

final class ShoutcastInfoListener implements TrackListeners.DownloadListener {
    final Audio480385 outer;

    final AudioItem item;

    ShoutcastInfoListener(Audio480385 audio480385, AudioItem audioItem) {
        this.outer = audio480385;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                this.outer.lastBadUrl = url;
                return;
            default:
                return;
        }
    }
}
