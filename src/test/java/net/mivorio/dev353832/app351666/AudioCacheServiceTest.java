/*
 * Starts downloads, deletions, saves and loads through AudioCacheService and checks its records,
 * files and local broadcasts. The service under test is driven by direct calls or start intents,
 * while the services it starts are only queued by Robolectric. runStartedServices takes them off
 * that queue and runs each on one controller per class, and waitUntil repeats idling the main
 * looper and doing so until a condition holds. A local HttpServer on a free port serves a small
 * audio body, an HTML page and an 8 MiB body that stalls after its first chunk until slowRelease
 * opens. Static cache and preference state is reset after each test.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService with the services it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver) against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package name that prefixes every broadcast action and extra key checked here.
     */
    private static final String PREFIX = "net.mivorio.dev353832.app351666.";
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio41078_cache.dat";
    /**
     * Served body; the downloaded file is compared with these bytes.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();
    /**
     * 8 << 20 is 8388608 bytes, which sendSlowly writes as 128 chunks of 64 KiB.
     */
    private static final int SLOW_SIZE = 8 << 20;

    private Application app;
    private HttpServer server;
    /**
     * sendSlowly waits on this after its first chunk; a test or tearDown counts it down to let the
     * rest go.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Set on a server thread and read by the test thread; true when a write failed or the wait was
     * interrupted.
     */
    private volatile boolean slowAborted;
    /**
     * Set once sendSlowly returns by any path.
     */
    private volatile boolean slowDone;
    /**
     * Accept header of the last request answered by send, read on the test thread.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    /**
     * Controllers of the services the service under test started, keyed by class name so each
     * class gets one instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The receiver adds and broadcast scans, possibly at the same time; the copy-on-write list
     * allows both without locking.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Last start id handed out; every command gets the next one.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a sendSlowly handler blocked on the latch from stalling other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=UTF-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", this::sendSlowly);
        server.start();

        IntentFilter filter = new IntentFilter();
        // Records every cache broadcast the tests look for.
        for (String name : new String[] {"ERROR", "SAVED", "LOADED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter has all of its categories, so intents carrying
        // DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
    }

    @After
    public void tearDown() {
        // Opens the latch first so a blocked slow handler can finish before the server stops.
        slowRelease.countDown();
        controller.destroy();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // Clears the static cache registry so a later test starts with nothing loaded.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(OLD, null);
        // Static flag that cachingOffRefusesDownloadAndDelete turns off.
        CachePrefs.cachingEnabled = true;
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Kept so a test can check which media types the downloader asked for.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends 64 KiB, waits for the test, then sends the rest unless the client hangs up. */
    private void sendSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Announces the full 8 MiB up front, so the client expects more than the first chunk.
        exchange.sendResponseHeaders(200, SLOW_SIZE);
        OutputStream out = exchange.getResponseBody();
        byte[] chunk = new byte[64 << 10];
        try {
            out.write(chunk);
            out.flush();
            // A timeout after 10 s also ends the wait, and the rest is then sent anyway.
            slowRelease.await(10, TimeUnit.SECONDS);
            // Counting starts at one chunk already sent: from 65536 up to 8388608 makes 127 more
            // writes.
            for (int sent = chunk.length; sent < SLOW_SIZE; sent += chunk.length) {
                out.write(chunk);
            }
            exchange.close();
        } catch (IOException | InterruptedException e) {
            // A write fails once the client has closed the connection, as a cancelled download
            // does.
            slowAborted = true;
        } finally {
            slowDone = true;
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Delivers the intent to the service under test with a new start id, as a fresh
        // startService call would.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services started so far as the system would: one instance per class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Drains the queued startService calls in the order they were made.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                try {
                    // The first intent of a class builds the service, and below it is also its
                    // first command.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
            }
            // Later intents go to the same instance, like repeated startService calls.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until done holds (at most 10 s). */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted results first, so services they start are drained in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test once 10000 ms have passed without done holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * True when some recorded broadcast has the given action suffix and string extra; both names
     * get the package prefix.
     */
    private boolean broadcast(String name, String extra, String value) {
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + name).equals(intent.getAction())
                    && value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
                return true;
            }
        }
        return false;
    }

    private CacheItem.CacheState state(String uri) {
        return acs.getCacheItem(uri).state;
    }

    /**
     * Queues uri, which must be accepted, waits for DOWNLOADED and returns the path the cache
     * gives for that uri.
     */
    private String download(String uri) throws InterruptedException {
        assertTrue(acs.queueDownload(uri));
        waitUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);
        return acs.getItemPath(uri);
    }

    private void writeCacheFile(String name, String key, CacheItem.CacheState state) throws IOException {
        // Builds a one-record map marked as saved with the given state and writes it under name,
        // as a cache file already on disk.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSaved(key, true);
        map.setStatus(key, state);
        AudioCacheSaver.writeCache(app, name, map);
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheFolderAndAutoplays() throws Exception {
        String uri = url("/song.mp3");
        // The service sends this when autoplay is asked; it then appears among the context's
        // broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        waitUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADED);

        CacheItem item = acs.getCacheItem(uri);
        assertTrue(item.cached);
        File file = new File(acs.getItemPath(item.fileName));
        // Downloads land in an "audio" folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // send recorded this header, so the downloader asked for audio only.
        assertEquals("audio/*", accept);
        assertTrue(broadcast("DOWNLOADED", "FROM_URI", uri));
        // Local broadcasts do not pass through the context, so the first listed broadcast is the
        // autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlAnswerOrMissingFileEndsInErrorWithAMessage() throws Exception {
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        acs.queueDownload(page);
        acs.queueDownload(missing);
        // The page comes as text/html, and the missing path has no context, so HttpServer answers
        // 404.
        waitUntil(() -> state(page) == CacheItem.CacheState.ERROR && state(missing) == CacheItem.CacheState.ERROR);

        // The downloader's message travels in the FILE extra.
        assertTrue(broadcast("ERROR", "FILE", "Download of " + page + " refused: the server sent text/html"));
        assertTrue(broadcast("ERROR", "FILE", "Download of " + missing + " failed: HTTP 404 Not Found"));
        // The refused page leaves no file behind.
        assertFalse(new File(acs.getItemPath(page)).exists());
        assertFalse(acs.isItemSaved(missing));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        acs.queueDownload(uri);
        // DOWNLOADING means the first 64 KiB arrived while the server waits on the latch.
        waitUntil(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);

        acs.cancelDownload(uri);
        // Delivers the cancel intent to the running FileDownloader.
        runStartedServices();
        // Taken out of running so tearDown does not destroy it a second time.
        ServiceController<? extends Service> downloader = running.remove(FileDownloader.class.getName());
        // The downloader stops itself; the system then destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the server write on into the closed connection, which sets slowAborted.
        slowRelease.countDown();
        String path = acs.getItemPath(uri);
        // Waits until the handler has ended and no partial .tmp file is left.
        waitUntil(() -> slowDone && !new File(path + ".tmp").exists());

        assertTrue(slowAborted);
        assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadReportsNoError() throws Exception {
        String slow = url("/slow.mp3");
        String queued = url("/song.mp3");
        acs.queueDownload(slow);
        acs.queueDownload(queued);
        waitUntil(() -> state(slow) == CacheItem.CacheState.DOWNLOADING);
        acs.cancelDownload(queued);
        runStartedServices();
        // runStartedServices gave the cancel command the last start id, so it is read right after
        // that call.
        int cancel = startId;
        slowRelease.countDown();
        Service downloader = running.get(FileDownloader.class.getName()).get();
        // Reaching the cancel's id in stopSelf means the downloader has handled every command up
        // to it.
        waitUntil(() -> shadowOf(downloader).getStopSelfId() == cancel);
        shadowOf(Looper.getMainLooper()).idle();

        // The queued download still runs to the end after the slow one.
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(queued));
        assertFalse(broadcast("ERROR", "FILE", app.getString(R.string.error_invalid_parameters)));
    }

    @Test
    public void cancelWithoutExtrasStopsTheDownloader() {
        // A CANCEL with no URI extra still ends with the downloader stopping itself.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                new Intent(PREFIX + "FileDownloader.action.CANCEL")).create().startCommand(0, 1);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
    }

    @Test
    public void deleteIntentRemovesTheFileAndResetsTheRecord() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        waitUntil(() -> broadcast("DELETED", "FROM_URI", uri));

        assertFalse(new File(path).exists());
        assertFalse(acs.isItemSaved(uri));
        // Deleting resets the record to READY and keeps it.
        assertEquals(CacheItem.CacheState.READY, state(uri));
    }

    @Test
    public void savedCacheIsReadBackByAnotherServiceInstance() throws Exception {
        String uri = url("/song.mp3");
        acs.selectCache(SHARED);
        String path = download(uri);
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        waitUntil(() -> broadcast("SAVED", "FILENAME", SHARED));
        // The saver ran with a foreground notification.
        assertTrue(shadowOf(running.get(AudioCacheSaver.class.getName()).get()).getLastForegroundNotification() != null);

        controller.destroy();
        // Clears the registry so the new instance has to read the file the saver wrote.
        AudioCacheService.registerCache(SHARED, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, SHARED));
        // The loader registers the cache once read; selecting it afterwards makes it the cache the
        // service uses.
        waitUntil(() -> AudioCacheService.getCache(SHARED) != null);
        acs.selectCache(SHARED);

        CacheItem item = acs.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The path is the same, so the loaded record still points to the downloaded file.
        assertEquals(path, acs.getItemPath(uri));
    }

    @Test
    public void anotherFileIsLoadedAgainOnRequest() throws Exception {
        // A cache file of another screen holding one downloaded record.
        writeCacheFile(OLD, "http://localhost/old.mp3", CacheItem.CacheState.DOWNLOADED);
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, OLD);
        start(load);
        String loader = AudioCacheLoader.class.getName();
        // Once the loader has stopped, its result is posted; idling delivers it.
        waitUntil(() -> AudioCacheService.getCache(OLD) != null && shadowOf(running.get(loader).get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();

        start(load);
        // A second request starts a loader again instead of reusing the cache already loaded.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changeWhileASaveRunsIsSavedNextTime() throws Exception {
        acs.selectCache(SHARED);
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        runStartedServices();
        Service saver = running.get(AudioCacheSaver.class.getName()).get();
        // The saver has written the file, but the main looper has not yet seen its result.
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(saver).isStoppedBySelf(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        Thread.sleep(10);
        // This change comes after the file was written, so the save just done does not hold it.
        acs.setItemStatus("http://localhost/new.mp3", CacheItem.CacheState.QUEUED);
        waitUntil(() -> broadcast("SAVED", "FILENAME", SHARED));

        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        // With only-if-changed a new save still starts, so the change was kept as unsaved.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void oldScreenCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        writeCacheFile(OLD, "http://localhost/old.mp3", CacheItem.CacheState.DOWNLOADED);
        acs.selectCache(SHARED);
        // A record only the shared cache has, which the merge must keep.
        acs.setItemStatus("http://localhost/new.mp3", CacheItem.CacheState.QUEUED);
        acs.mergeAndDeleteCache(OLD);
        // The merge loads OLD, broadcasts LOADED for it and then deletes its file.
        waitUntil(() -> broadcast("LOADED", "FILENAME", OLD) && !app.getFileStreamPath(OLD).exists());

        assertTrue(acs.isItemSaved("http://localhost/old.mp3"));
        // The record that only the shared cache held keeps its QUEUED state.
        assertEquals(CacheItem.CacheState.QUEUED, state("http://localhost/new.mp3"));
        assertTrue(AudioCacheService.getCache(SHARED).hasItem("http://localhost/old.mp3"));
        // OLD is no longer registered after the merge.
        assertNull(AudioCacheService.getCache(OLD));
    }

    @Test
    public void cachedItemIsNotFetchedAgain() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // A cached uri is answered without a new download, and the call still reports true.
        assertTrue(acs.downloadItem(uri, false, true, play));

        assertNull(shadowOf(app).getNextStartedService());
        // No service was started, and the record reads READY.
        assertEquals(CacheItem.CacheState.READY, state(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // The local ALREADY_IN_CACHE broadcast carries the existing path in TO_PATH.
        assertTrue(broadcast("ALREADY_IN_CACHE", "TO_PATH", path));
        // The play PendingIntent was not sent.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // The service leaves the foreground, since nothing is downloading.
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cachingOffRefusesDownloadAndDelete() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        CachePrefs.cachingEnabled = false;

        // With caching off both calls return false and nothing is started; the file from before
        // stays.
        assertFalse(acs.downloadItem(uri, true, false, null));
        assertFalse(acs.deleteItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void foregroundEndsAndCacheIsSavedWhenTheLastDownloadEnds() throws Exception {
        String fast = url("/song.mp3");
        String slow = url("/slow.mp3");
        acs.selectCache(SHARED);
        acs.queueDownload(fast);
        acs.queueDownload(slow);
        // A pending URI is not queued twice.
        assertTrue(acs.queueDownload(fast));
        waitUntil(() -> state(fast) == CacheItem.CacheState.DOWNLOADED);
        // The slow download still runs, so the service stays in the foreground and has not saved
        // yet.
        assertFalse(shadowOf(acs).isForegroundStopped());
        assertFalse(broadcast("SAVED", "FILENAME", SHARED));

        slowRelease.countDown();
        waitUntil(() -> state(slow) == CacheItem.CacheState.DOWNLOADED && broadcast("SAVED", "FILENAME", SHARED));
        // Once the last download ends, the cache is saved and the foreground stopped.
        assertTrue(shadowOf(acs).isForegroundStopped());
        // The file holds the full body of 8388608 bytes.
        assertEquals(SLOW_SIZE, new File(acs.getItemPath(slow)).length());
    }

    @Test
    public void missingCacheFileIsNotAskedForAgain() throws Exception {
        acs.mergeAndDeleteCache("Audio41080_cache.dat");
        // Waits until the loader has run and has marked the file as not found in the
        // "AudioCacheService" preferences.
        waitUntil(() -> shadowOf(Looper.getMainLooper()).isIdle() && running.containsKey(AudioCacheLoader.class.getName())
                && app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio41080_cache.dat", false));

        acs.mergeAndDeleteCache("Audio41080_cache.dat");
        // With that mark set, a second merge starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
        // Nor does it send an ERROR with an empty FILE extra.
        assertFalse(broadcast("ERROR", "FILE", ""));
    }
}
