package com.vellano.g.ade.offline;

/**
 * The offline audio cache as the screens hold it. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every state set on a cache entry, with the entry's key (its url).
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
