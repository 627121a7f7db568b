package com.vellano.g.ade.offline;

/**
 * Holds the listener MetadataTask reports to.
 */
final class TrackListeners {
    private TrackListeners() {
    }

    /**
     * Both calls come on the main thread. After a failure onError comes first, then
     * onShoutcastInfo(null).
     */
    interface DownloadListener {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * code is -1 for a bad url, -2 for an answer that is not a status page, -3 when the server
         * does not answer, else the HTTP status of the answer.
         */
        void onError(String url, int code);
    }
}
