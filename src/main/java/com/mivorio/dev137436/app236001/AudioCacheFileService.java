/*
 * Runs one queued request at a time on the IntentService worker and hands each intent, with the
 * name from its name extra, to a subclass's handle. Results go out as local broadcasts whose
 * actions start with the service's prefix. A cancel is acted on in onStartCommand on the main
 * thread while the worker may be busy: it compares its name with currentName and sets cancelled,
 * which handle and save check before reporting success. save wraps a subclass's map source in a
 * foreground notification and turns an IOException into an ERROR broadcast.
 */
package com.mivorio.dev137436.app236001;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * What the audio cache's loader, saver and updater share: a cancel action taken in
 * onStartCommand, as FileDownloader does, and answers as local broadcasts that carry the
 * request's extras.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app236001.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app236001.extra.ERROR_MESSAGE";

    private final String prefix;
    private final String cancelAction;
    private final String nameExtra;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the main thread (onStartCommand) and the worker thread share them.
     */
    private volatile String currentName;
    /**
     * Set only by a matching cancel, and read by subclasses and save after their work to hold back
     * success broadcasts.
     */
    volatile boolean cancelled;

    /**
     * @param name      the service's name, which starts its actions and broadcasts
     * @param nameExtra the extra that names what a request works on, and a cancel names
     */
    AudioCacheFileService(String name, String nameExtra) {
        super(name);
        // For the name "AudioCacheSaver" the prefix is
        // "com.mivorio.dev137436.app236001.AudioCacheSaver.", so its cancel action ends in
        // "AudioCacheSaver.action.CANCEL".
        prefix = "com.mivorio.dev137436.app236001." + name + ".";
        cancelAction = prefix + "action.CANCEL";
        this.nameExtra = nameExtra;
    }

    abstract void handle(Intent intent, String name);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so broadcast must not be called before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel still reaches the queue, because onStartCommand passes it on to super, and it
        // is dropped here without touching currentName.
        if (intent == null || cancelAction.equals(intent.getAction())) {
            return;
        }
        // Recorded before handle runs, so a cancel that arrives during handle can be matched
        // against it.
        currentName = intent.getStringExtra(nameExtra);
        handle(intent, currentName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && cancelAction.equals(intent.getAction())) {
            String name = intent.getStringExtra(nameExtra);
            // A cancel with no name stops whatever is running; one that names another file changes
            // nothing and is only queued.
            if (name == null || name.equals(currentName)) {
                cancelled = true;
                Intent answer = new Intent(intent);
                // The answer carries the running name rather than the one in the cancel, which may
                // be null when the cancel named nothing.
                answer.putExtra(nameExtra, currentName);
                broadcast("CANCELLED", answer);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the broadcast named result, with the extras of the intent.
     */
    final void broadcast(String result, Intent intent) {
        // For AudioCacheLoader and result LOADED the action is
        // "com.mivorio.dev137436.app236001.AudioCacheLoader.broadcast.LOADED". An intent's
        // categories must all be in a filter, so receivers' filters must list CATEGORY_DEFAULT to
        // match.
        Intent broadcast = new Intent(prefix + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError(Intent intent, Exception e) {
        // Copies the request so its extras travel with the error; the message is null for
        // exceptions created without one.
        Intent answer = new Intent(intent);
        answer.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        broadcast("ERROR", answer);
    }

    interface MapSource {
        AudioCacheMap get() throws IOException;
    }

    /**
     * Writes the map that the source gives to the file, and answers SAVED or ERROR. Started with
     * startForegroundService, the service shows a notification on the audio cache's channel while
     * it works.
     */
    final void save(Intent intent, String filename, MapSource source) {
        // A service started with startForegroundService must call startForeground soon or the
        // system stops it, and on Android 8 and later the "audio_cache" channel must exist for the
        // notification to show.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        try {
            // The file is written even after a cancel; cancelled only holds back the SAVED
            // broadcast.
            source.get().write(getFileStreamPath(filename));
            if (!cancelled) {
                broadcast("SAVED", intent);
            }
        } catch (IOException e) {
            broadcastError(intent, e);
        } finally {
            // Runs after success, an IOException or an unchecked exception alike, and removes the
            // notification each time.
            stopForeground(true);
        }
    }
}
