/*
 * Per-key reads and writes of cache items, file deletion and download start, all of which a client
 * bound to the audio cache service can call.
 */
package com.mivorio.dev137436.app236001;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheController {
    boolean hasItem(String key);

    CacheItem getItem(String key);

    String getItemPath(String key);

    boolean isCached(String key);

    boolean deleteFile(String key);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    boolean startDownload(String key);
}
