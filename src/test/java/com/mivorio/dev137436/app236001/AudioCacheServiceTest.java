/*
 * Robolectric tests that drive AudioCacheService through start intents, a bound controller and its
 * helper services against a local HTTP host. They check the resulting broadcasts, item states,
 * files in the temporary cache directory and notifications. Each test starts with a fresh
 * java.io.tmpdir, reset map names and a connected network, and restores the network and the
 * property afterwards.
 */
package com.mivorio.dev137436.app236001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the service's actions and broadcasts, as in CACHE + "broadcast.SAVED".
     */
    private static final String CACHE = "com.mivorio.dev137436.app236001.AudioCache.";
    /**
     * The prefix of every extra name the tests pass or read.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app236001.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String tmpdir;
    private Host host;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache directory, new for each test here.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", folder.getRoot().getAbsolutePath());
        // Map registrations are static and outlive a test, so each name the tests use is reset to
        // null first.
        for (String name : new String[]{"a", "b", "c"}) {
            AudioCacheService.registerMap(name, null);
        }
        // base is the host's address; the first test expects the body of a path to read "body of "
        // followed by that path.
        host = new Host(CACHE);
        base = host.serve();
    }

    @After
    public void tearDown() {
        // ConnectivityChecker keeps its flag in a static field, so an offline test would otherwise
        // leave later tests offline.
        setConnected(true);
        host.close();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ConnectivityChecker reports false.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The real broadcast reaches ConnectivityChecker, and the assertion confirms that it ran.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
        assertEquals(connected, ConnectivityChecker.isConnected());
    }

    private Intent action(String action, String key) {
        // An explicit intent for AudioCacheService; the key goes in FROM_URI and may be null for
        // actions that take none.
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", key);
        return intent;
    }

    private AudioCacheService bind() {
        // The service is started with START before onBind, and the LocalBinder hands back the
        // service object itself.
        LocalBinder<?> binder = (LocalBinder<?>) host.<AudioCacheService>start(action("START", null))
                .onBind(new Intent(host.app, AudioCacheService.class));
        return (AudioCacheService) binder.getService();
    }

    private Notification downloadNotification() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Every recorded broadcast is expected to start with CACHE + "broadcast."; for
            // example, STATUS_CHANGE with STATUS QUEUED becomes "STATUS_CHANGE QUEUED".
            String action = intent.getAction().substring(CACHE.length() + "broadcast.".length());
            actions.add(intent.hasExtra(EXTRA + "STATUS") ? action + " " + intent.getStringExtra(EXTRA + "STATUS") : action);
        }
        return actions;
    }

    @Test
    public void aDownloadGoesIntoTheCacheAndTheCurrentFileIsSaved() throws Exception {
        AudioCacheService service = bind();
        // Makes "a" the current file, so its map is saved there after the download.
        service.setCurrentFile("a", true);
        String key = base + "/song.mp3";
        Intent download = action("DOWNLOAD", key);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        // The "play" broadcast of the autoplay PendingIntent is checked below to be the first one
        // sent on the app context.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0,
                new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        // Read while the download runs, just after the service has shown its progress.
        final String[] progressText = new String[1];
        IntentFilter progress = new IntentFilter(FileDownloader.ACTION_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregisters after the first progress broadcast, so later ones cannot overwrite the kept
        // text.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressText[0] = downloadNotification().extras.getString(NotificationCompat.EXTRA_TEXT);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }, progress);
        host.start(download);

        Intent done = host.await(CACHE + "broadcast.DOWNLOADED");
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        // The file lies under the audio_cache folder of this test's tmpdir, as
        // AudioCacheMap.getDirectory builds it.
        assertTrue(path.startsWith(new File(folder.getRoot(), "audio_cache").getAbsolutePath()));
        assertEquals("body of /song.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
        assertTrue(service.isCached(key));
        assertEquals(path, service.getItemPath(key));
        // containsAll ignores order and any other broadcasts, and the list itself is the failure
        // message.
        assertTrue(actions().toString(), actions().containsAll(List.of("STATUS_CHANGE QUEUED", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED")));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The notification shows the cached file's name, which createPath derives from the key.
        assertEquals(new File(path).getName(), progressText[0]);

        assertEquals("a", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saved map file holds the key, in the line format of AudioCacheMap.write.
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("a").toPath())).contains(key));

        // A new process: the map of "a" comes back from its file.
        AudioCacheService.registerMap("a", null);
        host.services.clear();
        host.broadcasts.clear();
        AudioCacheService next = bind();
        // With no map registered, making "a" current has to load it from the saved file, which is
        // answered by LOADED.
        next.setCurrentFile("a", true);
        host.await(CACHE + "broadcast.LOADED");
        assertTrue(next.isCached(key));
        assertEquals(path, next.getItemPath(key));

        host.broadcasts.clear();
        // The same key again answers ALREADY_IN_CACHE with the stored path, starts no download and
        // shows no notification.
        host.start(download);
        assertEquals(path, host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        host.settle();
        assertNull(host.last(CACHE + "broadcast.DOWNLOADING"));
        assertNull(downloadNotification());
    }

    @Test
    public void failedAndCancelledDownloadsSayWhy() {
        AudioCacheService service = bind();
        String missing = base + "/missing.mp3";
        host.start(action("DOWNLOAD", missing));
        Intent error = host.await(CACHE + "broadcast.ERROR");
        // The ERROR for a missing path carries the HTTP 404 in its message and names the key in
        // FILE.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);

        String slow = base + "/slow";
        host.broadcasts.clear();
        host.start(action("DOWNLOAD", slow));
        host.await(CACHE + "broadcast.DOWNLOADING");
        // The cancel names the download by its key and is sent once DOWNLOADING has arrived,
        // before slowRelease is counted down.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, slow);
        host.start(cancel);
        host.slowRelease.countDown();
        host.settle();
        // A cancelled download ends in CANCELLED and is not marked as cached.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        assertFalse(service.isCached(slow));
    }

    @Test
    public void deleteRemovesTheFileButNotOfflineOrForAnUnknownKey() {
        AudioCacheService service = bind();
        String key = base + "/song.mp3";
        host.start(action("DOWNLOAD", key));
        String path = host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        // Offline, a DELETE leaves the file in place and sends no DELETED.
        setConnected(false);
        host.start(action("DELETE", key));
        // deleteFile is false for a key with no item, whether offline or online.
        assertFalse(service.deleteFile(base + "/other.mp3"));
        host.settle();
        assertTrue(new File(path).exists());
        assertNull(host.last(CACHE + "broadcast.DELETED"));

        setConnected(true);
        assertFalse(service.deleteFile(base + "/other.mp3"));
        host.start(action("DELETE", key));
        assertEquals(path, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // After deletion the item goes back to READY and its flag is cleared.
        assertEquals(CacheItem.CacheState.READY, service.getItem(key).state);
        assertFalse(service.isCached(key));
    }

    @Test
    public void offlineNothingIsDownloaded() {
        AudioCacheService service = bind();
        setConnected(false);
        // Offline, startDownload returns false, and a DOWNLOAD intent creates no item and shows no
        // notification.
        assertFalse(service.startDownload(base + "/song.mp3"));
        host.start(action("DOWNLOAD", base + "/song.mp3"));
        host.settle();
        assertNull(host.last(CACHE + "broadcast.DOWNLOADING"));
        assertFalse(service.hasItem(base + "/song.mp3"));
        assertNull(downloadNotification());
    }

    @Test
    public void saveCacheWritesTheNamedFileOnlyIfChangedWhenAsked() {
        AudioCacheService service = bind();
        // The state change is expected to count as a change, so the first ONLY_IF_CHANGED save
        // writes "c".
        service.setItemStatus("k", CacheItem.CacheState.QUEUED);
        Intent save = action("SAVE_CACHE", null);
        save.putExtra(EXTRA + "FILENAME", "c");
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(save);
        assertEquals("c", host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("c").exists());

        host.broadcasts.clear();
        // The same request, with nothing changed since, must not answer SAVED.
        host.start(save);
        host.settle();
        assertNull(host.last(CACHE + "broadcast.SAVED"));
    }

    @Test
    public void loadingAMissingFileIsAnErrorAndAnotherFileLoadsEachTime() throws Exception {
        AudioCacheService service = bind();
        // Switching to "b" without merging, with no file "b" present, answers ERROR rather than
        // LOADED.
        service.setCurrentFile("b", false);
        host.await(CACHE + "broadcast.ERROR");
        assertNull(host.last(CACHE + "broadcast.LOADED"));
        host.broadcasts.clear();

        // LOAD_CACHE without a FILENAME extra answers ERROR.
        host.start(action("LOAD_CACHE", null));
        host.await(CACHE + "broadcast.ERROR");

        Intent load = action("LOAD_CACHE", null);
        load.putExtra(EXTRA + "FILENAME", "c");
        for (String key : new String[]{"k1", "k2"}) {
            // Each pass rewrites "c" with one line in AudioCacheMap's format and expects that key
            // after the load, so a repeated load is not skipped.
            Files.write(host.app.getFileStreamPath("c").toPath(), (key + "\t/x/" + key + "\ttrue\tDOWNLOADED\n").getBytes());
            host.start(load);
            host.settle();
            assertTrue(AudioCacheService.getMap("c").hasItem(key));
        }
    }

    @Test
    public void aMergedFileJoinsTheCurrentMapAndIsDeleted() throws Exception {
        // Before the service starts, file "b" holds one downloaded item, kb.
        Files.write(host.app.getFileStreamPath("b").toPath(), "kb\t/x/kb\ttrue\tDOWNLOADED\n".getBytes());
        AudioCacheService service = bind();
        service.setItemStatus("ka", CacheItem.CacheState.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE; kb is then expected in the current
        // map, with ka kept and file "b" deleted.
        Intent merge = new Intent(host.app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "b");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        host.start(merge);
        host.await(CACHE + "broadcast.LOADED");
        host.settle();

        assertTrue(service.isCached("kb"));
        assertEquals("/x/kb", service.getItemPath("kb"));
        assertTrue(service.hasItem("ka"));
        assertFalse(host.app.getFileStreamPath("b").exists());

        // "b" is marked as not found, so a merge of it is not tried again.
        Files.write(host.app.getFileStreamPath("b").toPath(), "kc\t/x/kc\ttrue\tDOWNLOADED\n".getBytes());
        host.broadcasts.clear();
        // AudioCacheLoader's not-found check skips the rewritten "b", so no LOADED arrives and kc
        // stays out.
        host.start(merge);
        host.settle();
        assertNull(host.last(CACHE + "broadcast.LOADED"));
        assertFalse(service.hasItem("kc"));
    }

    @Test
    public void switchingWithMergeKeepsTheTargetsFileAndDeletesTheOther() throws Exception {
        File mine = folder.newFile("mine");
        File theirs = folder.newFile("theirs");
        AudioCacheMap a = new AudioCacheMap(null);
        // The registered map "a" has k flagged at mine, while the current map has k flagged at
        // theirs.
        a.setPath("k", mine.getAbsolutePath());
        a.setFlag("k", true);
        AudioCacheService.registerMap("a", a);
        AudioCacheService service = bind();
        service.currentMap.setPath("k", theirs.getAbsolutePath());
        service.setItemFlag("k", true);
        service.setItemStatus("only", CacheItem.CacheState.QUEUED);

        // Both are flagged at different paths, so by AudioCacheMap.mergeFrom "a" keeps mine,
        // theirs is deleted and reported as DELETED, and the item "only" is carried over.
        service.setCurrentFile("a", true);

        assertEquals(theirs.getAbsolutePath(), host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(theirs.exists());
        assertTrue(mine.exists());
        assertEquals(mine.getAbsolutePath(), service.getItemPath("k"));
        assertTrue(service.hasItem("only"));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        AudioCacheService service = bind();
        service.setCurrentFile("a", true);
        String key = base + "/slow";
        host.start(action("DOWNLOAD", key));
        host.await(CACHE + "broadcast.DOWNLOADING");
        // Switching away while /slow is still held makes its finish belong to a file that is no
        // longer current.
        service.setCurrentFile("b", false);
        host.slowRelease.countDown();

        Intent done = host.await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(key, done.getStringExtra(EXTRA + "FROM_URI"));
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("a").toPath()));
        // The finished download lands in file "a" as a line in AudioCacheMap.write's format, while
        // the current map of "b" lacks the key.
        assertTrue(saved, saved.contains(key + "\t" + done.getStringExtra(EXTRA + "TO_PATH") + "\ttrue\tDOWNLOADED"));
        assertFalse(service.hasItem(key));
    }

    @Test
    public void theBinderHandsOverTheController() {
        // The service, seen only through its controller interface.
        AudioCacheController controller = bind();
        controller.setItemStatus("k", CacheItem.CacheState.QUEUED);
        controller.setItemFlag("k", true);
        controller.setItemProgress("k", 40);
        assertTrue(controller.hasItem("k"));
        assertTrue(controller.isCached("k"));
        assertEquals(40, controller.getItem("k").progress);
        host.step();
        // STATUS_CHANGE QUEUED is expected as the first broadcast once host.step() has run.
        assertEquals("STATUS_CHANGE QUEUED", actions().get(0));
        assertFalse(controller.hasItem("other"));
        // An unknown key gives a non-null empty item rather than null.
        assertNotNull(controller.getItem("other"));
    }
}
