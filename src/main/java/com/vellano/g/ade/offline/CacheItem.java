package com.vellano.g.ade.offline;

/**
 * One entry of the offline audio cache: its state, whether its file is usable, the file's path and
 * a playback position.
 */
public class CacheItem {

    /**
     * Download and playback states of an entry. The names are broadcast and saved as they are.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean available;
    public String path = "";
    public int progress;

    /**
     * A new entry with no state, no file and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
