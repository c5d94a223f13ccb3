/*
 * Drives AudioCacheService end to end under Robolectric, using AudioCacheExample as the host that
 * delivers intents, runs the services they start and logs every AudioCache broadcast. A JDK
 * HttpServer on a free local port answers the downloads and counts its requests. Each test begins
 * in setUp with a new server and a newly created, bound service whose store is empty. Each test
 * then checks the bound client's store, the broadcasts heard in order, and the files on disk. The
 * last test uses a bare AudioCacheMap with no service.
 */
package com.garvolia.lgunhabndlnkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs, run through the example's host loop against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.garvolia.lgunhabndlnkp.extra.";
    /**
     * A successful download must leave a file with exactly these bytes.
     */
    private static final byte[] AUDIO = "RIFF fake wave data for the cache".getBytes();
    private final AudioCacheExample host = new AudioCacheExample();
    /**
     * Tells whether a step reached the network, e.g. a repeat DOWNLOAD of a cached URL must leave
     * it unchanged.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Serves AUDIO as audio/wav, a page for *.html and 404 for /missing.wav.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each path is answered. Names ending in .html get a text/html page, /missing.wav gets a
        // 404 with the audio body, and every other path gets the audio as audio/wav.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final boolean page = path.endsWith(".html");
            final byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is read back after start because port 0 asked the system for any free port.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        // host.start registers the receiver once per host and creates and binds a fresh service.
        host.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the port at once rather than waiting for open exchanges.
        server.stop(0);
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent heard(String name) {
        // The latest match wins, so when an action is heard twice only the second is seen.
        Intent last = null;
        for (Intent intent : host.heard) {
            if (intent.getAction().equals("com.garvolia.lgunhabndlnkp.AudioCache.broadcast." + name)) last = intent;
        }
        return last;
    }

    private List<String> statusChanges() {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : host.heard) {
            // The statuses come out in the order the broadcasts arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }

    @Test
    public void boundClientHearsStatusChanges() {
        final List<String> changes = new ArrayList<>();
        host.store.setStatusListener((src, status) -> changes.add(src + " " + status));
        host.store.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // The broadcast reaches the receiver only once the main looper is idled.
        host.settle();
        assertEquals(List.of(url + " QUEUED"), changes);
        assertEquals(url, heard("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertTrue(host.store.isTracked(url));
    }

    @Test
    public void downloadFetchesIntoCache() throws IOException {
        // send also settles, so the FileDownloader started by the service has finished before the
        // checks.
        host.send("DOWNLOAD FROM_URI=" + url + " AUTOPLAY=true");
        final String path = host.store.getFilePath(url);
        assertEquals(path, heard("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, heard("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(heard("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The service queues the URL, then follows the downloader's DOWNLOADING and DOWNLOADED
        // broadcasts.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.store.isCached(url));
    }

    @Test
    public void cachedUrlIsNotFetchedAgainUnlessItsFileIsGone() {
        host.send("DOWNLOAD FROM_URI=" + url);
        final String first = host.store.getFilePath(url);
        host.send("DOWNLOAD FROM_URI=" + url);
        // A second DOWNLOAD of a cached URL whose file is present answers ALREADY_IN_CACHE with
        // the same path, sets READY and makes no request.
        assertEquals(first, heard("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, host.store.getStatus(url));
        assertEquals(1, requests.get());
        // Once the file is gone, the next DOWNLOAD fetches again into a new path, since
        // createFilePath draws a new random name on each call.
        assertTrue(new File(first).delete());
        host.send("DOWNLOAD FROM_URI=" + url);
        assertEquals(2, requests.get());
        assertNotEquals(first, host.store.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.store.getStatus(url));
    }

    @Test
    public void downloaderFailuresLeaveNoFile() throws IOException {
        // page.html fails on its text/html type and missing.wav on HTTP 404, yet both must end as
        // ERROR with no file on disk.
        for (String bad : new String[] {url.replace("a.wav", "page.html"), url.replace("a.wav", "missing.wav")}) {
            host.send("DOWNLOAD FROM_URI=" + bad);
            assertEquals(CacheItem.CacheStatus.ERROR, host.store.getStatus(bad));
            assertTrue(heard("ERROR").getStringExtra(EXTRA + "FILE").contains(bad));
            assertFalse(new File(host.store.getFilePath(bad)).exists());
        }
        // A downloader that finds its target already there fetches nothing.
        final Context app = RuntimeEnvironment.getApplication();
        final File existing = new File(app.getFilesDir(), "existing.wav");
        assertTrue(existing.createNewFile());
        host.store.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // Starting FileDownloader directly checks its own exists test apart from the service.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", existing.getPath()));
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.store.getStatus(url));
        // Still 2: both requests came from the bad URLs in the loop above.
        assertEquals(2, requests.get());
    }

    @Test
    public void downloadRefusedForEmptySourceOrNoConnection() {
        final AudioCacheService service = host.controller.get();
        // download answers false for an empty source and for a device with no network, and a
        // refused URL is never tracked.
        assertFalse(service.download("", false, false));
        // With no active network, ConnectivityUtil.isAvailable returns false.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url, false, false));
        assertFalse(host.store.isTracked(url));
    }

    @Test
    public void deleteRemovesCachedFile() {
        host.send("DOWNLOAD FROM_URI=" + url);
        final String path = host.store.getFilePath(url);
        host.send("DELETE FROM_URI=" + url);
        assertEquals(url, heard("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, heard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // DELETE keeps the URL tracked and sets READY, but clears the downloaded flag.
        assertTrue(host.store.isTracked(url));
        assertFalse(host.store.isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, host.store.getStatus(url));
    }

    @Test
    public void failedDeleteReportsPath() throws IOException {
        // A folder that is not empty can't be deleted.
        final Context app = RuntimeEnvironment.getApplication();
        final File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        // The item is made cached by hand, with no download, so DELETE has a file to act on.
        host.store.setFilePath(url, folder.getPath());
        host.store.setDownloaded(url, true);
        host.send("DELETE FROM_URI=" + url);
        assertNull(heard("DELETED"));
        // A failed delete sends no DELETED, reports the path through the unable_to_delete_file
        // message, and leaves the item cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), heard("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.store.isCached(url));
    }

    @Test
    public void savedCacheLoadsIntoFreshService() {
        host.store.setFilePath(url, "/cache/a.wav");
        host.store.setDownloaded(url, true);
        host.store.setProgressStatus(url, 100, CacheItem.CacheStatus.DOWNLOADED);
        host.send("SAVE_CACHE");
        // With no FILENAME extra, the service uses a default name, which SAVED echoes.
        assertEquals("com.garvolia.lgunhabndlnkp_cache.dat", heard("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // STOP destroys the service and binds a new one, whose store starts empty until
        // LOAD_CACHE.
        host.send("STOP");
        assertFalse(host.store.isTracked(url));
        host.send("LOAD_CACHE");
        assertEquals("com.garvolia.lgunhabndlnkp_cache.dat", heard("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.store.getStatus(url));
        assertEquals("/cache/a.wav", host.store.getFilePath(url));
        assertEquals("a.wav", host.store.getFileName(url));
        assertTrue(host.store.isCached(url));
        // Progress survives the parcel round trip along with status, path and flag.
        assertEquals(100, host.store.getItem(url).progress);
        // The loaded map still broadcasts its status changes.
        host.store.setStatus(url, CacheItem.CacheStatus.READY);
        // The change reaches the receiver only after the looper runs.
        host.settle();
        assertEquals("READY", heard("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void destroyAfterLoadSavesBack() {
        host.store.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        host.send("SAVE_CACHE FILENAME=mine.dat");
        host.send("STOP");
        host.send("LOAD_CACHE FILENAME=mine.dat");
        host.store.setStatus(url, CacheItem.CacheStatus.ERROR);
        // Destroying a service that loaded mine.dat writes its map back there, so the ERROR set
        // after the load is what the next load returns.
        host.send("STOP");
        host.send("LOAD_CACHE FILENAME=mine.dat");
        assertEquals(CacheItem.CacheStatus.ERROR, host.store.getStatus(url));
    }

    @Test
    public void loadAskedForDuringSaveWaitsForIt() {
        host.store.setStatus(url, CacheItem.CacheStatus.READY);
        // deliver does not settle, so the saver has not run when LOAD_CACHE arrives, and the
        // service holds the name in pendingFilename.
        host.deliver("SAVE_CACHE FILENAME=mine.dat");
        host.deliver("LOAD_CACHE FILENAME=mine.dat");
        assertEquals("mine.dat", host.controller.get().pendingFilename);
        host.settle();
        // The load waited for the save, so SAVED precedes LOADED and the loaded map has the URL.
        assertTrue(host.heard.indexOf(heard("SAVED")) < host.heard.indexOf(heard("LOADED")));
        assertTrue(host.store.isTracked(url));
    }

    @Test
    public void loadOfMissingOrUnreadableFileAndFailedSave() {
        host.send("LOAD_CACHE FILENAME=missing.dat");
        // A name with no file behind it is CANCELLED, not ERROR.
        assertEquals("missing.dat", heard("CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        // A folder where the file should be can't be read.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("folder.dat").mkdirs());
        host.send("LOAD_CACHE FILENAME=folder.dat");
        assertNull(heard("LOADED"));
        // The unreadable folder gives exactly one ERROR and no LOADED.
        assertEquals(1, host.heard.stream().filter(intent -> intent.getAction().endsWith("ERROR")).count());
        // A name with a path separator can't be a private file.
        host.send("SAVE_CACHE FILENAME=no/such.dat");
        assertNull(heard("SAVED"));
        // The failed save adds the second ERROR and sends no SAVED.
        assertEquals(2, host.heard.stream().filter(intent -> intent.getAction().endsWith("ERROR")).count());
    }

    @Test
    public void mapTracksOnSetAndAnswersDefaultsOtherwise() {
        final AudioCacheMap map = new AudioCacheMap();
        // Getters on an unknown key answer the CacheItem defaults and leave the key untracked.
        assertEquals(CacheItem.CacheStatus.NONE, map.getItem(url).status);
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus(url));
        assertEquals("", map.getFilePath(url));
        assertEquals("", map.getFileName(url));
        assertFalse(map.isTracked(url));
        // Any setter, even for progress alone, starts tracking the key, while isCached stays false
        // until setDownloaded.
        map.setProgress(url, 5);
        assertTrue(map.isTracked(url));
        assertFalse(map.isCached(url));
        map.setDownloaded(url, true);
        assertTrue(map.isCached(url));
        final File first = new File(map.createFilePath(url));
        // New files sit directly in the cache folder, and each call gives a different path.
        assertEquals(map.getCacheDirPath(), first.getParent());
        assertNotEquals(first.getPath(), map.createFilePath(url));
    }
}
