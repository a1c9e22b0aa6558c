/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. onHandleIntent reads the source URI,
 * target path and options. downloadFile then resolves the target file, holds a WiFi lock, opens
 * the connection through HttpFileFetcher and writes into the file while a ProgressTracker
 * broadcasts progress. Cancel intents are acted on in onStartCommand on the main thread, before
 * they are queued, by setting the shared volatile cancelled flags that the worker and tracker
 * read. A run is reported with DOWNLOADED, ERROR or CANCELLED.
 */
package com.mivorio.dev137436.app236001;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files in the background, reporting progress via local broadcasts.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Send with this action to stop the running download; EXTRA_FROM_URI and EXTRA_TIMESTAMP, when
     * present, limit which download it stops, as checked in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app236001.FileDownloader.action.CANCEL";

    public static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app236001.FileDownloader." +
            "broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev137436.app236001.FileDownloader." +
            "broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev137436.app236001.FileDownloader." +
            "broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev137436.app236001.FileDownloader." +
            "broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev137436.app236001.FileDownloader." +
            "broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app236001.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app236001.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app236001.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app236001.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app236001.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app236001.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app236001.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app236001.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app236001.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, which runs before any intent is handled, so every sender below can use it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy use them while the worker thread
     * does.
     */
    private volatile String currentUrl;
    private volatile boolean cancelled;
    /**
     * Timestamp of the download in progress, 0 when its request had none; onStartCommand compares
     * the timestamps of cancel requests against it.
     */
    private volatile long lastTimestamp;
    /**
     * Tracker for the current transfer, replaced on each download and kept in a field so
     * onStartCommand and onDestroy can set its cancelled flag from the main thread.
     */
    volatile ProgressTracker progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags stops progress broadcasts and makes a run that is still in progress
        // report CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued intent is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no EXTRA_OVERWRITE given, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path is reported as ERROR without any network access; currentUrl may be
        // null in that broadcast.
        if (currentUrl != null && toPath != null) {
            File downloaded = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked before the result, so a cancelled run is never reported
            // as downloaded, even if a File came back.
            if (cancelled) {
                broadcastCancelled(currentUrl, intent);
            } else if (downloaded != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // getExtras is non-null here because the URI and path were read from it; the two
                // puts that follow replace the copied values, so EXTRA_TO_PATH holds the resolved
                // file path and not a directory.
                broadcast.putExtras(intent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, currentUrl);
                broadcast.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }

        } else {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts as current unless both timestamps are set and the cancel is
                // older. A cancel stamped 100 against a download stamped 200 gives false and is
                // ignored, while a 0 on either side always matches.
                boolean current = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;

                // If a URI was specified to cancel, ensure it matches the one being downloaded
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl) && current)) {
                    // Reached when no URI was given, which stops whatever is running, or when a
                    // non-empty URI matches the current one; an empty URI never reaches here.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued by this call, which is why onHandleIntent returns
        // early for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Download a file.
     *
     * @param source               A URI of a file to download.
     * @param toPath               A path to download to, or a directory to download into.
     * @param acceptHeader         An optional Accept header value.
     * @param unacceptableMimeTypes An optional list of content-types that cause an error if matched.
     * @param overwrite            Whether to overwrite any existing file
     * @param sourceIntent         Source intent that initiated this download
     * @return {@link File} representing the downloaded file, or null if an error occurred
     */
    private File downloadFile(String source, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (source == null || toPath == null) {
            return null;
        }
        // If toPath is a directory, we need to determine the file name to use
        File file;
        File toPathFile = new File(toPath);
        // For a directory target, the file name is guessed from the URL alone, with no content
        // disposition or MIME type.
        if (toPathFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(source, null, null);
            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(toPathFile, guessedFileName);
            }
        } else {
            file = toPathFile;
        }

        // An existing file with overwrite off is returned unchanged, so the caller gets DOWNLOADED
        // without DOWNLOADING and without any request.
        if (!overwrite && file.exists()) {
            // Keep the existing file when overwrite is false
            return file;
        }

        // Keep WiFi awake during the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcast.putExtras(sourceIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, source);
            broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);

            // The tracker gets a copy of the request intent, and the local variable keeps this
            // run's tracker even if the field is replaced later.
            progressListener = new ProgressTracker(source, new Intent(sourceIntent));
            ProgressTracker tracker = progressListener;
            HttpURLConnection connection = HttpFileFetcher.openConnection(source, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpFileFetcher.matchesContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so it is caught below and broadcast
                    // as ERROR with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpFileFetcher.downloadToFile(connection, file, tracker);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // ERROR is broadcast here, and the null return tells onHandleIntent to send nothing
            // more.
            broadcastError(source, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Allow WiFi to sleep again
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Tracks download progress and broadcasts it while the download is not cancelled.
     */
    private final class ProgressTracker implements HttpFileFetcher.DownloadCallback {
        private String fromUri;
        private Intent sourceIntent;
        // Set from the main thread while the worker thread reads it.
        volatile boolean cancelled;
        /**
         * Zero until setTotalBytes is called; it feeds both the total-bytes extra and the chunk
         * size.
         */
        private long totalBytes;

        ProgressTracker(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Before setTotalBytes is called, totalBytes is 0, which gives 2,097,152 bytes; a
         * 100,000,000-byte file gives 5,000,000.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size or 2MB, whichever is larger
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        /**
         * Progress is broadcast only while the run is not cancelled, and the cancel flag is
         * returned to the caller of onProgress.
         */
        @Override
        public final boolean onProgress(long totalBytesWritten) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, totalBytesWritten);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Local Broadcast Senders
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        // Both senders first copy the request's extras so receivers can match a broadcast to its
        // request, then set EXTRA_FROM_URI on top of them.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

}
