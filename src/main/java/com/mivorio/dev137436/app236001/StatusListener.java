/*
 * The callback that AudioCacheMap.setState calls with a key and its new state.
 */
package com.mivorio.dev137436.app236001;

/**
 * Told when a cache item's state changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
