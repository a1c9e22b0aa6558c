/*
 * Checks FileDownloader against Host's local HTTP server. Each test builds a download intent,
 * starts the service, and waits for a result broadcast before it asserts on that broadcast and on
 * the target file. Every request carries an audio Accept header, text/html as an unacceptable
 * type, and an AUTOPLAY extra, which the success case expects to come back on DOWNLOADED. The
 * cancel cases use "/slow", whose body stalls after four bytes until Host.slowRelease is counted
 * down, so the download is still running when the cancel arrives.
 */
package com.mivorio.dev137436.app236001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev137436.app236001.FileDownloader.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new Host(PREFIX);
        base = host.serve();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Passing null for to leaves EXTRA_TO_PATH out; the error test relies on this to get the
     * invalid-parameters error.
     */
    private Intent download(String url, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        if (to != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        }
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        intent.putExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY", true);
        return intent;
    }

    @Test
    public void downloadsToTheFileWithProgressAndTheRequestsExtras() throws Exception {
        File to = new File(folder.getRoot(), "song");
        host.start(download(base + "/song.mp3", to));

        Intent done = host.await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals("body of /song.mp3", new String(Files.readAllBytes(to.toPath())));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(true, done.getBooleanExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY", false));
        assertNotNull(host.last(FileDownloader.ACTION_DOWNLOADING));
        Intent progress = host.last(FileDownloader.ACTION_PROGRESS);
        // 17 is the length of "body of /song.mp3", the body the server sends, so the last progress
        // broadcast must report every byte of a total taken from the Content-Length.
        assertEquals(17, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(17, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void aDirectoryTakesTheFileNameOfTheUrl() throws Exception {
        // Passing the folder rather than a file makes the downloader append the URL's last path
        // segment, here song.mp3.
        host.start(download(base + "/song.mp3", folder.getRoot()));

        Intent done = host.await(FileDownloader.ACTION_DOWNLOADED);
        File file = new File(folder.getRoot(), "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("body of /song.mp3", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void anUnacceptableTypeAnHttpErrorAndMissingParametersEndInError() {
        File to = new File(folder.getRoot(), "file");
        host.start(download(base + "/page.html", to));
        assertEquals("Unacceptable content-type.", host.await(FileDownloader.ACTION_ERROR)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(to.exists());
        // Clearing is needed because await returns the newest matching broadcast at once, so the
        // previous ERROR would otherwise satisfy the next await.
        host.broadcasts.clear();

        host.start(download(base + "/missing.mp3", to));
        // The server answers 404 for this path; only the presence of a message is checked, not its
        // text.
        assertNotNull(host.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertNull(host.last(FileDownloader.ACTION_DOWNLOADED));
        host.broadcasts.clear();

        host.start(download(base + "/song.mp3", null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), host.await(FileDownloader.ACTION_ERROR)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        // newFile creates the file, so the target exists before the download starts.
        File to = folder.newFile("kept");
        Files.write(to.toPath(), "old".getBytes());
        Intent intent = download(base + "/song.mp3", to);
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        host.start(intent);

        host.await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        // DOWNLOADED is still reported, but with no DOWNLOADING broadcast, so the existing file is
        // kept without any transfer.
        assertNull(host.last(FileDownloader.ACTION_DOWNLOADING));
    }

    @Test
    public void aCancelForTheUriEndsInCancelled() {
        File to = new File(folder.getRoot(), "slow");
        String url = base + "/slow";
        host.start(download(url, to));
        // Waiting for DOWNLOADING guarantees the transfer has begun and is held at four bytes when
        // the cancel is sent.
        host.await(FileDownloader.ACTION_DOWNLOADING);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        host.start(cancel);
        // Releasing the latch lets the server finish its response; settle then gives the cancel
        // time to take effect before the assertions.
        host.slowRelease.countDown();
        host.settle();

        assertEquals(url, host.await(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertNull(host.last(FileDownloader.ACTION_DOWNLOADED));
        assertNull(host.last(FileDownloader.ACTION_ERROR));
        assertFalse(to.exists());
    }

    @Test
    public void aCancelStampedBeforeTheDownloadLeavesItRunning() {
        String url = base + "/slow";
        Intent intent = download(url, new File(folder.getRoot(), "slow"));
        // The download is stamped 200 and the cancel 100, so the cancel is older than the download
        // and must be ignored.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L);
        host.start(intent);
        host.await(FileDownloader.ACTION_DOWNLOADING);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L);
        host.start(cancel);
        host.slowRelease.countDown();
        host.await(FileDownloader.ACTION_DOWNLOADED);
        // Settling after DOWNLOADED gives a late CANCELLED or ERROR time to be recorded before
        // asserting that neither came.
        host.settle();

        assertNull(host.last(FileDownloader.ACTION_CANCELLED));
        assertNull(host.last(FileDownloader.ACTION_ERROR));
    }
}
