/*
 * Handles a load request on the worker: it skips a marked merge source or a missing file, reads
 * the file into a map and answers FILE_NOT_FOUND, ERROR or LOADED.
 */
package com.mivorio.dev137436.app236001;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file into the map registered under its name, or into a new map that it
 * registers.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", EXTRA_FILENAME);
    }

    @Override
    void handle(Intent intent, String filename) {
        File file = getFileStreamPath(filename);
        // A merge source that AudioCacheService has marked as not found is not tried again.
        boolean marked = intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.MERGE_AND_DELETE", false)
                && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean(AudioCacheService.PREF_NOT_FOUND_PREFIX + filename, false);
        if (marked || !file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }

        // Reading into a map that is already registered keeps its existing items, since read only
        // adds keys it lacks; a new map is registered only after a full read that was not
        // cancelled.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        boolean created = map == null;
        if (created) {
            map = new AudioCacheMap(null);
        }
        try {
            map.read(file);
        } catch (IOException e) {
            // A new map is dropped here, but a registered one keeps the lines read before the
            // failure.
            broadcastError(intent, e);
            return;
        }
        if (!cancelled) {
            if (created) {
                AudioCacheService.registerMap(filename, map);
            }
            broadcast("LOADED", intent);
        }
    }
}
