/*
 * Tests PlatformDownloadServiceAndroid against a real local HTTP server, with Robolectric
 * supplying connectivity, notifications and the bound service. The server serves two fixed files
 * with Range support, plus a /slow/ path whose replies wait on a semaphore. That path lets tests
 * fill every download slot, cancel or cut connections at known moments, and count arrivals. Setup
 * launches the game, reports Wi-Fi and enables real service binding before init(). Each test then
 * downloads into the app's assets folder and polls update() until NativeCalls shows the expected
 * "id, state" events.
 */
package com.ea.game.TSM;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlatformDownloadServiceAndroidTest
{
    /**
     * A is 100 bytes of 'a'. B is 1000 bytes of a pattern, so a resumed range written at the wrong
     * offset would fail the comparison.
     */
    private static final byte[] A = new byte[100], B = new byte[1000];
    static {
        for (int i = 0; i < B.length; i++)
            B[i] = (byte) (i * 7);
        Arrays.fill(A, (byte) 'a');
    }

    /**
     * Records each request as "path range", with "null" when no Range header came. Server threads
     * write to it, hence the copy-on-write list.
     */
    private final List<String> served = new CopyOnWriteArrayList<String>();
    /**
     * arrived counts /slow/ requests that have reached the server; each permit on release lets one
     * held reply go.
     */
    private final Semaphore arrived = new Semaphore(0), release = new Semaphore(0);
    /**
     * Volatile because server threads read the value that the test thread sets.
     */
    private volatile boolean cut;
    private HttpServer server;
    private Application app;
    private File dir;

    @Before
    public void startServerAndGame() throws IOException
    {
        // Port 0 takes any free port, which download() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A growing pool, so ten held /slow/ replies do not block the handlers for the other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.bin", ex -> send(ex, A));
        server.createContext("/b.bin", ex -> send(ex, B));
        // Holds the reply until the test releases it; when cut, the connection breaks after 10 bytes.
        server.createContext("/slow/", ex -> {
            arrived.release();
            try {
                // After 20 seconds the handler stops waiting and replies anyway, so a failed test
                // cannot hang.
                release.tryAcquire(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (cut) {
                // A length of 0 makes the JDK server send a chunked body, so the client cannot
                // know the 10 bytes are incomplete until the exchange breaks.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(A, 0, 10);
                ex.getResponseBody().flush();
                throw new IOException("connection cut");
            }
            send(ex, A);
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "assets");
        launch();
        // Starts on Wi-Fi, where downloads run without the mobile-data permission.
        network(ConnectivityManager.TYPE_WIFI);
        // Lets Robolectric create the service the manifest declares and hand its binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        PlatformDownloadServiceAndroid.init();
        // Runs the posted binding so the service is connected before setupNotification and the
        // first download.
        shadowOf(Looper.getMainLooper()).idle();
        // {0}, {1} and {2} become MB done, MB total and percent, as the 5-of-20 check below shows.
        PlatformDownloadServiceAndroid.setupNotification("en", "{0} of {1} MB ({2}%)", "Stopped", "Complete");
    }

    @After
    public void stopServer()
    {
        // Cleared so the setting does not carry into later tests in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
        // Lets any reply still held go, so server threads can finish before the stop.
        release.release(100);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void send(HttpExchange ex, byte[] data) throws IOException
    {
        String range = ex.getRequestHeaders().getFirst("Range");
        served.add(ex.getRequestURI().getPath() + " " + range);
        int from = 0, to = data.length - 1;
        if (range != null) {
            // For example, "bytes=300-999" gives from 300 and to 999. Both ends must be present,
            // or the parse fails.
            String[] ends = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(ends[0]);
            to = Integer.parseInt(ends[1]);
            // For example, "bytes 300-999/1000" names the part sent and the full size.
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        // 206 for a range and 200 otherwise. The length is the inclusive span: 999 + 1 - 300 = 700
        // bytes.
        ex.sendResponseHeaders(range == null ? 200 : 206, to + 1 - from);
        ex.getResponseBody().write(data, from, to + 1 - from);
        // Closing ends the exchange, so the client sees the end of the body.
        ex.close();
    }

    private void network(int type)
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other type is reported as a connected
        // network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast announces the change, and idling delivers it on the main looper before
        // network() returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long download(String path, String file, int range0, int range1)
    {
        // range0 and range1 are passed through as given; whole-file downloads here use 0, 0.
        return PlatformDownloadServiceAndroid.download("http://127.0.0.1:" + server.getAddress().getPort() + path,
                new File(dir, file).getPath(), range0, range1);
    }

    /** Polls update() as the game does until native got each "id, state" event. */
    private static void awaitEvents(NativeCalls calls, String... events) throws InterruptedException
    {
        // One 20-second deadline covers all the events together, not each one separately.
        long deadline = System.currentTimeMillis() + 20000;
        for (String event : events)
            while (!calls.has("PlatformDownloadServiceAndroid.onDownloadEvent(" + event + ")")) {
                assertTrue("event " + event, System.currentTimeMillis() < deadline);
                // Events reach native only through update(), as in the game's loop, so it is
                // called on every pass.
                PlatformDownloadServiceAndroid.update();
                Thread.sleep(10);
            }
    }

    /** Waits until the download notification (id 31) shows the text. */
    private void awaitNotification(String text) throws InterruptedException
    {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Notification n = shadowOf(nm).getNotification(31);
            // String.valueOf turns a missing text into "null", which never matches the expected
            // text, so polling continues.
            if (n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return;
            assertTrue("notification " + text, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void theGameDownloadsResumesReportsAndCancels() throws Exception
    {
        NativeCalls calls = new NativeCalls();
        // 0 on Wi-Fi before any download has started.
        assertEquals(0, PlatformDownloadServiceAndroid.getStatus());
        dir.mkdirs();
        // A 300-byte prefix of B is already on disk, so b.bin should resume from offset 300.
        Files.write(new File(dir, "b.bin").toPath(), Arrays.copyOf(B, 300));

        long a = download("/a.bin", "a.bin", 0, 0);
        // With B.length as the second bound and 300 bytes on disk, the server sees
        // "bytes=300-999", as checked below.
        long b = download("/b.bin", "b.bin", 0, B.length);
        long missing = download("/missing.bin", "missing.bin", 0, 0);
        // 0 for the two finished downloads and 6 for the missing path, which the server answers
        // with 404 because it has no handler for it.
        awaitEvents(calls, a + ", 0", b + ", 0", missing + ", 6");
        assertArrayEquals(A, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        assertTrue(served.contains("/b.bin bytes=300-999"));
        // The counter reads 100 + 1000 = 1100, B's full size, although only 700 bytes of B came
        // over the network. The next call reads 0 because this one reset it.
        assertEquals(A.length + B.length, PlatformDownloadServiceAndroid.getAndResetDownloadedBytes());
        assertEquals(0, PlatformDownloadServiceAndroid.getAndResetDownloadedBytes());

        // Ten held requests fill every slot, so the eleventh waits in the queue; cancelling it drops it unfetched.
        long[] slow = new long[10];
        for (int i = 0; i < slow.length; i++)
            slow[i] = download("/slow/" + i, "slow" + i, 0, 0);
        long queued = download("/a.bin", "c.bin", 0, 0);
        PlatformDownloadServiceAndroid.getDiagnostics();
        // Ten active and one queued, matching the ten held requests and the one waiting behind
        // them.
        assertTrue(calls.has("PlatformDownloadServiceAndroid.onDiagnostics(10, 1, 0, 0)"));
        assertTrue(calls.has("PlatformDownloadServiceAndroid.onStreamDiagnostics(9, 0, 0)"));
        PlatformDownloadServiceAndroid.cancel(queued);
        // A new watcher, so only diagnostics reported after the cancel are matched.
        NativeCalls afterCancel = new NativeCalls();
        PlatformDownloadServiceAndroid.getDiagnostics();
        assertTrue(afterCancel.has("PlatformDownloadServiceAndroid.onDiagnostics(10, 0, 0, 0)"));
        // An active request cancelled while its reply is held ends cancelled, not complete.
        PlatformDownloadServiceAndroid.cancel(slow[0]);

        // 5 << 20 and 20 << 20 are 5 and 20 MiB in bytes, which gives "5.00 of 20.00 MB (25%)" in
        // the English format.
        PlatformDownloadServiceAndroid.UpdateDownloadBytes(5 << 20, 20 << 20);
        awaitNotification(String.format("%,.2f of %,.2f MB (25%%)", 5.0, 20.0));
        // Releases all ten held replies, including the one for the cancelled download.
        release.release(slow.length);
        // 4 for the download cancelled while its reply was held; the other nine end with 0.
        awaitEvents(calls, slow[0] + ", 4");
        for (int i = 1; i < slow.length; i++)
            awaitEvents(calls, slow[i] + ", 0");
        // Once the last download ends, the notification shows the completion text given to
        // setupNotification.
        awaitNotification("Complete");
        PlatformDownloadServiceAndroid.hideNotification();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(31));

        // The trailing comma matches any event at all for the cancelled queued id.
        assertFalse(calls.has("PlatformDownloadServiceAndroid.onDownloadEvent(" + queued + ","));
        assertFalse(new File(dir, "c.bin").exists());
        // /a.bin was fetched only once, by the first download, so the cancelled queued one never
        // reached the server.
        assertEquals(1, Collections.frequency(served, "/a.bin null"));
    }

    @Test
    public void mobileDataWithoutPermissionOrNoNetworkStopsTheDownloads() throws Exception
    {
        NativeCalls calls = new NativeCalls();
        // Once released, every /slow/ reply breaks after 10 bytes.
        cut = true;
        // Ten held requests fill every slot; the eleventh waits in the queue and is stopped with them, unfetched.
        long[] held = new long[10];
        for (int i = 0; i < held.length; i++)
            held[i] = download("/slow/" + i, "h" + i, 0, 0);
        long queued = download("/a.bin", "q.bin", 0, 0);
        // Waits until all ten requests are at the server, so they are active rather than queued
        // when the network changes.
        assertTrue(arrived.tryAcquire(held.length, 20, TimeUnit.SECONDS));
        // Switches to mobile data before setMobileDataAllowed(true) has been called.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, PlatformDownloadServiceAndroid.getStatus());
        // The cut replies are let go only after the switch; each held download still ends with
        // state 2.
        release.release(held.length);
        for (long id : held)
            awaitEvents(calls, id + ", 2");
        awaitEvents(calls, queued + ", 2");
        // The queued download was stopped before it was fetched, so its file never appears.
        assertFalse(new File(dir, "q.bin").exists());
        awaitNotification("Stopped");

        // Allowing mobile data ends the stop at once: status reads 0 while still on mobile.
        PlatformDownloadServiceAndroid.setMobileDataAllowed(true);
        assertTrue(PlatformDownloadServiceAndroid.getMobileDataAllowed());
        assertEquals(0, PlatformDownloadServiceAndroid.getStatus());
        long second = download("/slow/2", "s2", 0, 0);
        assertTrue(arrived.tryAcquire(20, TimeUnit.SECONDS));
        // -1 removes the active network, after which status reads 1 and the held download ends
        // with 3.
        network(-1);
        assertEquals(1, PlatformDownloadServiceAndroid.getStatus());
        release.release();
        awaitEvents(calls, second + ", 3");
    }
}
