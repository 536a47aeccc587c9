/*
 * Base for the Robolectric tests: feed() builds RSS text, Feed serves it at the app's link,
 * bindableService() routes bindService to a real PodcastService, offline() reports no network, and
 * waitFor() pumps the main looper. A test binds the service and opens Feed before starting an
 * activity. After each test the shared PodcastDB instance is closed and dropped.
 */
package com.elvomex.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the feed served on the `link` address, the bound service, waiting, and a
 * fresh database for each test (PodcastDB keeps one instance in a static field).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    /**
     * Filled with the title, the title again for the description, the pubDate, the media file name
     * and the size in bytes, in that order.
     */
    static final String ITEM = "<item><title>%s</title><description><![CDATA[<p>About %s.</p><p>More.</p>]]></description>"
            + "<pubDate>%s</pubDate><media:content url=\"http://localhost:8765/media/%s.mp3\" fileSize=\"%d\" type=\"audio/mpeg\"/></item>";

    @After
    public void closeDatabase() {
        PodcastDB db = PodcastDB.getInstance(RuntimeEnvironment.getApplication());
        // Closed first, then removed, so the next test gets a new instance.
        db.closeDataBase();
        db.removeInstance();
    }

    /** An RSS feed with one item per title, the first one newest; the last is dated 1 Nov. */
    static String feed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            // The day counts down from the title count: with three titles the items get 03, 02 and
            // 01, so the first is newest.
            String day = String.format("Sun, %02d Nov 2026", titles.length - i);
            // Sizes grow by 1536 per item: 1536, 3072, and so on.
            items.append(String.format(ITEM, titles[i], titles[i], day + " 08:00:00 GMT", titles[i], 1536 * (i + 1)));
        }
        return "<?xml version=\"1.0\"?><rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>t</title>"
                + items + "</channel></rss>";
    }

    /** Serves the feed at the app's `link` address; the count tells how often it was fetched. */
    static class Feed implements AutoCloseable {
        final AtomicInteger requests = new AtomicInteger();
        /**
         * Volatile so a test can swap the body while the server thread reads it; the next fetch
         * serves the new text.
         */
        volatile String body;
        private final HttpServer server;

        Feed(String body) throws Exception {
            this.body = body;
            URL link = new URL(RuntimeEnvironment.getApplication().getString(R.string.link));
            // Binds only the link's port; if the link names none, getPort() gives -1 and the
            // address constructor throws.
            server = HttpServer.create(new InetSocketAddress("localhost", link.getPort()), 0);
            server.createContext(link.getPath(), exchange -> {
                // Every request under the link's path is counted, whatever its method, before the
                // body is sent.
                requests.incrementAndGet();
                byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** The system's part: the service is created and handed to whoever binds it. */
    static PodcastService bindableService() {
        // The binder of this one instance goes to whoever binds that component name.
        PodcastService service = Robolectric.setupService(PodcastService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PodcastService.class), service.onBind(null));
        return service;
    }

    /** No network, as the device reports it. */
    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Checked before the looper runs, so a condition already true returns at once; each round
        // idles the queued main-looper tasks, then sleeps 20 ms, failing with "timed out" after 10
        // s.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
