/*
 * Drives the audio cache service against a local HTTP server through downloads, refused downloads,
 * cancelling, deleting, and saving and loading the cache map. Requests go in as start commands,
 * and runStartedServices runs the queued downloader intents on the test thread. Outcomes are read
 * back from the last cache broadcast and from the service's own status and path queries. The
 * server's answer depends on the path prefix, so each test picks its case through the URL it
 * requests.
 */
package com.pritarex.canarybirdsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

public class CacheTest extends AppTest
{
    private HttpServer server;
    /**
     * Scheme, host and the server's port; each test appends a path to it.
     */
    private String base;
    private AudioCacheService cache;

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back into base below; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A /slow path sends 200 chunks with 20 ms pauses between them, about four seconds,
            // which is long enough to cancel mid-download. Any other path sends a single 1000-byte
            // chunk.
            int chunks = path.startsWith("/slow") ? 200 : 1;
            // /page paths are served as HTML and every other path as audio; the refusal test
            // expects ERROR for the HTML case.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /gone answers 404. A length of 0 selects chunked encoding, so the body can be sent
            // in parts.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int i = 0; i < chunks; i++)
                {
                    out.write(new byte[1000]);
                    out.flush();
                    if (chunks > 1)
                    {
                        Thread.sleep(20);
                    }
                }
            }
            catch (InterruptedException | IOException e)
            {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // This is the same instance that runStartedServices hands intents to, so state changed by
        // send is the state the asserts read.
        cache = service(AudioCacheService.class.getName());
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    void send(String action, String extra, String value)
    {
        // Calls onStartCommand directly; any work the cache passes on to the downloader waits in
        // the started-services queue until runStartedServices runs it.
        cache.onStartCommand(new Intent("com.pritarex.canarybirdsounds.AudioCache.action." + action)
                .putExtra("com.pritarex.canarybirdsounds.extra." + extra, value), 0, 1);
    }

    Intent lastCacheBroadcast()
    {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast and skips STATUS_CHANGE, so only outcomes such as
        // DOWNLOADED or ERROR count; returns null when there are none.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
        {
            if (broadcasts.get(i).getAction().startsWith("com.pritarex.canarybirdsounds.AudioCache.broadcast.")
                    && !broadcasts.get(i).getAction().endsWith("STATUS_CHANGE"))
            {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    String download(String path) throws Exception
    {
        send("DOWNLOAD", "FROM_URI", base + path);
        runStartedServices();
        // Keeps the action's last segment, so an action ending in .broadcast.DOWNLOADED gives
        // DOWNLOADED.
        return lastCacheBroadcast().getAction().replaceAll(".*\\.", "");
    }

    @Test
    public void downloadFetchesTheFileOnce() throws Exception
    {
        assertEquals("DOWNLOADED", download("/song.mp3"));
        String path = lastCacheBroadcast().getStringExtra("com.pritarex.canarybirdsounds.extra.TO_PATH");
        assertEquals(1000, new File(path).length());
        assertTrue(cache.isCached(base + "/song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(base + "/song.mp3"));

        // A second request finds the file in the cache and fetches nothing. Once the file is
        // deleted, the same URL is fetched again.
        assertEquals("ALREADY_IN_CACHE", download("/song.mp3"));
        assertTrue(new File(path).delete());
        assertEquals("DOWNLOADED", download("/song.mp3"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception
    {
        // This page answers 200 but with an HTML type, so the error comes from the content type
        // and not from the HTTP status.
        assertEquals("ERROR", download("/page.mp3"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(base + "/page.mp3"));
        assertFalse(cache.isCached(base + "/page.mp3"));
        assertEquals("ERROR", download("/gone.mp3"));
        assertTrue(lastCacheBroadcast().getStringExtra("com.pritarex.canarybirdsounds.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(base + "/gone.mp3", lastCacheBroadcast().getStringExtra("com.pritarex.canarybirdsounds.extra.FILE"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        send("DOWNLOAD", "FROM_URI", base + "/slow.mp3");
        // The downloader's intent is taken off the queue and run on its own thread, which leaves
        // the test thread free to send the cancel while the slow body is still streaming.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = service(FileDownloader.class.getName());
        Thread running = new Thread(() -> downloader.onHandleIntent(request));
        running.start();
        // 300 ms falls well inside the roughly four seconds the slow body takes.
        Thread.sleep(300);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3"), 0, 2);
        // Waits at most 10 seconds, so a cancel that has no effect can't hang the test.
        running.join(10000);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(base + "/slow.mp3"));
        // The cancelled download leaves no partial file at its target path.
        assertFalse(new File(request.getStringExtra(FileDownloader.EXTRA_TO_PATH)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        download("/song.mp3");
        String path = cache.getPath(base + "/song.mp3");
        send("DELETE", "FROM_URI", base + "/song.mp3");
        // Deletion is checked by polling, up to 500 rounds of 10 ms, until the file is gone and
        // the DELETED broadcast has arrived.
        waitFor(() -> !new File(path).exists() && lastCacheBroadcast().getAction().endsWith("DELETED"));
        assertEquals(path, lastCacheBroadcast().getStringExtra("com.pritarex.canarybirdsounds.extra.TO_PATH"));
        assertFalse(cache.isCached(base + "/song.mp3"));
    }

    @Test
    public void savedCacheLoadsBackIntoANewMap() throws Exception
    {
        download("/song.mp3");
        // Kept so the test can show below that loading replaces the map instead of reusing it.
        AudioCacheStore saved = cache.cache;
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStartedServices();
        assertEquals("com.pritarex.canarybirdsounds.AudioCache.broadcast.SAVED", lastCacheBroadcast().getAction());

        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStartedServices();
        assertEquals("com.pritarex.canarybirdsounds.AudioCache.broadcast.LOADED", lastCacheBroadcast().getAction());
        assertTrue(cache.cache != saved);
        assertEquals("test_cache.dat", cache.loadedFilename);
        assertTrue(cache.isCached(base + "/song.mp3"));
        assertEquals(saved.getPath(base + "/song.mp3"), cache.getPath(base + "/song.mp3"));
        // The loaded map reports its changes again.
        cache.setStatus(base + "/song.mp3", CacheItem.Status.READY);
        // The newest broadcast of any kind must be the status change, which shows that the loaded
        // map's listener is connected.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("STATUS_CHANGE"));
    }
}
