/*
 * Keeps the latest playlist handed over by either hook in a static volatile field, so the last
 * call wins and any thread sees it.
 */
package com.mivorio.dev137436.app236001;

/**
 * Stand-in for the app's player, which is not part of this code: the playlist manager hands it
 * the playlist it will play through these two hooks, and it keeps that playlist.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(final Playlist pl) {
        playlist = pl;
    }
}
