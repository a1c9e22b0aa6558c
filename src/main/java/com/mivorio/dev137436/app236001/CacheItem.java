/*
 * A mutable record of volatile fields whose defaults are an empty path, no flag, READY and zero
 * progress; empty() returns a new instance on each call.
 */
package com.mivorio.dev137436.app236001;

/**
 * One item of the audio cache: the path of its file, whether that file is downloaded (its flag),
 * its state and its progress.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String path = "";
    volatile boolean flag;
    volatile CacheState state = CacheState.READY;
    volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
