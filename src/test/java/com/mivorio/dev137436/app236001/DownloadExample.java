/*
 * Drives one real AudioCacheService download through Host, which stands in for Android: the test
 * starts the service and steps the main looper and any services the app asks for. It stops when a
 * DOWNLOADED, ERROR or ALREADY_IN_CACHE broadcast appears or a minute passes, lets the work
 * settle, and prints every recorded broadcast with its extras. Nothing is asserted, so the printed
 * output is the only result.
 */
package com.mivorio.dev137436.app236001;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: plays Android's part for one download. It starts AudioCacheService with DOWNLOAD
 * for the URL given as -Durl=..., starts each service that the app asks Android to start until
 * none is left, and prints each AudioCache broadcast. The default test run skips it; run it with
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/song.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    private static final String CACHE = "com.mivorio.dev137436.app236001.AudioCache.";
    private static final List<String> ENDS = List.of(CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ERROR", CACHE + "broadcast.ALREADY_IN_CACHE");

    @Test
    public void download() {
        Host host = new Host(CACHE);
        Intent intent = new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class);
        // System.getProperty returns null when -Durl is not given, so the extra is then null.
        intent.putExtra("com.mivorio.dev137436.app236001.extra.FROM_URI", System.getProperty("url"));
        host.start(intent);

        // Unlike Host.await, which throws after ten seconds, this loop just stops after a minute,
        // so a slow or failed download still prints what arrived.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end
                && host.broadcasts.stream().noneMatch(broadcast -> ENDS.contains(broadcast.getAction()))) {
            host.step();
        }
        host.settle();
        for (Intent broadcast : host.broadcasts) {
            System.out.println(broadcast.getAction());
            for (String key : broadcast.getExtras().keySet()) {
                System.out.println("    " + key + " = " + broadcast.getExtras().get(key));
            }
        }
        host.close();
    }
}
