/*
 * Drives the asset and remote track-info loaders as AsyncTasks and records every callback in
 * order. Any delivery that arrives off the main thread is swapped for a marker, so the order
 * assertions also check threading. finish blocks until the serial executor has passed the task,
 * then idles the main looper so onPostExecute runs. The remote tests use a local HttpServer whose
 * handler can be held back with latches, which lets one test cancel a loader while its request is
 * still in flight.
 */
package com.velvalin.ringtonessamsung;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    /** What reached the listeners, in order; a result that came off the main thread is marked. */
    private final List<Object> results = new ArrayList<>();
    /**
     * The asset loader reports through the same record method, so both loaders fill one list.
     */
    private final TrackInfoListener listener = this::record;
    private final RemoteTrackInfoLoader.TrackInfoCallback callback = new RemoteTrackInfoLoader.TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            record(trackInfo);
        }

        @Override
        public void onStatus(String url, int status) {
            record(url + " " + status);
        }
    };
    private HttpServer server;

    private void record(Object result) {
        // The marker replaces the result itself. A delivery off the main thread therefore fails
        // the equality checks rather than passing silently.
        results.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Waits until the loaders' executor has run the task, then lets the main thread take its result. */
    private void finish() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order. This countDown runs only after the
        // loader's background work ends, which is why finish must follow execute.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, SECONDS));
        // Idling the main looper runs the result delivery posted from the background.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An asset track of a temp file, without tags. */
    private AssetFileDescriptor asset() throws Exception {
        // The temp file is empty, so the loader sees a track of length 0 with no tags.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The descriptor spans the whole file, from offset 0 to its length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private void assertTags(String artist, String album, String year) {
        assertEquals(1, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        // Comparing the three fields as one list shows every mismatch in a single failure.
        assertEquals(Arrays.asList(artist, album, year), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void anAssetWithoutTagsGivesBlanks() throws Exception {
        new AssetTrackInfoLoader(listener).execute(asset());
        finish();
        assertTags("", "", "");
    }

    /** Serves the given page as /7.html on 127.0.0.1 and returns a stream url of that server. */
    private String serve(String page, CountDownLatch asked, CountDownLatch answer) throws Exception {
        // Port 0 lets the system pick a free port. The url below reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // asked tells the test the loader's request arrived. The handler then waits up to 10
            // seconds on answer before replying.
            asked.countDown();
            try {
                answer.await(10, SECONDS);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The loader is expected to request /7.html from this host and port. The cancel test waits
        // on asked to confirm that request.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private String serve(String page) throws Exception {
        // An answer latch already at 0 lets the handler reply at once.
        return serve(page, new CountDownLatch(1), new CountDownLatch(0));
    }

    @Test
    public void noStatusPageOrNoAnswerGivesTheEmptyResultAfterTheStatus() throws Exception {
        String page = serve("<html><body>Welcome</body></html>");
        new RemoteTrackInfoLoader(callback).execute(page);
        finish();
        // A page without the expected status gives status -3 first, then the empty result.
        assertEquals(Arrays.asList(page + " -3", TrackInfo2.empty()), results);

        results.clear();
        // Binding port 0 and closing the socket straight away gives a port with nothing listening.
        // A connection there fails, which is reported as status -1.
        ServerSocket socket = new ServerSocket(0, 1, null);
        String nobody = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        new RemoteTrackInfoLoader(callback).execute(nobody);
        finish();
        assertEquals(Arrays.asList(nobody + " -1", TrackInfo2.empty()), results);
    }

    @Test
    public void aCancelledLoaderDeliversNothing() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
        loader.execute(serve("<body>3,1,9,100,2,128,Song</body>", asked, answer));
        // Waiting here ensures the cancel lands while the loader is inside its request, not before
        // it starts.
        assertTrue(asked.await(10, SECONDS));
        // cancel(true) may interrupt the background thread. The server is released afterwards, so
        // the reply comes only after the cancel.
        loader.cancel(true);
        answer.countDown();
        finish();
        // A cancelled loader must deliver neither a status nor a result.
        assertEquals(0, results.size());
    }
}
