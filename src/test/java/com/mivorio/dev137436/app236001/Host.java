/*
 * Stands in for Android in Robolectric tests. Services are started through Robolectric controllers
 * kept per class, so repeated starts reach the same instance with rising start ids. Intents the
 * app passes to startService are collected from the shadow application on each step. A local
 * broadcast receiver registered for result actions under the given prefixes records broadcasts in
 * arrival order. Callers start an intent, then pump with await, step or settle; close must run at
 * the end to destroy services, unregister the receiver and stop the server.
 */
package com.mivorio.dev137436.app236001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests and the example: it starts each service that the app asks
 * Android to start, in one instance per service, runs the main looper, and records the local
 * broadcasts. It also serves files over HTTP on 127.0.0.1.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in arrival order, so the newest is last; tests read and clear this
     * list between steps.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * One controller per service class; clearing this map makes the next start build a new
     * instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The "/slow" download waits for this before it sends its last bytes. */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    /**
     * A single counter shared by all services, so start ids begin at 1 and rise across every
     * start.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host(String... prefixes) {
        // Registration happens here, so broadcasts sent before a Host exists are not recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter(prefixes));
    }

    /**
     * Builds one action per prefix and result name, for example "...FileDownloader." and
     * "DOWNLOADED" give "...FileDownloader.broadcast.DOWNLOADED"; a result name not in this array
     * is never recorded.
     */
    private static IntentFilter filter(String... prefixes) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        String[] results = {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED", "STATUS_CHANGE",
                "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"};
        for (String prefix : prefixes) {
            for (String result : results) {
                filter.addAction(prefix + "broadcast." + result);
            }
        }
        return filter;
    }

    /** Starts the service with the intent, as Android does, and returns it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The intent must name a component class; an implicit intent has no component and
            // fails here.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // The first intent for a class builds the service and runs its onCreate; later intents
            // reuse that controller.
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        // withIntent swaps in the current intent so onStartCommand sees this one rather than the
        // intent the service was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
        // The cast is unchecked, so the caller's T must be the started service class or the
        // assignment throws.
        return (T) controller.get();
    }

    /** Runs the main looper and the services the app started until the broadcast comes. */
    Intent await(String action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The check comes before any stepping, so a broadcast already recorded is returned at
            // once.
            Intent found = last(action);
            if (found != null) {
                return found;
            }
            step();
        }
        throw new AssertionError("No broadcast " + action + " in " + broadcasts);
    }

    /** One turn of Android's part: the main looper runs, then each service asked for is started. */
    void step() {
        // Idling the main looper runs the queued main-thread work, including delivery of pending
        // local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Starting one service can queue more startService calls, and this loop keeps draining
        // until none is left.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            start(next);
        }
        try {
            // The pause gives the server thread and the services' background work time to progress
            // between turns.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs Android's part for a while, long enough for the app's work to settle. */
    void settle() {
        // Fifty steps of at least 10 ms each, so at least half a second passes.
        for (int i = 0; i < 50; i++) {
            step();
        }
    }

    Intent last(String action) {
        // Searches from the end, so the newest broadcast with that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Serves "/song.mp3" (audio), "/page.html" (text/html), "/slow" (audio whose last bytes wait
     * for slowRelease) and 404 for anything else; returns the base URL.
     */
    String serve() throws IOException {
        // Port 0 asks the system for a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is "body of " plus the path, e.g. 17 bytes for "/song.mp3".
            byte[] body = ("body of " + path).getBytes();
            if (path.equals("/song.mp3") || path.equals("/page.html") || path.equals("/slow")) {
                exchange.getResponseHeaders().add("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared up front, so the client sees a complete
                // Content-Length even while "/slow" stalls.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first four bytes are sent and flushed so the client sees the transfer
                    // begin before any stall.
                    out.write(body, 0, 4);
                    out.flush();
                    if (path.equals("/slow")) {
                        // The wait is bounded at ten seconds, so the handler finishes even if the
                        // latch is never released.
                        slowRelease.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, 4, body.length - 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends the app: its services are destroyed, as Android does, and the server stops. */
    void close() {
        // Releasing the latch first frees a "/slow" handler that is still waiting.
        slowRelease.countDown();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
