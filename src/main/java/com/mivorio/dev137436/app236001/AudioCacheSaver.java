/*
 * Saves, through save, the map registered under the requested file name, and answers ERROR when no
 * map is registered under that name.
 */
package com.mivorio.dev137436.app236001;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Writes the map registered under a file name to that file.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", EXTRA_FILENAME);
    }

    @Override
    void handle(Intent intent, String filename) {
        save(intent, filename, () -> {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // save catches this as an IOException, so a missing map becomes an ERROR broadcast
                // with this message.
                throw new FileNotFoundException("No audio cache map for " + filename);
            }
            return map;
        });
    }
}
