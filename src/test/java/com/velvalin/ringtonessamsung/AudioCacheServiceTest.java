/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves fixed audio
 * bodies, an HTML page and one body held open halfway. Each test calls onStartCommand itself, then
 * await repeatedly hands queued started-service intents to their services, idles the main looper
 * and scans the app's broadcasts until the expected action (and URL) shows up. Services the app
 * starts are built once and kept in started, so later intents reach the same instance. The slow
 * endpoint waits on the release latch, which lets the cancel test act while a download is still
 * under way.
 */
package com.velvalin.ringtonessamsung;

import static com.velvalin.ringtonessamsung.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvalin.ringtonessamsung.CacheItem.Status;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Different contents and lengths let each test tell which body ended up in which cached file.
     */
    private static final byte[] TRACK_A = {1, 2, 3}, TRACK_B = {4, 5, 6, 7};
    /**
     * shadowOf(app) records the services this application starts and the broadcasts it sends; the
     * helpers below read both.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and kept for the whole test, so every later intent for a class reaches
     * the service instance that took the first one.
     */
    private final Map<String, Service> started = new HashMap<>();
    /**
     * Held by the slow handler; counted down by the cancel test, or in stop so the server thread
     * is never left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; base is
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> answer(exchange, "audio/mpeg", TRACK_A));
        server.createContext("/b.mp3", exchange -> answer(exchange, "audio/mpeg", TRACK_B));
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends a first part, then waits for the test before the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of open length, so the body can
            // go out in two writes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(TRACK_A);
            // Flushing pushes the first three bytes to the client now, so the service can report
            // that it is downloading while the handler is blocked.
            body.flush();
            try {
                // The 10 second limit lets the handler finish even if no test releases it.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            body.write(TRACK_B);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releasing before stop keeps a blocked slow handler from holding the server thread;
        // stop(0) then returns without waiting for open exchanges.
        release.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length equal to the body tells the client exactly where the answer ends.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static AudioCacheService create() {
        // Runs onCreate only; the service is neither started through the system nor bound.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static void send(AudioCacheService service, String action, String url) {
        // The URL goes into EXTRA_FROM_URI even when it is null, as it is for the load and save
        // actions; flags and startId are 0.
        service.onStartCommand(new Intent(action).putExtra(EXTRA_FROM_URI, url), 0, 0);
    }

    /** Hands each intent the app started to its service, created on its first start, as Android does. */
    private void runStartedServices() throws Exception {
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty, including intents queued by services it has just run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!started.containsKey(name))
                started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            started.get(name).onStartCommand(intent, 0, 0);
        }
    }

    /** Runs the started services and the main looper until the app has broadcast action (for url, unless null). */
    private Intent await(String action, String url) throws Exception {
        // At most 500 rounds with a 20 ms pause, about ten seconds, before the wait gives up.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because a download thread can add a broadcast while the list is
            // being scanned.
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
                if (action.equals(intent.getAction()) && (url == null || url.equals(intent.getStringExtra(EXTRA_FROM_URI))))
                    return intent;
        }
        throw new AssertionError("no " + action);
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadsEachUrlOnceIntoTheCache() throws Exception {
        AudioCacheService service = create();
        String a = base + "/a.mp3", b = base + "/b.mp3";
        send(service, ACTION_DOWNLOAD, a);
        send(service, ACTION_DOWNLOAD, b);
        String path = await(BROADCAST_DOWNLOADED, a).getStringExtra(EXTRA_TO_PATH);
        assertArrayEquals(TRACK_A, read(path));
        assertArrayEquals(TRACK_B, read(await(BROADCAST_DOWNLOADED, b).getStringExtra(EXTRA_TO_PATH)));
        // A finished download marks the item downloaded and sets its status to DOWNLOADED.
        assertTrue(service.getCacheItem(b).downloaded);
        assertEquals(Status.DOWNLOADED, service.getStatus(b));

        // Asking again for a URL already cached answers from the cache with the same path, sets
        // READY and starts no download service.
        send(service, ACTION_DOWNLOAD, a);
        assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE, a).getStringExtra(EXTRA_TO_PATH));
        assertEquals(Status.READY, service.getStatus(a));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        AudioCacheService service = create();
        String url = base + "/page";
        send(service, ACTION_DOWNLOAD, url);
        // The error extra names the content type that was refused, and no file is left at the
        // item's path.
        assertTrue(await(BROADCAST_ERROR, null).getStringExtra(EXTRA_FILE).contains("text/html"));
        assertEquals(Status.ERROR, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = create();
        String url = base + "/slow.mp3";
        send(service, ACTION_DOWNLOAD, url);
        await(BROADCAST_DOWNLOADING, url);
        // The binder's serviceReference gives the service instance a bound client would call.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceReference.get();
        bound.cancelDownload(url);
        // Delivers whatever the cancel started while the slow body is still held after its first
        // part.
        runStartedServices();
        // Letting the handler send the rest makes the download reach its end, where it must report
        // cancellation instead of completion.
        release.countDown();
        await("com.velvalin.ringtonessamsung.FileDownloader.broadcast.CANCELLED", url);
        // A broadcast sent from the download's thread is listed just before its delivery is queued.
        for (int i = 0; i < 50 && service.getStatus(url) != Status.CANCELLED; i++, Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Status.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService service = create();
        String url = base + "/a.mp3";
        send(service, ACTION_DOWNLOAD, url);
        String path = await(BROADCAST_DOWNLOADED, url).getStringExtra(EXTRA_TO_PATH);
        send(service, ACTION_DELETE, url);
        // The deleted broadcast carries the path the download reported, and the item stays in the
        // index marked not downloaded.
        assertEquals(path, await(BROADCAST_DELETED, url).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(url).downloaded);
    }

    @Test
    public void savesTheIndexAndLoadsItInANewService() throws Exception {
        AudioCacheService first = create();
        // No index file yet: the load gives an empty index.
        send(first, ACTION_LOAD_CACHE, null);
        await(BROADCAST_LOADED, null);
        assertFalse(first.containsItem("u"));
        // These setters fill the index directly, so no download is needed to give the saved entry
        // a path, a flag, a progress and a status.
        first.setFilePath("u", "/tracks/u.mp3");
        first.setDownloaded("u", true);
        first.setProgressAndStatus("u", 1500, Status.READY);
        send(first, ACTION_SAVE_CACHE, null);
        await(BROADCAST_SAVED, null);

        // Clearing stops the second await from matching the first service's LOADED broadcast.
        shadowOf(app).clearBroadcastIntents();
        AudioCacheService second = create();
        send(second, ACTION_LOAD_CACHE, null);
        await(BROADCAST_LOADED, null);
        CacheItem item = second.getCacheItem("u");
        assertEquals("/tracks/u.mp3", item.filePath);
        assertTrue(item.downloaded);
        assertEquals(1500, item.progress);
        assertEquals(Status.READY, item.status);
    }

    @Test
    public void refusesToDownloadOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AudioCacheService service = create();
        send(service, ACTION_DOWNLOAD, base + "/a.mp3");
        // Offline, a download request starts no service and adds no item to the index.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.containsItem(base + "/a.mp3"));
    }
}
