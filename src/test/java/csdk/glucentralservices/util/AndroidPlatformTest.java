/*
 * Exercises AndroidPlatform, created on the launched game activity, against a local HTTP server on
 * a free port. Work that the platform answers asynchronously (HTTP responses, downloads, timers)
 * is checked by polling the recorded native call lines with await. Everything else, such as
 * stores, application events and device facts, is read back directly or through Robolectric
 * shadows.
 */
package csdk.glucentralservices.util;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest
{
    private ActivityController<TSMActivity> game;
    private AndroidPlatform platform;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception
    {
        game = launch();
        // The native game creates the platform with its context.
        platform = new AndroidPlatform(game.get());

        // Port 0 makes the system pick a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        // The platform is destroyed before the server stops, so that nothing it still has in
        // flight is left talking to a closed port.
        platform.destroy();
        server.stop(0);
    }

    /** /echo answers what it was asked; /file is a file; anything else is 404. */
    private void serve(HttpExchange ex) throws java.io.IOException
    {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The whole request body is read before the reply, so /echo can include it, and POST
        // requests are never left unread.
        try (InputStream is = ex.getRequestBody()) { is.transferTo(in); }
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int code = 200;
        if (path.equals("/echo")) {
            // The echo reads "method header body"; for example, the POST sends "POST two payload",
            // and a GET with no body ends in "GET one " with a trailing space.
            out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Ask") + " " + in).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Reply", "yes");
        } else if (path.equals("/file")) {
            out = "file-content".getBytes(StandardCharsets.UTF_8);
        } else {
            out = "gone".getBytes(StandardCharsets.UTF_8);
            code = 404;
        }
        // The length is given up front, so the reply is sent with a fixed Content-Length rather
        // than chunked.
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** The first native call since calls started that begins with prefix, waited for up to 10 s. */
    static String await(NativeCalls calls, String prefix) throws InterruptedException
    {
        // 1000 passes with 10 ms sleeps give about 10 s; each pass scans every line again, so the
        // earliest matching call wins.
        for (int i = 0; i < 1000; i++) {
            for (String line : calls.lines())
                if (line.startsWith(prefix))
                    return line;
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached.
        fail("no native call " + prefix + " in " + calls.lines());
        return null;
    }

    @Test
    public void httpRequestsAnswerNativeWithCodeBodyAndHeaders() throws Exception
    {
        NativeCalls calls = new NativeCalls();
        platform.sendHTTPRequest(base + "/echo", "GET", new String[] {"X-Ask", "one"}, null, 5000, 1);
        platform.sendHTTPRequest(base + "/echo", "POST", new String[] {"X-Ask", "two"}, "payload", 5000, 2);

        // The prefix ends at the opening of the header map, and the reply header is then looked
        // for in that map under either capitalization.
        String get = await(calls, "AndroidPlatform.onHTTPResponse(1, 200, GET one , {");
        assertTrue(get, get.contains("X-reply=yes") || get.contains("X-Reply=yes"));
        String post = await(calls, "AndroidPlatform.onHTTPResponse(2, 200, POST two payload, {");
        assertTrue(post, post.contains("X-reply=yes") || post.contains("X-Reply=yes"));

        try {
            // A malformed URL is thrown straight back to the caller rather than answered through
            // native.
            platform.sendHTTPRequest("no url", "GET", null, null, 5000, 3);
            fail();
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void downloadsLandInTheFileBothWaysAndFailuresAnswerNoPath() throws Exception
    {
        // dl/sub does not exist beforehand, so both download paths have to create the missing
        // directories.
        File dir = new File(platform.privateFilePath(), "dl/sub");
        String viaDownloader = new File(dir, "a.txt").getPath();
        String direct = new File(dir, "b.txt").getPath();
        NativeCalls calls = new NativeCalls();

        // The last argument picks between the Downloader and a direct download; both write the
        // body and report 200 with the path.
        platform.downloadFile(base + "/file", viaDownloader, 5000, 1, true);
        await(calls, "AndroidPlatform.onDownloadResponse(1, 200, " + viaDownloader + ")");
        assertEquals("file-content", new String(Files.readAllBytes(new File(viaDownloader).toPath()), StandardCharsets.UTF_8));

        platform.downloadFile(base + "/file", direct, 5000, 2, false);
        await(calls, "AndroidPlatform.onDownloadResponse(2, 200, " + direct + ")");
        assertEquals("file-content", new String(Files.readAllBytes(new File(direct).toPath()), StandardCharsets.UTF_8));

        // A 404 answers 0 through the Downloader; directly, its code with no path. Neither writes a file.
        platform.downloadFile(base + "/missing", new File(dir, "c.txt").getPath(), 5000, 3, true);
        platform.downloadFile(base + "/missing", new File(dir, "d.txt").getPath(), 5000, 4, false);
        await(calls, "AndroidPlatform.onDownloadResponse(3, 0, )");
        await(calls, "AndroidPlatform.onDownloadResponse(4, 404, )");
        assertFalse(new File(dir, "c.txt").exists());
        assertFalse(new File(dir, "d.txt").exists());
    }

    @Test
    public void timerFiresAfterItsDelay() throws Exception
    {
        NativeCalls calls = new NativeCalls();
        // Measured on java.util.Timer's own clock, which counts whole milliseconds.
        long start = System.currentTimeMillis();
        // Timer id 7 comes back as the only argument of onTimerEvent.
        platform.scheduleEvent(300, 7);
        await(calls, "AndroidPlatform.onTimerEvent(7)");
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void pauseAndResumeReachNativeUntilDestroyed() throws Exception
    {
        // Registration happens before the recorder is created, so only events caused by the
        // lifecycle calls below are counted.
        platform.registerApplicationEvent();
        NativeCalls calls = new NativeCalls();

        game.pause().stop();
        assertTrue(calls.has("AndroidPlatform.onApplicationEvent(pause)"));
        assertFalse(calls.has("AndroidPlatform.onApplicationEvent(resume)"));
        game.restart().resume();
        assertTrue(calls.has("AndroidPlatform.onApplicationEvent(resume)"));

        platform.destroy();
        NativeCalls after = new NativeCalls();
        // After destroy, a full pause and resume cycle produces no application event at all.
        game.pause().stop().restart().resume();
        assertFalse(after.has("AndroidPlatform.onApplicationEvent"));
    }

    @Test
    public void storesKeepTheirValues() throws Exception
    {
        platform.setToStringStore("RevID", "r-1");
        // A new platform instance reads the value, so the store outlives the instance that wrote
        // it.
        assertEquals("r-1", new AndroidPlatform(game.get()).getFromStringStore("RevID"));
        assertNull(platform.getFromStringStore("SessionID"));

        // Properties go in as flat key/value pairs; reading returns only the keys that are found,
        // as pairs, so absent c drops out and only b,2 remains.
        platform.writeProperties("group", new String[] {"a", "1", "b", "2"});
        assertArrayEquals(new String[] {"b", "2"}, platform.readProperties("group", new String[] {"c", "b"}));

        game.get().getSharedPreferences("glu-analytics", Context.MODE_PRIVATE).edit()
            .putBoolean("usageSharing", false).putString("name", "x").commit();
        // A stored boolean comes back as its text, while the string "x" and an absent key both
        // come back as "".
        assertEquals("false", platform.readSharedProperty("usageSharing"));
        assertEquals("", platform.readSharedProperty("name"));
        assertEquals("", platform.readSharedProperty("absent"));

        File data = new File(platform.privateFilePath(), "gts");
        assertTrue(platform.checkPrivateDirectoryExists(data.getPath(), true));
        // The directory was just created and is empty, so nothing is removed and the result is
        // false.
        assertFalse("nothing to remove", platform.removePrivateData(data.getPath()));
        assertTrue(new File(data, "a").createNewFile() && new File(data, "b").createNewFile());
        // Removal empties the directory but leaves it in place, so it lists zero entries
        // afterwards.
        assertTrue(platform.removePrivateData(data.getPath()));
        assertEquals(0, data.list().length);
    }

    @Test
    public void deviceFactsAnswerFromTheDevice() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.ea.gp.simsmobile", platform.getApplicationID());
        assertEquals("1.0", platform.getApplicationVersion());
        assertEquals(Runtime.getRuntime().availableProcessors(), platform.getCpuCoreCount());
        assertEquals(Build.SUPPORTED_ABIS[0], platform.getCpuName());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // totalMem is in bytes; dividing by 1024 twice gives megabytes, compared within 0.001.
        assertEquals(memory.totalMem / 1024.0 / 1024.0, platform.getRamAmount(), 0.001);
        int tier = platform.getDeviceTier();
        // The tier must have bit 0x100 set, and its low byte must be 1, 2 or 3.
        assertEquals(0x100, tier & 0x100);
        assertTrue("" + tier, (tier & 0xff) >= 1 && (tier & 0xff) <= 3);

        // Robolectric gives no GL context.
        assertEquals("", platform.getETC2IfSupported());
        assertEquals("Unknown", platform.getGpuDeviceName());
        assertEquals("Unknown", platform.getGpuDeviceVendor());

        Locale original = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "MX"));
            assertEquals("es-MX", platform.getLanguage());
            assertEquals("es_MX", platform.getLocale());
            Locale.setDefault(new Locale("zh", "TW"));
            // Unlike es-MX, zh-TW maps to the language tag zh-hant, while en-US maps to a bare en.
            assertEquals("zh-hant", platform.getLanguage());
            assertEquals("zh_TW", platform.getLocale());
            Locale.setDefault(Locale.US);
            assertEquals("en", platform.getLanguage());
        } finally {
            Locale.setDefault(original);
        }

        Point size = new Point();
        game.get().getWindowManager().getDefaultDisplay().getRealSize(size);
        // The shorter side comes first, whatever the orientation.
        assertEquals(Math.min(size.x, size.y) + "x" + Math.max(size.x, size.y), platform.getScreenSize());

        assertTrue(platform.isNewInstall());
        // A tags file in the private directory is what ends the new-install state.
        assertTrue(new File(platform.privateFilePath(), "tags").createNewFile());
        assertFalse(platform.isNewInstall());
        assertEquals(app.getFilesDir().toString(), platform.privateFilePath());
        String dir = platform.privateFilePath() + "/x/y";
        assertTrue(platform.checkPrivateDirectoryExists(dir, true));
        // The second call finds the directory already there, so it answers false.
        assertFalse(platform.checkPrivateDirectoryExists(dir, true));
        assertTrue(platform.generateUUID().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNull(platform.readAssetAsString("absent.txt"));
        assertEquals(Files.readString(new File("src/main/assets/consentform.html").toPath()), platform.readAssetAsString("consentform.html"));

        ByteBuffer digest = ByteBuffer.allocate(16);
        platform.md5(ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8)), digest);
        // BigInteger with signum 1 reads the 16 bytes as unsigned, and %032x keeps leading zeros,
        // giving exactly 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new java.math.BigInteger(1, digest.array())));

        platform.openURL("https://example.com/page");
        platform.presentToast("hello");
        // Idling runs whatever the two calls left on the main looper, so the started activity and
        // the toast can both be seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/page", opened.getDataString());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
