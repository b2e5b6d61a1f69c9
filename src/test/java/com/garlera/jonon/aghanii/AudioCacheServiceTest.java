package com.garlera.jonon.aghanii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlera.jonon.aghanii.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service's jobs, driven through the start's host against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] AUDIO = new byte[20000];
    private static final String PREFIX = "broadcast com.garlera.jonon.aghanii.AudioCache.broadcast.";

    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheHost host;

    @Before
    public void setUp() throws Exception {
        new java.util.Random(7).nextBytes(AUDIO);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final boolean found = !path.startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; found && i < (path.startsWith("/slow") ? 200 : 1); i++) {
                    out.write(AUDIO);
                    out.flush();
                    Thread.sleep(path.startsWith("/slow") ? 50 : 0);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AudioCacheHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void assertLine(final String text) {
        assertTrue(text + " in " + host.lines, host.lines.contains(text));
    }

    @Test
    public void boundClientSetsAnEntryAndTheChangeIsReported() {
        host.run("STATUS u QUEUED; PATH u /p");
        assertEquals(Status.QUEUED, host.service.getStatus("u"));
        assertEquals("p", host.service.getFileName("u"));
        assertLine(PREFIX + "STATUS_CHANGE STATUS=QUEUED FILE=u");
        assertLine("listener u QUEUED");
    }

    @Test
    public void downloadFetchesTheUriIntoTheCache() throws Exception {
        final String uri = base + "a.mp3";
        host.run("DOWNLOAD " + uri + " autoplay");
        final String path = host.service.getPath(uri);
        assertTrue(path.startsWith(host.service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isCached(uri));
        assertEquals(Status.DOWNLOADED, host.service.getStatus(uri));
        assertTrue(host.lines.indexOf("listener " + uri + " QUEUED") < host.lines.indexOf("listener " + uri + " DOWNLOADING"));
        assertTrue(host.lines.indexOf("listener " + uri + " DOWNLOADING") < host.lines.indexOf("listener " + uri + " DOWNLOADED"));
        assertLine(PREFIX + "DOWNLOADED AUTOPLAY=true TO_PATH=" + path + " FROM_URI=" + uri);
    }

    @Test
    public void cachedUriIsReadyWithoutTransferUnlessOverwritten() throws Exception {
        final String uri = base + "a.mp3";
        host.run("DOWNLOAD " + uri + "; DOWNLOAD " + uri);
        final String path = host.service.getPath(uri);
        assertEquals(1, requests.get());
        assertEquals(Status.READY, host.service.getStatus(uri));
        assertLine(PREFIX + "ALREADY_IN_CACHE AUTOPLAY=false TO_PATH=" + path + " FROM_URI=" + uri);
        host.run("DOWNLOAD " + uri + " overwrite");
        assertEquals(2, requests.get());
        assertEquals(Status.DOWNLOADED, host.service.getStatus(uri));
        assertEquals(path, host.service.getPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void failedDownloadsMakeTheEntryErrorAndEmptyUriStartsNothing() {
        host.run("DOWNLOAD " + base + "page.html; DOWNLOAD " + base + "missing.mp3");
        assertEquals(Status.ERROR, host.service.getStatus(base + "page.html"));
        assertLine(PREFIX + "ERROR FILE=Unacceptable content type text/html");
        assertEquals(Status.ERROR, host.service.getStatus(base + "missing.mp3"));
        assertLine(PREFIX + "ERROR FILE=HTTP 404 Not Found");
        assertFalse(new File(host.service.getPath(base + "missing.mp3")).exists());
        host.lines.clear();
        host.uris.clear();
        host.run("DOWNLOAD");
        assertTrue(host.lines.isEmpty());
    }

    @Test
    public void cancelledDownloadLeavesTheEntryCancelledAndNoFile() {
        final String uri = base + "slow.mp3";
        host.run("DOWNLOAD " + uri + "; CANCEL " + uri);
        assertEquals(Status.CANCELLED, host.service.getStatus(uri));
        assertFalse(new File(host.service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() {
        final String uri = base + "a.mp3";
        host.run("DOWNLOAD " + uri + "; DELETE " + uri);
        final String path = host.service.getPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(uri));
        assertEquals(Status.READY, host.service.getStatus(uri));
        assertLine(PREFIX + "DELETED TO_PATH=" + path + " FROM_URI=" + uri);
    }

    @Test
    public void fileThatCannotBeDeletedGivesError() throws Exception {
        final File folder = new File(host.service.getCacheDirectory(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        host.run("PATH u " + folder + "; COMPLETE u true; DELETE u");
        assertTrue(folder.exists());
        assertLine(PREFIX + "ERROR ERROR_MESSAGE="
            + host.app.getString(R.string.unable_to_delete_file, folder.getPath()) + " FILE=u");
    }

    @Test
    public void savedMapLoadsBack() {
        host.run("PATH u /p; COMPLETE u true; STATUS u READY; SAVE_CACHE; RESTART; LOAD_CACHE; STATUS u ERROR");
        assertEquals("/p", host.service.getPath("u"));
        assertTrue(host.service.isCached("u"));
        assertTrue(host.lines.indexOf(PREFIX + "LOADED FILENAME=com.garlera.jonon.aghanii_cache.dat")
            < host.lines.lastIndexOf(PREFIX + "STATUS_CHANGE STATUS=ERROR FILE=u"));
        host.run("LOAD_CACHE nothing.dat");
        assertEquals(PREFIX + "ERROR FILE=", host.lines.get(host.lines.size() - 2));
    }

    @Test
    public void loadDuringASaveWaitsForTheSave() {
        host.run("STATUS u READY");
        host.send("SAVE_CACHE p.dat");
        host.send("LOAD_CACHE p.dat");
        assertEquals("p.dat", host.service.pendingFileName);
        host.settle(true);
        assertTrue(host.lines.indexOf(PREFIX + "SAVED FILENAME=p.dat") < host.lines.indexOf(PREFIX + "LOADED FILENAME=p.dat"));
        assertEquals("", host.service.pendingFileName);
    }

    @Test
    public void destroyWritesTheLoadedMapBack() {
        host.run("STATUS u READY; SAVE_CACHE w.dat; LOAD_CACHE w.dat; STATUS u ERROR; RESTART; LOAD_CACHE w.dat");
        assertEquals(Status.ERROR, host.service.getStatus("u"));
    }
}
