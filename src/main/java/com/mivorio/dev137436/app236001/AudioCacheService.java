/*
 * Keeps a registry of download maps keyed by cache file name and treats one of them as the current
 * map, while loader, saver, updater and downloader services do the file and network work and
 * report back through local broadcasts. Requests come in through onStartCommand actions or the
 * controller methods called on a bound instance. queueDownload marks an item QUEUED, starts the
 * downloader and raises the foreground notification, and the receivers then move item state
 * forward and count activeDownloads down; when the count reaches zero, unsaved changes are saved
 * and the notification is removed. loadingFilename and savingFilename stop the same file from
 * being loaded or saved twice at once, and a queued load runs when the saver reports back. Item
 * status changes stamp lastChangeTime, and saves happen only while that time is later than
 * lastSaveTime.
 */
package com.mivorio.dev137436.app236001;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service, driven by actions, and as a bound AudioCacheController. All
 * receivers and controller calls share the fields below without locking, so they are expected to
 * run on the thread that delivers local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Prefix for the boolean SharedPreferences keys that markNotFound writes. For example, the
     * file "a.cache" is recorded under "notfound_a.cache".
     */
    static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Static, so the registry outlives any single service instance. It stays null until the first
     * registerMap call with a non-empty name, which is why getMap checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Holds the keys whose downloads this service started or saw begin and that have not yet
     * ended. Every removal path sets the field back to null once the set is empty, and isPending
     * treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file whose load is in flight, or "" when no load is running. loadFile refuses to
     * start a second load under the same name.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none is running. Saver broadcasts for any other name
     * are ignored.
     */
    private String savingFilename;
    /**
     * Name under which currentMap is registered. Each download intent carries it so that later
     * downloader broadcasts can be matched back to this file.
     */
    String currentFilename = "";
    /**
     * A non-empty value here is loaded by the saver receiver as soon as the running save ends,
     * whether it succeeded, was cancelled or failed.
     */
    private String queuedLoadFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by queueDownload that have not yet ended. It is never allowed
     * below zero, and reaching zero triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last item status change or merge load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when the saver confirms the save of savingFilename. It is never set when a save is
     * cancelled or fails, so the changes still count as unsaved afterwards.
     */
    private long lastSaveTime;
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives is local to the
     * process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that itemListener forwards status changes to. While it is null, the
     * forwarding is skipped.
     */
    private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this same service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Handles the five downloader broadcasts. Each branch acts on an event only when the key is
     * non-empty and either it belongs to the current file or currentMap already has the key
     * cached.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was queued while the current file had the same name. A
            // null filename extra makes it false.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.mivorio.dev137436.app236001.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // For another file's download, currentMap is touched only if it already has
                    // the key cached.
                    if (isCurrent || currentMap.isCached(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.TO_PATH");

                        currentMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Adding the key to the pending set lets the end events below count
                        // activeDownloads down, even if the current file changes before they
                        // arrive.
                        addPendingDownload(from);

                        broadcastDownloading(from, to);
                    }
                }
            }

            if ("com.mivorio.dev137436.app236001.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.isCached(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.TO_PATH");

                        // The flag is set before the state, so anyone notified of DOWNLOADED
                        // already sees the item flagged.
                        currentMap.setFlag(from, true);
                        currentMap.setState(from, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is swallowed, so the state
                                    // bookkeeping below still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    /* ignore */
                                }
                            }
                        }

                        // Computed before the key is removed from the pending set, because after
                        // the removal isPending would return false and the counter would not be
                        // decremented.
                        boolean complete = isCurrent || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        if (complete) {
                            // For example, with two downloads queued the counter is 2. The first
                            // DOWNLOADED brings it to 1 and the notification stays. The second
                            // brings it to 0, which saves and drops the foreground notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Runs only when item changes have happened since the last
                                // confirmed save. Otherwise nothing is written.
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // For a download of another file this hand-off happens whether or not
                    // currentMap also held the key, so both the current map and the other file may
                    // record it.
                    if (!isCurrent) {
                        final String to = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0) {
                            if (from != null && from.length() > 0) {
                                if (to != null && to.length() > 0) {
                                    // The download was for an item in another file than the one
                                    // currently loaded, so we start a task to add the item to the file.

                                    final Intent taskIntent = new Intent(
                                            "com.mivorio.dev137436.app236001.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                                    // All of the downloader's extras are carried over, including
                                    // the autoplay flag and intent, so AudioCacheUpdaterReceiver
                                    // can fire autoplay later. The KEY and PATH names that
                                    // receiver reads are then added.
                                    taskIntent.putExtras(intent.getExtras());
                                    taskIntent.putExtra("com.mivorio.dev137436.app236001.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    taskIntent.putExtra("com.mivorio.dev137436.app236001.extra.KEY", from);
                                    taskIntent.putExtra("com.mivorio.dev137436.app236001.extra.PATH", to);
                                    // ContextCompat uses startForegroundService on API 26 and
                                    // later and plain startService before that.
                                    ContextCompat.startForegroundService(AudioCacheService.this, taskIntent);
                                }
                            }
                        }
                    }
                }
            }

            // Progress only updates the shared notification; item state is left untouched.
            if ("com.mivorio.dev137436.app236001.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.isCached(from)) {
                        // A missing extra reads as 0 for both progress and total.
                        long progress = intent.getLongExtra("com.mivorio.dev137436.app236001.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev137436.app236001.extra.TOTAL_BYTES", 0);

                        String message = "";
                        String to = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.TO_PATH");
                        if (to != null) {
                            // Shows only the last path segment. It looks for '/' first and then
                            // for '\'. For example, "/data/cache/a.mp3" gives "a.mp3", and a path
                            // with no separator is shown whole.
                            int offset = to.lastIndexOf('/');
                            if (offset < 0) {
                                offset = to.lastIndexOf('\\');
                            }

                            if (offset >= 0) {
                                message = to.substring(offset + 1);
                            } else {
                                message = to;
                            }
                        }

                        // The same lazily built builder is reused, so the title, icon and ongoing
                        // flag set at creation stay and only the text and progress change. The
                        // casts narrow the byte counts to int.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posts under the same id that startForeground used, so this replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel sets the state and counts the download as ended, but only for current or
            // pending keys, matching how it was counted in.
            if ("com.mivorio.dev137436.app236001.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.isCached(from)) {
                        currentMap.setState(from, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Decremented after the pending removal, and clamped so that an extra
                            // end event cannot push the counter negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error stores ERROR on the item and tells listeners, either with the downloader's
            // message or with the generic error.
            if ("com.mivorio.dev137436.app236001.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.isCached(from)) {
                        currentMap.setState(from, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage, the message goes in ERROR_MESSAGE and
                            // the key in FILE.
                            errorIntent.putExtra("com.mivorio.dev137436.app236001.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev137436.app236001.extra.FILE", from);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // The generic error carries an empty FILE extra, so listeners cannot
                            // tell which key failed.
                            broadcastError();
                        }

                        // Same countdown as for a cancel: only current or pending keys count as
                        // ended downloads.
                        if (isCurrent || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of updater tasks started for downloads that belonged to another file.
     * Keys are matched by the KEY extra only, and the counter moves only for keys that are still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app236001.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Handle completion
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                /* ignore */
                            }
                        }
                    }

                    // A key may already have left the pending set if FileDownloaderReceiver
                    // processed it through currentMap. In that case only the DOWNLOADED broadcast
                    // below is sent.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners hear DOWNLOADED in both branches. Only the pending branch also
                        // counts the download as ended.
                        broadcastDownloaded(from, to);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends nothing to listeners; it only closes out the pending
                // key and the counter.
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancel: no listener broadcast, only the
                // countdown for a pending key.
                String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results for savingFilename. Each outcome clears savingFilename and then
     * runs any queued load, so the queued load starts only once no save is in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app236001.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on receipt, so hasUnsavedChanges stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    // Clearing the name lets a later startSaving for the same name go ahead
                    // instead of being skipped as a duplicate.
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);

                        // Cleared after loadFile, which also clears it when the names match.
                        // Clearing here covers the case where loadFile returned early.
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);

                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);

                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. Plain loads are matched against currentFilename and
     * loadingFilename; merge-and-delete loads fold an older file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.MERGE_AND_DELETE", false)) {
                        // Returns true only when a map is registered under the loaded name and
                        // that name differs from the current file. In that case the current file
                        // is changed, which counts as an unsaved change.
                        if (mergeAndDeleteLoaded(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain loads only take effect if their file is still the current one. A
                        // load of another file stays in the registry, and its name is cleared
                        // from loadingFilename so that file can be loaded again.
                        if (filename.equals(currentFilename)) {
                            // If no map is registered under the name, setCurrentFile creates an
                            // empty one and calls loadFile. That call returns at once while
                            // loadingFilename still holds this name, which is why loadingFilename
                            // is cleared only afterwards.
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only a cancel of the load in flight is reported; stale cancels for other
                    // names are dropped.
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");

                if (intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.MERGE_AND_DELETE", false)) {
                    // Writes the not-found preference for the name even when the name is null or
                    // empty; markNotFound itself ignores those.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // A missing file for the load in flight is reported with the generic
                        // error, with an empty FILE extra.
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");

                if (intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to do for a failed merge.
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Unregistering the receivers first means this instance no longer hears results, including the
     * result of the final save below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so startSaving will not skip this save as a duplicate
        // of one still in flight.
        saveCurrent();

        if (currentMap != null) {
            // The map may still sit in the static registry, so its listeners are detached to stop
            // it from calling back into this destroyed service.
            currentMap.itemListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces AudioCacheMap.EMPTY_MAP, so items are never written into that map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // Attaching itemListener makes every status change stamp lastChangeTime and broadcast the
        // new state.
        currentMap.itemListener = itemListener;

        // Each receiver is registered only while its field is null, which matches the
        // unregister-and-null steps in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236001.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app236001.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app236001.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app236001.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app236001.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236001.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with the registration, so no stale save name from before blocks the
            // first save.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset together with the registration, so the first loadFile for any name is not
            // refused.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236001.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app236001.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Dispatches on the action of a start intent. START_NOT_STICKY means the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared with equals directly, so every start intent must carry one.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app236001.AudioCache.action.START")) {
            // Nothing to do; the service is running now.
        } else if (action.equals("com.mivorio.dev137436.app236001.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                // Fall back to the current file.
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save. For example, a change at 1000 ms and a save at 1200 ms means nothing is saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // If no name was given and there is no current file, filename stays empty and
                // startSaving does nothing.
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev137436.app236001.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Fall back to the current file.
                if (currentFilename != null && currentFilename.length() > 0) {
                    // loadFile still refuses the current file while it is already being loaded.
                    loadFile(currentFilename);
                }
            } else {
                loadFile(filename);
            }
        } else if (action.equals("com.mivorio.dev137436.app236001.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.mivorio.dev137436.app236001.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY_INTENT");

            // The return value is dropped, so a request that is refused here, for example with no
            // connectivity, produces no broadcast.
            queueDownload(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev137436.app236001.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.mivorio.dev137436.app236001.extra.FROM_URI");
            // DELETE carries its key in FROM_URI, the same extra that download requests use.
            deleteFile(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename, but only when there are unsaved changes.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    @Override
    public boolean startDownload(String key) {
        // The controller form of a download: no overwrite, no autoplay and no autoplay intent.
        return queueDownload(key, false, false, null);
    }

    /**
     * Called by the map when a file deletion it ran has finished. It turns the outcome into either
     * a DELETED broadcast or an error broadcast.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                // Update our status and let our listeners know about it.
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This field must stay below mapListener, because field initializers run in text order; above
     * it, the map would receive a null listener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Shared by every map this service attaches. Each status change stamps the change time,
     * broadcasts STATUS_CHANGE, and then notifies statusListener.
     */
    private final StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState cacheState) {
            // See if we changed something that will eventually need to be saved.
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(key, cacheState);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, cacheState);
            }
        }
    };


    // IMPLEMENT THE AudioCacheController INTERFACE

    public final boolean hasItem(String key) {
        // Every query method here returns an empty or false answer when currentMap is null, which
        // it is after onDestroy.
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        // Returns CacheItem.empty() instead of null when there is no map.
        return CacheItem.empty();
    }

    public final String getItemPath(String key) {
        return (currentMap != null ? currentMap.getPath(key) : "");
    }

    public final boolean isCached(String key) {
        return (currentMap != null && currentMap.isCached(key));
    }

    /**
     * Returns true whenever the key exists in the map and the device is connected, even when the
     * path is empty and nothing is changed. When a file exists, its deletion runs asynchronously
     * and its outcome arrives through the callback.
     */
    public final boolean deleteFile(final String key) {
        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                // Deletion is refused without connectivity, and in that case the method returns
                // false.
                if (ConnectivityChecker.isConnected()) {
                    if (currentMap.hasItem(key)) {
                        final String path = currentMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            final File f = new File(path);
                            if (f.exists()) {
                                final FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        if (success) {
                                            // The item is reset only after a successful delete, so
                                            // a failed delete leaves the flag and state as they
                                            // were.
                                            currentMap.setFlag(key, false);
                                            currentMap.setState(key, CacheItem.CacheState.READY);

                                            // Update our status and let our listeners know about it.
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                t.execute(path);
                                return true;
                            }
                            // When the file is already gone, the item is reset right away without
                            // a task and without a DELETED broadcast.
                            currentMap.setFlag(key, false);
                            currentMap.setState(key, CacheItem.CacheState.READY);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setState(key, status);
        }
    }

    /**
     * Returns null for a null or empty name, or while the registry has not been created yet.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap cm = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cm = cacheMaps.get(fileName);
        }
        return cm;
    }

    /**
     * Passing a null map removes the entry for that name. Null or empty names are ignored
     * entirely.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Tells the downloader service to switch to the specified file's download items.
     *
     * @param fileName The file name of this cache's items.
     * @param merge    Flag indicating whether or not we should merge and switch.
     */
    final void setCurrentFile(final String fileName, final boolean merge) {
        // An unknown name gets a new empty map that becomes current and starts loading from disk.
        // A known name becomes current as it is, with the old current map merged into it first
        // when merge is true.
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            // Create a new map for this file.
            map = new AudioCacheMap(mapListener);
            map.itemListener = itemListener;

            // The map is registered and made current before loadFile, so the loader's LOADED
            // broadcast finds this name equal to currentFilename.
            registerMap(fileName, map);
            currentMap = map;
            currentFilename = fileName;

            loadFile(fileName);
        } else {
            // Re-register with the listeners.
            map.mapListener = mapListener;
            // Listeners are rebound because the registered map may have been left detached by an
            // earlier instance's onDestroy.
            map.itemListener = itemListener;

            // Was something previously active and it wasn't this file?
            if (merge && currentMap != null && map != currentMap) {
                // Merge our current content into this cache.
                map.mergeFrom(currentMap);
            }
            // The switch happens after the merge, so mergeFrom still reads the previous map's
            // items.
            currentMap = map;
            currentFilename = fileName;
        }
    }

    /**
     * Tells the downloader service to load the file and process its contents.
     *
     * @param fileName The name of the file to work with.
     */
    final void loadFile(String fileName) {
        // Null or empty names are ignored. Otherwise the loader service is started and its name is
        // remembered until the loader reports back.
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFilename)) {
                // No, don't allow the same file to be loaded twice.
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app236001.extra.FILENAME", fileName);

            // Set before the loader starts, so a repeat request during the load is dropped by the
            // check above.
            loadingFilename = fileName;
            startService(intent);

            if (fileName.equals(queuedLoadFilename)) {
                // Clean up queued item.
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Folds the current map's items into the map loaded under another name, makes that map current
     * under currentFilename, and then deletes the old file and its registry entry.
     */
    private boolean mergeAndDeleteLoaded(final String fileName) {
        boolean result = false;
        // The current file itself is never merged away.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
            final AudioCacheMap map = getMap(fileName);
            if (map != null) {
                // Re-register with the listeners.
                map.mapListener = mapListener;
                map.itemListener = itemListener;

                // Merge our existing contents into this cache.
                if (map != currentMap && currentMap != null) {
                    map.mergeFrom(currentMap);
                }

                currentMap = map;
                // The loaded map is re-keyed: for example, with current "b" and loaded "a", the
                // map of "a" receives the items of "b", becomes current, and is registered as "b"
                // while "a" is removed below. If currentFilename is empty, registerMap ignores it.
                registerMap(currentFilename, currentMap);

                // Kill this orphan file.
                final File f = getFileStreamPath(fileName);
                final String path = f.getAbsolutePath();
                if (f.exists()) {
                    // Run the delete task; its result is ignored.
                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                        }
                    });
                    t.execute(path);
                }

                // Prevent future attempts.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Tells the downloader service to collect the file's download items and save them.
     *
     * @param fileName The name of the file to save.
     */
    final void saveFile(String fileName) {
        // Whatever name is given, the current map is the one saved and registered under it.
        startSaving(fileName, currentMap);
    }

    /**
     * Static, so it can be called with any Context. apply writes the preference asynchronously.
     */
    private static void markNotFound(final Context ctx, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sp = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                    e.apply();
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: equal times count as saved, and with both at 0 on start nothing is
        // unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused by every notification, so text and progress set on it
     * carry over into later builds unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily; adding a key that is already present leaves it unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a new download has
     * started. It returns false for a null map or empty key, or when there is no connectivity.
     */
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                String path;

                // Unless overwrite is requested, an existing file short-circuits the download with
                // an ALREADY_IN_CACHE broadcast.
                if (!overwrite && currentMap.hasItem(key)) {
                    // We may already have this item.
                    path = currentMap.getPath(key);
                    if (new File(path).exists()) {
                        // Skip this item, we already have it.
                        currentMap.setState(key, CacheItem.CacheState.READY);

                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.mivorio.dev137436.app236001.extra.FROM_URI", key);
                        cachedIntent.putExtra("com.mivorio.dev137436.app236001.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(cachedIntent);

                        return true;
                    }
                }

                // Is network connectivity available for a download?
                if (ConnectivityChecker.isConnected()) {
                    // Update the item status in our table.
                    currentMap.setState(key, CacheItem.CacheState.QUEUED);

                    // Create the cache directory.
                    new File(currentMap.getDirectory()).mkdirs();

                    // Save the path to our item's file in the map.
                    path = currentMap.createPath(key);
                    // The new path is stored in the map and then read back for the intent.
                    currentMap.setPath(key, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.TO_PATH", currentMap.getPath(key));
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY", autoplay);
                    // This name is what lets FileDownloaderReceiver decide isCurrent later, even
                    // after the current file has changed.
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev137436.app236001.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always receives OVERWRITE as false; the overwrite argument
                    // only decides whether the existing-file check above is skipped.
                    intent.putExtra("com.mivorio.dev137436.app236001.extra.OVERWRITE", false);

                    // Build the list of invalid mime types.
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    // An HTML response is listed as unacceptable, along with the audio-only Accept
                    // header.
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev137436.app236001.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter only goes up for a download that is started. Each DOWNLOADED,
                    // CANCELLED or ERROR for a current or pending key takes it down again, and it
                    // is clamped at zero.
                    activeDownloads++;
                    // Calling startForeground again with the same id just replaces the
                    // notification, one call per queued download.
                    startForeground(R.id.audio_download_notification, notification);

                    // Initiate the download.
                    startService(intent);

                    // Marked pending only after the start, so a repeat call for the same key
                    // returns true early.
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Initiates the saving of the content of the specified audio cache map
     * using the specified file name.
     *
     * @param fileName The file name for the cache.
     * @param map      The audio cache map.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        // Does nothing for an empty name or a null map, or when a save under the same name is
        // already running.
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                // A different name is not blocked: it replaces savingFilename, and the saver
                // receiver then ignores the result of the earlier save.
                if (!fileName.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Registering first means getMap(fileName) returns this map by the time the
                    // saver service runs.
                    registerMap(fileName, map);

                    intent.putExtra("com.mivorio.dev137436.app236001.extra.FILENAME", fileName);
                    savingFilename = fileName;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    final boolean isPending(final String from) {
        // False for a null key or when nothing is pending.
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Each broadcast helper sends a local intent with CATEGORY_DEFAULT, the same category the
     * receivers here filter on.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string; broadcastErrorMessage is the variant that names the
        // key.
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(final String key, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236001.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum constant name, so receivers can turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.mivorio.dev137436.app236001.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
}
