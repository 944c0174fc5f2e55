/*
 * Drives the download cache the way a bound screen does. Each test gets AudioCacheService from the
 * ServiceHost through connect or a start intent, and lets the host run until a condition holds.
 * The condition is usually a broadcast caught by the local receiver. Every http request goes
 * through the proxy properties to an in-process server, which picks its answer by the path's
 * ending. Tests then check the service's answers, the index file written to disk and the track
 * files. setUp clears the registered cache maps and tearDown destroys every service and stops the
 * server.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download cache as a bound screen drives it: AudioCacheService started and bound, its
 * helper services run by the host, tracks fetched from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * All keys are on example.com, so only the proxy setting in setUp brings them to the local
     * server; serve answers TRACK and SLOW with audio, PAGE with html and MISSING with 404.
     */
    private static final String TRACK = "http://example.com/audio/track.mp3";
    private static final String SLOW = "http://example.com/audio/slow.mp3";
    private static final String PAGE = "http://example.com/audio/page.mp3";
    private static final String MISSING = "http://example.com/audio/missing.mp3";
    /**
     * INDEX is the shared index that connect makes current; SCREEN_FILE is the screen's own file
     * that connect asks the service to merge.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String SCREEN_FILE = "Audio527826_cache.dat";
    /**
     * Every served track is this array; setUp fills it so a kept file can be compared with it byte
     * for byte.
     */
    private static final byte[] BODY = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every recorded broadcast in order of arrival; statuses and event search it.
     */
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AudioCacheService cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) (i * 31);

        // Port 0 lets the system choose a free port, which is then read back for the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // With the proxy set, HttpURLConnection sends the full example.com URL to this server, and
        // serve reads only its path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // each test is a new process: no cache map is left from an earlier one
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache(SCREEN_FILE, null);

        IntentFilter filter = new IntentFilter();
        // Each action name is joined to the service's broadcast prefix, so the recorder hears
        // exactly these six kinds.
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"))
            filter.addAction("com.zalratro.laguarmadaoffline.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // Cleared so later tests in this JVM do not send requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(HttpExchange exchange) throws java.io.IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/missing.mp3"))
        {
            // A 404 with length -1 has no body; the error test expects "404" in the message for
            // MISSING.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        boolean page = path.endsWith("/page.mp3");
        // PAGE gets the same bytes as a track; only the html content type sets it apart, and the
        // error test expects "text/html" in its message.
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, BODY.length);
        // the slow track comes in 1000-byte blocks, 20 ms apart
        int block = path.endsWith("/slow.mp3") ? 1000 : BODY.length;
        try (OutputStream out = exchange.getResponseBody())
        {
            // The slow track takes 100000 / 1000 = 100 writes, about two seconds in all, while
            // other paths take one write.
            for (int sent = 0; sent < BODY.length; sent += block)
            {
                out.write(BODY, sent, block);
                // Each block is flushed so the client sees bytes long before the body ends; the
                // cancel test waits for the ".part" file to grow.
                out.flush();
                if (block < BODY.length)
                    Thread.sleep(20);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * What a screen does when the service connects: bind, then name the index and its own file.
     */
    private AudioCacheService connect() throws Exception
    {
        LocalBinder<?> binder = (LocalBinder<?>) host.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
        // The binder holds the service instance the host created, so tests call its methods
        // directly.
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.changeCurrent(INDEX);
        service.mergeCache(SCREEN_FILE);
        host.run();
        return service;
    }

    /**
     * The STATUS_CHANGE values for one key in order, e.g. QUEUED then CANCELLED in the cancel
     * test.
     */
    private List<String> statuses(String key)
    {
        List<String> statuses = new ArrayList<>();
        for (Intent event : events)
            if (event.getAction().endsWith("STATUS_CHANGE") && key.equals(event.getStringExtra(AudioCacheService.EXTRA_FILE)))
                statuses.add(event.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return statuses;
    }

    /**
     * Returns the first matching broadcast, or null; value.equals also copes with a broadcast
     * lacking that extra.
     */
    private Intent event(String action, String extra, String value)
    {
        for (Intent event : events)
            if (event.getAction().equals(action) && value.equals(event.getStringExtra(extra)))
                return event;
        return null;
    }

    private void download(String key) throws Exception
    {
        // A true result only says the request was taken; the wait for DOWNLOADED with this key in
        // EXTRA_FROM_URI proves the file arrived.
        assertTrue(cache.startDownload(key));
        host.until(key + " downloaded", () -> event(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, key) != null);
    }

    @Test
    public void downloadAskedBeforeAScreenBindsStaysInTheIndex() throws Exception
    {
        // a screen whose cache service is not bound yet sends a start intent
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK));
        // The service has received the start intent before any binding, so the request must
        // survive until connect names the index.
        host.run();
        cache = connect();
        host.until("DOWNLOADED", () -> event(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, TRACK) != null);

        assertTrue(cache.isCached(TRACK));
        assertTrue(new File(cache.getCachedPath(TRACK)).exists());

        // a track already kept starts no download, and the service does not stay in the foreground
        assertTrue(cache.startDownload(TRACK));
        // No foreground notification is left once the only download has finished and a kept track
        // is asked for again.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadForTheIndexLeftBehindIsRecordedThereByTheUpdater() throws Exception
    {
        cache = connect();
        cache.download(TRACK, false, true, PendingIntent.getBroadcast(app, 1, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // The current index changes while the download still runs, so the finished download must
        // be written to INDEX and not to the new current map.
        cache.changeCurrent("other_cache.dat");
        host.until("DOWNLOADED", () -> event(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, TRACK) != null);

        // The service's current map has no entry, but INDEX loaded from disk has the track as
        // DOWNLOADED with the full body.
        assertFalse(cache.hasEntry(TRACK));
        AudioCacheMap index = AudioCacheMap.load(app, INDEX);
        assertTrue(index.isCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, index.getStatus(TRACK));
        assertArrayEquals(BODY, Files.readAllBytes(new File(index.getCachedPath(TRACK)).toPath()));
        // Exactly one broadcast went out through the application context, sent apart from the
        // local ones the recorder hears.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void cancelDropsAWaitingDownload() throws Exception
    {
        cache = connect();
        // SLOW is asked first, so TRACK waits behind it.
        assertTrue(cache.startDownload(SLOW));
        assertTrue(cache.startDownload(TRACK));
        String path = cache.getCachedPath(SLOW);
        // Waiting for bytes in SLOW's part file proves SLOW is running before the cancel.
        host.until("bytes written", () -> new File(path + ".part").length() > 0);

        // the track waiting behind the running download is dropped at once
        cache.cancelDownload(TRACK);
        host.until("waiting one CANCELLED", () -> cache.getCacheItem(TRACK).state == CacheItem.CacheState.CANCELLED);
        // Cancelling the waiting track leaves the running one untouched.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(SLOW).state);
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(TRACK));
    }

    @Test
    public void indexIsSavedLoadedAndTakesInTheScreensFile() throws Exception
    {
        // a screen's own cache file, left from before the shared index
        String other = "http://example.com/audio/other.mp3";
        AudioCacheMap own = new AudioCacheMap(null);
        keep(own, other, new File(app.getFilesDir(), "other.mp3"));
        own.save(app, SCREEN_FILE);

        cache = connect();
        host.until("screen file merged", () -> event(AudioCacheService.BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, SCREEN_FILE) != null);
        // The screen's file is merged into the index and then deleted from app storage.
        host.until("screen file deleted", () -> !app.getFileStreamPath(SCREEN_FILE).exists());
        download(TRACK);
        host.until("index saved", () -> event(AudioCacheService.BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME, INDEX) != null);
        host.destroy(AudioCacheService.class);

        // Clearing the registered map makes the next connect load INDEX from disk, as a new
        // process would.
        AudioCacheService.registerCache(INDEX, null);
        events.clear();
        cache = connect();
        host.until("index loaded", () -> event(AudioCacheService.BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, INDEX) != null);

        assertTrue(cache.isCached(TRACK));
        // Both the downloaded track and the track merged from the screen's file survive the save
        // and reload.
        assertTrue(cache.isCached(other));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
        assertTrue(new File(cache.getCachedPath(TRACK)).exists());
    }

    /**
     * Sets up an entry as a finished download would leave it: the body written to the file, the
     * key marked cached, its path set and its state DOWNLOADED.
     */
    private static void keep(AudioCacheMap map, String key, File file) throws Exception
    {
        Files.write(file.toPath(), BODY);
        map.setCached(key, true);
        map.setPath(key, file.getPath());
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void mergeKeepsTheIndexFileAndDeletesTheScreensCopy() throws Exception
    {
        File kept = new File(app.getFilesDir(), "index_copy.mp3");
        File copy = new File(app.getFilesDir(), "screen_copy.mp3");
        AudioCacheMap index = new AudioCacheMap(null);
        keep(index, TRACK, kept);
        index.save(app, INDEX);
        AudioCacheMap own = new AudioCacheMap(null);
        keep(own, TRACK, copy);
        own.save(app, SCREEN_FILE);

        // Both maps hold TRACK at different files; the merge keeps the index's file and deletes
        // the screen's copy.
        cache = connect();
        host.until("copy DELETED", () -> event(AudioCacheService.BROADCAST_DELETED, AudioCacheService.EXTRA_TO_PATH, copy.getPath()) != null);

        assertEquals(kept.getPath(), cache.getCachedPath(TRACK));
        assertTrue(kept.exists());
        assertFalse(copy.exists());
    }

    @Test
    public void htmlPageOrFailedDownloadEndsInError() throws Exception
    {
        cache = connect();
        assertTrue(cache.startDownload(PAGE));
        assertTrue(cache.startDownload(MISSING));
        // The two failures are waited for together because their broadcasts may arrive in either
        // order.
        host.until("both ERROR", () -> event(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, PAGE) != null
            && event(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, MISSING) != null);

        assertTrue(event(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, PAGE).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(event(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, MISSING).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        for (String key : Arrays.asList(PAGE, MISSING))
        {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(key).state);
            assertFalse(cache.isCached(key));
            // A failed download is not cached and leaves no file at its cache path.
            assertFalse(new File(cache.getCachedPath(key)).exists());
        }
    }
}
