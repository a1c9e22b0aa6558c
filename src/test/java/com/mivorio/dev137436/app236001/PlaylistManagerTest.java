/*
 * Tests Radio19279_PlaylistManager's save, load, expand and cancel paths through Host. Results are
 * read from the PLAYLIST_* and ERROR broadcasts, the static current playlist, the status from
 * readStatus and the file in app storage. The current playlist is static and shared by every test,
 * so setUp clears it; save() sets it and runs SAVE, and the other cases build on that. The cancel
 * case pauses the manager's worker looper so a LOAD and a CANCEL are queued together.
 */
package com.mivorio.dev137436.app236001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix comes from the manager itself, so Host records the same actions the manager
     * broadcasts.
     */
    private static final String PREFIX = Radio19279_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev137436.app236001.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(PREFIX);
        // Clears the static current playlist so no test sees one left by another.
        Radio19279_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Radio19279_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Gives one track plus an id, a name and a setting, so a round trip can check every part.
     */
    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("id7", "Morning");
        builder.settings = Collections.singletonMap("volume", "5");
        // The four arrays are files, titles, descriptions and track types, matched by index.
        return builder.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"},
                new String[]{"audio"}).build();
    }

    /**
     * The resource ids name string arrays; the expand test expects them to add a second track,
     * "track2.mp3" titled "Track 2".
     */
    private Intent expand(String filename) {
        Intent intent = intent("EXPAND", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        return intent;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private void save(Playlist pl, String filename) {
        Radio19279_PlaylistManager.setCurrentPlaylist(pl);
        host.start(intent("SAVE", filename));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    @Test
    public void aSavedPlaylistIsLoadedByANewManager() {
        save(playlist(), "morning");
        assertEquals(LoadStatus.SAVED, Radio19279_PlaylistManager.readStatus(host.app));
        // Clearing ensures the playlist checked below came from the file rather than the one just
        // saved.
        Radio19279_PlaylistManager.setCurrentPlaylist(null);

        // Dropping the controller makes Host build a new manager instance for the load.
        host.services.clear();
        host.start(Radio19279_PlaylistManager.createLoadIntent(host.app, "morning"));
        Intent loaded = host.await(PREFIX + "broadcast.PLAYLIST_LOADED");

        assertEquals("id7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist pl = Radio19279_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", pl.name);
        assertEquals("5", pl.settings.get("volume"));
        assertEquals("a.mp3", pl.tracks.get(0).file);
        assertEquals("first", pl.tracks.get(0).description);
        // Loading also hands the same playlist object to AudioService.
        assertSame(pl, AudioService.playlist);
        assertEquals(LoadStatus.FRESH, Radio19279_PlaylistManager.readStatus(host.app));
        assertFalse(Radio19279_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
        save(playlist(), "old");
        // Sleeping 20 ms makes the file older than the 10 ms limit set below, so the load reports
        // STALE.
        Thread.sleep(20);
        Intent load = intent("LOAD", "old");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        host.start(load);
        assertEquals("STALE", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));
        host.broadcasts.clear();

        // Broadcasts are not cleared here; last returns the newest, so a new NOT_FOUND broadcast
        // wins over the earlier STALE one.
        host.start(Radio19279_PlaylistManager.createLoadIntent(host.app, "none"));
        assertEquals("NOT_FOUND", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

        // An empty filename ends in ERROR with ERROR_LOADING rather than in PLAYLIST_NOT_LOADED.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", status(host.await(PREFIX + "broadcast.ERROR")));
        assertNull(host.last(PREFIX + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void expandingTakesTheArraysTracksAndSavesWhenAsked() {
        Playlist pl = playlist();
        Radio19279_PlaylistManager.setCurrentPlaylist(pl);
        Intent intent = expand("expanded");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.start(intent);

        assertEquals("id7", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Radio19279_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertEquals("track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        // The settings map is the same object, not a copy.
        assertSame(pl.settings, expanded.settings);
        assertSame(expanded, AudioService.playlist);
        // getFileStreamPath resolves the name inside the app's files directory, where SAVE writes.
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandingOrSavingWithNothingCurrentIsAnError() {
        // setUp left no current playlist, so expanding has nothing to extend.
        host.start(expand("x"));
        assertEquals("ERROR_EXPANDING", status(host.await(PREFIX + "broadcast.ERROR")));
        host.broadcasts.clear();

        host.start(intent("SAVE", "x"));
        assertEquals("ERROR_SAVING", status(host.await(PREFIX + "broadcast.ERROR")));
        assertEquals(LoadStatus.ERROR_SAVING, Radio19279_PlaylistManager.readStatus(host.app));
        // A failed save leaves no file behind.
        assertFalse(host.app.getFileStreamPath("x").exists());
    }

    @Test
    public void aCancelDuringALoadEndsItCancelled() {
        save(playlist(), "morning");
        // start returns the service instance, typed here by the assignment.
        Radio19279_PlaylistManager manager = host.start(Radio19279_PlaylistManager.createLoadIntent(host.app, "morning"));
        host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        Radio19279_PlaylistManager.setCurrentPlaylist(null);
        host.broadcasts.clear();

        // The manager's worker is held while the load and the cancel arrive, as a load that is
        // still running would be.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // While the looper is paused, the load and the cancel are queued but not handled.
        shadowOf(worker).pause();
        host.start(Radio19279_PlaylistManager.createLoadIntent(host.app, "morning"));
        host.start(intent("CANCEL", null));
        // Unpausing runs both; the expected outcome is an ERROR with CANCELLED_LOADING, no
        // PLAYLIST_LOADED, and a current playlist that stays null.
        shadowOf(worker).unPause();

        assertEquals("CANCELLED_LOADING", status(host.await(PREFIX + "broadcast.ERROR")));
        assertNull(host.last(PREFIX + "broadcast.PLAYLIST_LOADED"));
        assertNull(Radio19279_PlaylistManager.getCurrentPlaylist());
    }
}
