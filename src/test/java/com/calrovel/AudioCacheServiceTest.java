/*
 * Robolectric tests of AudioCacheService, driven through AppHost against a local HttpServer that
 * serves a 20000-byte song, a 404, an HTML page and a slow trickle. Each test starts the service
 * with action intents or calls its methods directly, then awaits broadcasts and checks the
 * downloaded files, the collection files and the cache items. setUp clears the service's static
 * cacheMaps so no collection carries over from an earlier test, and tearDown stops the server.
 */
package com.calrovel;

import static com.calrovel.CacheItem.CacheStatus.CANCELLED;
import static com.calrovel.CacheItem.CacheStatus.DOWNLOADED;
import static com.calrovel.CacheItem.CacheStatus.ERROR;
import static com.calrovel.CacheItem.CacheStatus.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the cache's action and broadcast names, the downloader's broadcasts and the
     * extra keys; the tests append the suffix.
     */
    private static final String AC = "com.example.player.AudioCache.";
    private static final String FD = "com.example.player.FileDownloader.broadcast.";
    private static final String X = "com.example.player.extra.";
    /**
     * setUp sets the last byte to 7, so a download that drops the tail fails the byte comparison.
     */
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // Reset so that each test starts with no collections held in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Records every cache broadcast the tests await, plus the downloader's progress, cancel
        // and error broadcasts and the loader's LOADED.
        host = new AppHost(Stream.concat(Stream.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE").map(e -> AC + "broadcast." + e),
                Stream.of(FD + "PROGRESS", FD + "CANCELLED", FD + "ERROR",
                        "com.example.player.AudioCacheLoader.broadcast.LOADED")).toArray(String[]::new));
        SONG[SONG.length - 1] = 7;
        // /missing answers 404, /page text/html, /slow trickles for up to five seconds
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean missing = path.startsWith("/missing");
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For HttpServer a length of 0 means a chunked body of unknown size, used for /slow,
            // and -1 means no body at all, used for the 404.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : slow ? 0 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 writes of 100 bytes make 50000 bytes, each taken from the first 100 bytes of
                // SONG, which keeps the download busy long enough to cancel.
                for (int i = 0; slow && i < 500; i++) {
                    out.write(SONG, 0, 100);
                    out.flush();
                    Thread.sleep(10);
                }
                if (!missing && !slow) {
                    out.write(SONG);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        // An explicit intent, so AppHost.start can find the service class from its component.
        return new Intent(AC + "action." + action, null, host.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return intent("DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    /** Writes a collection file of one entry, as AudioCacheSaver would. */
    private void storeCollection(String filename, String key, int value) throws IOException {
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setValue(key, value);
        stored.save(host.app, filename);
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceAndAutoplays() throws Exception {
        String url = url("/song.mp3");
        // Its action, autoplay, is what the test later looks for among the app's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = host.start(download(url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // Starting a download puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        host.await(AC + "broadcast.DOWNLOADING");
        // Progress reports the full 20000 bytes, because the server sent a Content-Length.
        assertEquals(SONG.length, host.await(FD + "PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        String path = host.await(AC + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        // Compares every byte, including the final 7, with what the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getCachedFilePath(url));
        assertEquals(DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Asking again for a cached URL returns true and answers ALREADY_IN_CACHE with the same
        // path instead of downloading again.
        assertTrue(service.downloadFile(url));
        assertEquals(path, host.await(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // The foreground state has ended because no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineNothingIsDownloadedOrDeleted() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService service = host.start(intent("START"));
        // While offline, downloadFile and deleteCachedFile both return false, and no service start
        // is requested.
        assertFalse(service.downloadFile(url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.deleteCachedFile(url("/song.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // /slow keeps the download running for seconds, long enough to cancel it part way through.
        String url = url("/slow.mp3");
        AudioCacheService service = host.start(download(url));
        host.await(AC + "broadcast.DOWNLOADING");
        service.cancelDownload(url);
        host.await(FD + "CANCELLED");
        assertEquals(CANCELLED, service.getCacheItem(url).status);
        // The partial temp file is removed on cancel.
        assertFalse(new File(service.getTempFilePath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHttpErrorOrAnHtmlPageEndsInError() throws Exception {
        AudioCacheService service = host.start(intent("START"));
        // Both a 404 and a text/html body count as failed downloads.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = url(path);
            assertTrue(service.downloadFile(url));
            String message = host.await(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE");
            // The message names the cause, the content type for the page and the status code for
            // the missing file; it is also the assertion text, so a failure shows it.
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            // The cache's ERROR carries the downloader's message unchanged.
            assertEquals(message, host.await(AC + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
            assertEquals(ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
        }

        // a failure that ends after a switch to another collection still ends the foreground
        service.switchToFile("a");
        // The download starts while collection a is current, and the switch to b happens before
        // its failure arrives.
        service.downloadFile(url("/missing-too.mp3"));
        service.switchToFile("b");
        host.await(FD + "ERROR");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOrSaysWhyNot() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService service = host.start(download(url));
        String path = host.await(AC + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        // DELETE comes through an action intent, and the host reuses the running instance.
        host.start(intent("DELETE").putExtra(X + "FROM_URI", url));
        assertEquals(path, host.await(AC + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        service.downloadFile(url);
        host.await(AC + "broadcast.DOWNLOADED");
        // a folder with a file in it stands where the cached file was
        assertTrue(new File(path).delete() && new File(path, "x").mkdirs());
        // deleteCachedFile returns true because the request was accepted; the failure comes back
        // as an ERROR broadcast and the item stays cached.
        assertTrue(service.deleteCachedFile(url));
        assertEquals("Unable to delete file " + path,
                host.await(AC + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void saveCacheWritesTheCollectionFile() throws Exception {
        Intent onlyIfChanged = intent("SAVE_CACHE").putExtra(X + "FILENAME", "col")
                .putExtra(X + "ONLY_IF_CHANGED", true);
        AudioCacheService service = host.start(onlyIfChanged);
        // Nothing has changed yet, so no further service start was requested for the save.
        assertNull(shadowOf(host.app).getNextStartedService());

        // Changing one item gives the collection something to save, so the second request writes
        // it.
        service.setItemState("k", 7, QUEUED);
        host.start(onlyIfChanged);
        assertEquals("col", host.await(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        // Reading the file back shows that both the value and the QUEUED status were written.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "col", 10);
        assertEquals(7, saved.getItem("k").value);
        assertEquals(QUEUED, saved.getStatus("k"));
    }

    @Test
    public void loadCacheReadsTheCollectionFileOrReportsItMissing() throws Exception {
        storeCollection("other", "k", 3);
        host.start(intent("LOAD_CACHE").putExtra(X + "FILENAME", "other"));
        host.await("com.example.player.AudioCacheLoader.broadcast.LOADED");
        // A loaded collection can be reached through the static getCacheMap under its filename.
        assertEquals(3, AudioCacheService.getCacheMap("other").getItem("k").value);

        // A missing file gives ERROR and leaves no map under that name.
        host.start(intent("LOAD_CACHE").putExtra(X + "FILENAME", "none"));
        host.await(AC + "broadcast.ERROR");
        assertNull(AudioCacheService.getCacheMap("none"));
    }

    @Test
    public void switchToFileSavesTheCurrentCollectionAndLoadsTheOther() throws Exception {
        storeCollection("b", "b-key", 1);
        AudioCacheService service = host.start(intent("START"));
        service.setItemValue("pre-key", 1);
        // Switching to the missing file a reports ERROR, yet the items already held carry over and
        // are later saved as a, as the last assertions show.
        service.switchToFile("a");
        host.await(AC + "broadcast.ERROR");
        service.setItemValue("a-key", 2);

        // Switching to b saves a and loads b; await picks each action from everything recorded, so
        // LOADED and SAVED may arrive in either order.
        service.switchToFile("b");
        assertEquals("b", host.await(AC + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.hasCacheItem("b-key"));
        // a's items leave memory once b is current.
        assertFalse(service.hasCacheItem("a-key"));
        assertEquals("a", host.await(AC + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(2, AudioCacheMap.load(host.app, "a", 10).getItem("a-key").value);
        assertEquals(1, AudioCacheMap.load(host.app, "a", 10).getItem("pre-key").value);
    }

    @Test
    public void mergeAndDeleteFileFoldsAnotherCollectionIn() throws Exception {
        storeCollection("old", "old-key", 4);
        AudioCacheService service = host.start(intent("START"));
        // Merging adds the file's items to the current collection and then deletes the file.
        service.mergeAndDeleteFile("old");
        host.await(AC + "broadcast.LOADED");
        assertEquals(4, service.getCacheItem("old-key").value);
        // The file is removed on a later pass, so the test polls until it is gone.
        host.until(() -> !host.app.getFileStreamPath("old").exists());

        // With the file gone, a second merge requests no service start.
        service.mergeAndDeleteFile("old");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCollectionIsRecordedInItsFile() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService service = host.start(intent("START"));
        service.switchToFile("a");
        host.await(AC + "broadcast.ERROR");
        // The download starts while a is current and finishes after the switch to b.
        service.downloadFile(url);
        service.switchToFile("b");
        host.await(AC + "broadcast.SAVED");

        String path = host.await(AC + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        AudioCacheMap a = AudioCacheMap.load(host.app, "a", 10);
        // The finished download is recorded in a's file, not in b, which is now the collection in
        // memory.
        assertTrue(a.isCached(url));
        assertEquals(path, a.getCachedFilePath(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void pastCapacityTheOldestEntryAndItsFileGo() throws Exception {
        String url = url("/song.mp3");
        AudioCacheService service = host.start(download(url));
        String path = host.await(AC + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The downloaded URL plus getDefaultCacheSize minus one other keys fill the cache exactly;
        // with a size of N, the URL and k1 to k(N-1) fill it.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemValue("k" + i, i);
        }
        assertTrue(service.hasCacheItem(url));
        // One more key evicts the oldest entry, the downloaded URL, and its file is deleted with
        // it.
        service.setItemValue("one-more", 0);
        assertEquals(url, host.await(AC + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(service.hasCacheItem(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aBoundClientSetsAndReadsItemState() throws Exception {
        // Built without the host, so no start intent is delivered and the binder gives direct
        // access.
        AudioCacheService bound = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        CacheController cache = ((ServiceBinder<AudioCacheService>) bound.onBind(new Intent())).getService();
        cache.setItemState("k", 5, QUEUED);
        // A state change broadcasts the key as FILE and the status by name.
        Intent change = host.await(AC + "broadcast.STATUS_CHANGE");
        assertEquals("k", change.getStringExtra(X + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));

        cache.setItemFlag("k", true);
        cache.setItemStatus("k", DOWNLOADED);
        assertEquals("DOWNLOADED", host.await(AC + "broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(5, cache.getCacheItem("k").value);
        // isCached holds once the flag is set and the status is DOWNLOADED.
        assertTrue(cache.isCached("k"));
        assertFalse(cache.hasCacheItem("other"));
        assertTrue(cache.getCacheDirectory().endsWith("audio_cache"));
    }
}
