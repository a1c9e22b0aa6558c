/*
 * Acts only on SET_DOWNLOADED requests, which are named by key, and writes the download's path, a
 * set flag and the DOWNLOADED state into the cache file named in the request.
 */
package com.mivorio.dev137436.app236001;

import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in the cache file it was made for, when that file is not the
 * current one any more.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app236001.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.mivorio.dev137436.app236001.extra.KEY");
    }

    @Override
    void handle(Intent intent, String key) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.AUDIO_CACHE_FILENAME");
        save(intent, filename, () -> {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With no registered map, the file's items are read into a map used only for this
            // write, or the map starts empty when the file is missing, so only the file records
            // the download.
            if (map == null) {
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    map.read(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev137436.app236001.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            return map;
        });
    }
}
