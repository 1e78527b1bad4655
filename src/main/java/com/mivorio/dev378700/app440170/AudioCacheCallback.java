package com.mivorio.dev378700.app440170;

/**
 * Implemented by AudioCacheService. Its Listener hears of every change of a cache item's status.
 */
public interface AudioCacheCallback {
    interface Listener {
        void onItemStatusChanged(String url, CacheItem.Status status);
    }
}
