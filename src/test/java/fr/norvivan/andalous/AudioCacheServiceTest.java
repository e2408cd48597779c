/*
 * Tests the audio cache service end to end under Robolectric. Each test binds a real service
 * instance, sends it action intents through the application's queue of started services, and waits
 * for the local broadcasts it sends back. A loopback HTTP server answers downloads with a short
 * song, an HTML page, a 404, or a 6 MiB body that stalls halfway on a latch kept for its path, so
 * a test can cancel a transfer or switch cache files in the middle of it. pump() hands queued
 * starts to their services and runs the main looper, and await() repeats pump() until a condition
 * holds. tearDown frees stalled responses, destroys the services and clears the cache registry so
 * no state carries into the next test.
 */
package fr.norvivan.andalous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache's jobs as a component of the app runs them: it binds AudioCacheService and starts it
 * with its actions; every service start the app makes is handed to the service it names, and the
 * downloads come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "fr.norvivan.andalous.AudioCache.action.";
    private static final String BROADCAST = "fr.norvivan.andalous.AudioCache.broadcast.";
    private static final String PROGRESS = "fr.norvivan.andalous.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA = "fr.norvivan.andalous.extra.";
    /**
     * Body for every ordinary path; the first test compares the cached file with it byte for byte.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so pump() hands each start to the instance bind() created instead of
     * building a second one, and tearDown can destroy each of them.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Every broadcast the listener receives, in order of arrival; awaitBroadcast scans it from the
     * start, so an older match is found before a newer one.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * One latch per stalling path. A server thread waits on it, and the test counts it down to let
     * the second half of the body through.
     */
    private final Map<String, CountDownLatch> stalls = new HashMap<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Increased for each delivered start, so each onStartCommand call gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Made again for each test, because a latch that has been counted down stays open.
        stalls.put("/slow1.mp3", new CountDownLatch(1));
        stalls.put("/slow2.mp3", new CountDownLatch(1));
        // Port 0 lets the system choose a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so one stalled handler does not hold up other requests; slow2.mp3 must be served
        // while slow1.mp3 is still stalled.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/page.mp3")) {
                    // A 200 status with a valid body but an HTML content type, so the error can
                    // come only from the content type.
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, SONG.length);
                    exchange.getResponseBody().write(SONG);
                } else if (stalls.containsKey(path)) {
                    // 3 MiB, a stall until the test lets it go on, then 3 MiB more
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    // Declares all 6 MiB, so the client keeps reading after the first 3 MiB
                    // instead of ending the download there.
                    exchange.sendResponseHeaders(200, 6 * MIB);
                    exchange.getResponseBody().write(new byte[3 * MIB]);
                    // Flushed so the client gets the first half and can send PROGRESS before the
                    // stall begins.
                    exchange.getResponseBody().flush();
                    // The wait is bounded to 20 seconds, so even if a latch is never counted down
                    // the handler goes on and the thread ends.
                    stalls.get(path).await(20, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(new byte[3 * MIB]);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, SONG.length);
                    exchange.getResponseBody().write(SONG);
                }
            } catch (Exception e) {
                // the client went away (a cancelled download)
            } finally {
                // In finally, so the exchange is released after a 404, a success, or a client that
                // went away.
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(PROGRESS);
        // Listens for the download progress action and for each cache result action the tests wait
        // on.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Stalls are freed before the services are destroyed and the server stopped, so no handler
        // is left blocked on a latch.
        for (CountDownLatch stall : stalls.values()) {
            stall.countDown();
        }
        for (Service service : running.values()) {
            service.onDestroy();
        }
        server.stop(0);
        // registerCache(name, null) clears what the process-wide registry holds for each cache
        // file name the tests use, so a later test starts empty.
        for (String file : new String[]{"audio_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerCache(file, null);
        }
    }

    @Test
    public void downloadKeepsTheFileAndASecondDownloadIsAlreadyInCache() throws Exception {
        AudioCacheService cache = bind();
        String uri = url("/song.mp3");
        File file = download(uri);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertEquals(file.getPath(), cache.getCachedPath(uri));
        // Once the job ends, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        start(ACTION + "DOWNLOAD", uri);
        // The second request is answered from the cache with the same path.
        assertEquals(file.getPath(), awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE", uri).getStringExtra(EXTRA + "TO_PATH"));
        // Only one file sits in the cache folder, so the second request wrote no copy.
        assertEquals(1, new File(file.getParent()).list().length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorEndsInError() {
        AudioCacheService cache = bind();
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        start(ACTION + "DOWNLOAD", page);
        start(ACTION + "DOWNLOAD", missing);
        // The two downloads may end in either order, so both states are polled together.
        await("both errors", () -> cache.getCacheItem(page).state == CacheItem.CacheState.ERROR
                && cache.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(page) || cache.isCached(missing));
        // A path is still given for a failed item, but neither file is on disk.
        assertFalse(new File(cache.getCachedPath(page)).exists() || new File(cache.getCachedPath(missing)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // each error names its file and says what went wrong
        for (String uri : new String[]{page, missing}) {
            // Each error broadcast is matched by the FILE extra, which holds the requested URI.
            await("the error message for " + uri, () -> heard.stream().anyMatch(i -> i.getAction().equals(BROADCAST + "ERROR")
                    && uri.equals(i.getStringExtra(EXTRA + "FILE")) && i.getStringExtra(EXTRA + "ERROR_MESSAGE") != null));
        }
    }

    @Test
    public void aDownloadWithoutANetworkLeavesTheForeground() {
        AudioCacheService cache = bind();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(ACTION + "DOWNLOAD", url("/song.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDuringASlowTransferEndsCancelledAndLeavesNoPartialFile() {
        AudioCacheService cache = bind();
        String slow = url("/slow1.mp3");
        String next = url("/slow2.mp3");
        // slow2 is queued behind slow1, which checks that a cancel moves the queue on.
        start(ACTION + "DOWNLOAD", slow);
        start(ACTION + "DOWNLOAD", next);
        // Progress for slow1 means its first 3 MiB have arrived and the transfer is now stalled.
        awaitBroadcast(PROGRESS, slow);
        cache.cancelDownload(slow);
        pump();
        // The stall is freed only after the cancel, so the cancel lands in the middle of the
        // transfer.
        stalls.get("/slow1.mp3").countDown();
        await("the cancel", () -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // slow2 starting to send progress shows the queue went on after the cancel.
        awaitBroadcast(PROGRESS, next);
        // the queued download still holds the foreground
        assertFalse(shadowOf(cache).isForegroundStopped());
        String partial = cache.getCachedPath(slow);
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(partial).exists() || new File(partial + ".part").exists());

        stalls.get("/slow2.mp3").countDown();
        awaitBroadcast(BROADCAST + "DOWNLOADED", next);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(next).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = bind();
        String uri = url("/song.mp3");
        File file = download(uri);
        start(ACTION + "DELETE", uri);
        assertEquals(file.getPath(), awaitBroadcast(BROADCAST + "DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the item stays known, with the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void savedEntriesAreLoadedByANewService() {
        AudioCacheService first = bind();
        first.switchFile("audio_cache.dat");
        first.setDownloaded("http://example.invalid/a.mp3", true);
        first.setItemStatus("http://example.invalid/a.mp3", CacheItem.CacheState.DOWNLOADED);
        first.setProgress2("http://example.invalid/a.mp3", 1234);
        // A null FROM_URI, since saving concerns the whole cache file and not one URI.
        start(ACTION + "SAVE_CACHE", null);
        awaitBroadcast(BROADCAST + "SAVED", null);
        first.onDestroy();
        // a new process: no service runs, nothing is left to start, the static registry is empty
        running.clear();
        // Drains starts left from the first service, so none of them reaches the second.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // With the registry empty, the second service can get the entry only by reading the saved
        // file from disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Cleared so the LOADED awaited below comes from the second service and not the first.
        heard.clear();

        AudioCacheService second = bind();
        second.switchFile("audio_cache.dat");
        awaitBroadcast(BROADCAST + "LOADED", null);
        CacheItem item = second.getCacheItem("http://example.invalid/a.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
    }

    @Test
    public void aLegacyScreenFileIsMergedAndDeleted() throws Exception {
        // A file in the app's private files folder, holding one downloaded entry as JSON.
        File legacy = app.getFileStreamPath("Audio46329_cache.dat");
        try (OutputStream out = new FileOutputStream(legacy)) {
            out.write(("{\"http://example.invalid/old.mp3\":{\"fileName\":\"/sdcard/old.mp3\","
                    + "\"downloaded\":true,\"state\":\"DOWNLOADED\",\"progress\":0}}").getBytes());
        }
        AudioCacheService cache = bind();
        cache.switchFile("audio_cache.dat");
        cache.setItemStatus("http://example.invalid/new.mp3", CacheItem.CacheState.QUEUED);
        // The legacy entry is merged into the current file; the QUEUED entry set just before must
        // survive the merge.
        cache.preloadFile("Audio46329_cache.dat");
        awaitBroadcast(BROADCAST + "LOADED", null);
        await("the legacy file deleted", () -> !legacy.exists());
        assertTrue(cache.isCached("http://example.invalid/old.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://example.invalid/new.mp3").state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = bind();
        cache.switchFile("a.dat");
        String slow = url("/slow1.mp3");
        start(ACTION + "DOWNLOAD", slow);
        awaitBroadcast(PROGRESS, slow);
        // The switch happens while slow1 is stalled, before its download ends.
        cache.switchFile("b.dat");
        stalls.get("/slow1.mp3").countDown();
        Intent done = awaitBroadcast(BROADCAST + "DOWNLOADED", slow);
        // The current file, b.dat, does not show the download.
        assertFalse(cache.isDownloaded(slow));
        // Read again from disk, so this checks what was saved to a.dat and not only what is in
        // memory.
        AudioCacheMap saved = AudioCacheMap.readFile(app, "a.dat");
        assertTrue(saved.isCached(slow));
        assertEquals(done.getStringExtra(EXTRA + "TO_PATH"), saved.getPath(slow));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private AudioCacheService bind() {
        // Created as Android would create it; onBind returns a ServiceBinder whose reference gives
        // the service instance.
        Service service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before any start, so pump() sends later starts to this same instance.
        running.put(AudioCacheService.class, service);
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String fromUri) {
        // Under Robolectric startService only queues the intent; pump() delivers it. FROM_URI may
        // be null.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri));
        pump();
    }

    private File download(String uri) {
        start(ACTION + "DOWNLOAD", uri);
        // Waits for DOWNLOADED for this URI and returns the file its TO_PATH extra names.
        return new File(awaitBroadcast(BROADCAST + "DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH"));
    }

    /** Hands every started service intent to its service, as Android does, then runs the main thread. */
    @SuppressWarnings("unchecked")
    private void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The target class comes from the intent's component. A service of a class not yet
                // running is created on first use and kept for later starts.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the work waiting on the main looper, which includes delivering local broadcasts to
        // the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitBroadcast(String action, String fromUri) {
        // A one-item array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        await(action, () -> {
            for (Intent intent : heard) {
                // A null fromUri matches the first broadcast with this action, whatever its URI.
                if (intent.getAction().equals(action) && (fromUri == null || fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void await(String what, BooleanSupplier done) {
        // The 20 seconds match the server's stall bound.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            // Each round delivers new starts and runs the main looper, so results that background
            // threads post there get handled.
            pump();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
