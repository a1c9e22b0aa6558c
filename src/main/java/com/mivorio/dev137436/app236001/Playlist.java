/*
 * Models a playlist and its tracks, with two ways to build one: PlaylistFile reads and writes a
 * binary DataInput/DataOutput format, and Builder gathers tracks from parallel arrays. Both carry
 * a volatile state that another thread can set to CANCELLED to stop a track loop early. The maps
 * and track list are handed over by reference, not copied, except that Builder.build copies its
 * track list.
 */
package com.mivorio.dev137436.app236001;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist in memory: its id, name, the string maps that travel with it, and its tracks.
 */
class Playlist {
    final String id;
    final String name;
    final Map<String, String> settings;
    final Map<String, String> metadata;
    final Map<String, String> attributes;
    final Map<String, String> extras;
    final List<Track> tracks;

    /**
     * Makes the playlist that a loaded file holds.
     */
    Playlist(final PlaylistFile file, final Context context) {
        // Needs file.playlist to have been set by load or by the other constructor, or this throws
        // NullPointerException; the file's maps and track list are shared with the new playlist.
        this(file.playlist.id, file.playlist.name, file.playlist.settings, file.playlist.metadata,
                file.playlist.attributes, file.playlist.extras, file.playlist.tracks);
    }

    private Playlist(final String id, final String name, final Map<String, String> settings,
                     final Map<String, String> metadata, final Map<String, String> attributes,
                     final Map<String, String> extras, final List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.settings = settings;
        this.metadata = metadata;
        this.attributes = attributes;
        this.extras = extras;
        this.tracks = tracks;
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist as it is stored in a file: a timestamp of when it was written, then the playlist.
     */
    static final class PlaylistFile {
        enum PlaylistFileState { LOADING, SAVING, COMPLETED, CANCELLED, ERROR }

        /**
         * Volatile so that the loop in load sees a cancel made from another thread.
         */
        volatile PlaylistFileState state;
        /**
         * Set from the file by load, and to the current time by write.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist pl) {
            playlist = pl;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the app-private file; reading stops once the state is CANCELLED.
         */
        void load(final Context context, final String filename) throws IOException {
            // Layout: a long timestamp, the id and name as modified UTF-8, four maps, then a track
            // count and four strings per track, in the same order write uses.
            state = PlaylistFileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                final String id = in.readUTF();
                final String name = in.readUTF();
                final Map<String, String> settings = readMap(in);
                final Map<String, String> metadata = readMap(in);
                final Map<String, String> attributes = readMap(in);
                final Map<String, String> extras = readMap(in);
                final List<Track> tracks = new ArrayList<>();
                final int count = in.readInt();
                // A cancel stops adding tracks, but the playlist is still built from the tracks
                // read so far and the state stays CANCELLED.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(id, name, settings, metadata, attributes, extras, tracks);
            }
            // If reading throws, the state stays LOADING.
            if (!isCancelled()) {
                state = PlaylistFileState.COMPLETED;
            }
        }

        /**
         * Writes the layout that load reads; the caller owns the stream and flushes and closes it.
         * writeUTF throws on a null string and on one over 65535 encoded bytes, so every id, name,
         * map entry and track field must be set.
         */
        void write(final DataOutputStream out) throws IOException {
            // The stored timestamp is the time of writing, and the field is updated to match.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            writeMap(out, playlist.settings);
            writeMap(out, playlist.metadata);
            writeMap(out, playlist.attributes);
            writeMap(out, playlist.extras);
            out.writeInt(playlist.tracks.size());
            for (final Track track : playlist.tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }

        private static Map<String, String> readMap(final DataInputStream in) throws IOException {
            final Map<String, String> map = new HashMap<>();
            // Counts down from the stored count, so zero or a negative count gives an empty map; a
            // repeated key keeps its last value.
            for (int i = in.readInt(); i > 0; i--) {
                map.put(in.readUTF(), in.readUTF());
            }
            return map;
        }

        private static void writeMap(final DataOutputStream out, final Map<String, String> map) throws IOException {
            // Written as the entry count followed by alternating keys and values, which readMap
            // reads back in the same order.
            out.writeInt(map.size());
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
        }
    }

    /**
     * Builds an expanded playlist from track arrays; a cancel stops it.
     */
    static final class Builder {
        enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * PENDING until the first addTracks and EXPANDING after it, then EXPANDED from build, or
         * CANCELLED from cancel at any time.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * These four maps are handed to every built playlist by reference, so later changes to
         * them show in it.
         */
        Map<String, String> settings = new HashMap<>();
        Map<String, String> metadata = new HashMap<>();
        Map<String, String> attributes = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        Builder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        Builder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                          final String[] types) {
            // A cancel made before this call keeps the state CANCELLED and adds nothing.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.EXPANDING;
            }
            // The other arrays must be at least as long as files, or indexing them throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            // Returns null after a cancel, even one that came after all tracks were added.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.EXPANDED;
            // Copying the track list keeps later addTracks calls out of a playlist already built;
            // build also succeeds when no tracks were added.
            return new Playlist(id, name, settings, metadata, attributes, extras, new ArrayList<>(tracks));
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
