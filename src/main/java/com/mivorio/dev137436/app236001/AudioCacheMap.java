/*
 * Holds cache items in a concurrent map keyed by string. An item is created on the first write to
 * a key, and reads of unknown keys get a fresh empty item. State changes go to itemListener, and
 * files deleted during a merge go to mapListener. read and write move the map to and from a
 * tab-separated text file with one key, path, flag and state per line, so progress is not kept
 * across a save and load.
 */
package com.mivorio.dev137436.app236001;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key. Its files lie in a folder under java.io.tmpdir, which Android
 * points at the app's cache directory; the map itself is kept as a plain file, a line an item.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Read once into a local before each call, so setting it to null from another thread between
     * the check and the call cannot fail.
     */
    volatile StatusListener itemListener;
    volatile MapListener mapListener;
    /**
     * ConcurrentHashMap rejects null keys, so the setters throw NullPointerException for a null
     * key, while hasItem returns false and getItem returns an empty item.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem item(String key) {
        // computeIfAbsent creates the item atomically, so concurrent setters for a new key all
        // change the same item.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Writes to the returned empty item never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The path of the file for the key in the map's directory.
     */
    public String createPath(String key) {
        // A name-based UUID, so the same key always gives the same file name and path; the
        // directory is not created here.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // Read on every call, so a change to java.io.tmpdir takes effect at once.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public boolean isCached(String key) {
        return getItem(key).flag;
    }

    public void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        // The listener fires when the item is new or its state differs; setting QUEUED twice on
        // one key gives one call.
        if (item == null || item.state != state) {
            item(key).state = state;
            StatusListener listener = itemListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Takes the other map's items. Where both hold a file for a key at different paths, this map
     * keeps its own, and the other file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Example: if mine is absent or unflagged and theirs is flagged, their item object
            // itself is taken. If both are flagged, at /p and /q, /q is deleted and /p kept. If
            // theirs is unflagged or both share a path, mine stays.
            if (mine == null || (!mine.flag && theirs.flag)) {
                items.put(key, theirs);
            } else if (mine.flag && theirs.flag && !mine.path.equals(theirs.path)) {
                boolean deleted = new File(theirs.path).delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(key, theirs.path, deleted);
                }
            }
        }
    }

    /**
     * Reads the items of the file into this map; keys that the map holds already keep their items.
     */
    public void read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so "k\t\tfalse\tREADY" gives four
                // fields with an empty path; an empty line gives one field and fails.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Malformed audio cache line: " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.flag = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                // Lines read before a malformed one are already in the map when the exception is
                // thrown.
                items.putIfAbsent(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void write(File file) throws IOException {
        // The file is truncated first. ConcurrentHashMap iteration is weakly consistent, so items
        // changed during the write may or may not appear.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.flag + "\t" + item.state + "\n");
            }
        }
    }
}
