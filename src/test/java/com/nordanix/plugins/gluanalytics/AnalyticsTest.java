package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.ea.gp.simsmobile.TSMActivity;
import com.nordanix.plugins.gluanalytics.server.AnalyticsServer;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The analytics SDK as the native game creates it after TSMActivity's start, against the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    private static final IServerEventBus BUS = ServerEventBus.getShared();
    private static final SSLSocketFactory SYSTEM_SOCKETS = HttpsURLConnection.getDefaultSSLSocketFactory();

    private final AnalyticsServer server = new AnalyticsServer();
    private final List<Map<String, Object>> published = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private ActivityController<TSMActivity> game;
    private String base;
    private Object recorder;
    private Analytics analytics;
    private Provider conscrypt;

    @Before
    public void start() throws Exception
    {
        // The sandbox puts Conscrypt first; the JDK's own TLS (the connections here and the server) fails with it.
        conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        base = server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
        Robolectric.setupContentProvider(ServerEventBus.LifecycleProvider.class);
        game = Robolectric.buildActivity(TSMActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        recorder = BUS.subscribe(BUS.globalToken(), "@test", Arrays.asList("#csdk.gluAnalytics.evt", "#sdk.evt"),
                (bus, token, id, event) -> published.add(event));
    }

    @After
    public void stop()
    {
        game.pause().stop().destroy();
        BUS.unsubscribe(recorder);
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(SYSTEM_SOCKETS);
        if (conscrypt != null)
            Security.insertProviderAt(conscrypt, 1);
    }

    private static Map<String, Object> map(Object... keyValues)
    {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** What native passes: device values, and the analytics settings under csdk.gluAnalytics. */
    private Map<String, Object> config(Object... settings)
    {
        Map<String, Object> analytics = map("appName", "tsm", "environment", "test", "recordsURL", base,
                "sessionIDBaseAddress", base, "revSDKVersion", "2.0", "disabled", map("performance", true));
        analytics.putAll(map(settings));
        return map("applicationVersion", "1.2", "deviceModel", "Pixel", "userIdentifier", "player-1",
                "csdk", map("gluAnalytics", analytics));
    }

    private Analytics create(Map<String, Object> config)
    {
        analytics = Analytics.createAnalytics(RuntimeEnvironment.getApplication(), config);
        await(() -> analytics.getSessionIdentifier() != null);
        return analytics;
    }

    private static void await(BooleanSupplier condition)
    {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Map<String, Object> published(String channel, String action)
    {
        synchronized (published) {
            for (Map<String, Object> event : published)
                if (channel.equals(event.get("channel")) && action.equals(event.get("action")))
                    return (Map<String, Object>) event.get("data");
        }
        return null;
    }

    /** The first record of the stream with these key/value pairs, or null. */
    private JSONObject record(String stream, Object... keyValues) throws Exception
    {
        for (String line : server.records(stream)) {
            JSONObject record = new JSONObject(line);
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2)
                match &= String.valueOf(keyValues[i + 1]).equals(record.opt((String) keyValues[i]) + "");
            if (match)
                return record;
        }
        return null;
    }

    private JSONObject awaitRecord(String stream, Object... keyValues) throws Exception
    {
        long end = System.nanoTime() + 10_000_000_000L;
        JSONObject record;
        while ((record = record(stream, keyValues)) == null) {
            assertTrue("no record " + Arrays.toString(keyValues) + " in " + server.records(stream), System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return record;
    }

    private static String hmac(String text) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("appinstalled".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void sessionStartsWithTheStoredDeviceIdAndTheServersSessionId() throws Exception
    {
        // A device ID stored by an earlier run, with its checksum bound to the Android ID.
        Context app = RuntimeEnvironment.getApplication();
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String check = hmac("DEVICE-1" + (androidId == null ? "" : androidId.toUpperCase()));
        app.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE).edit()
                .putString("analyticsDeviceIdentifier", "DEVICE-1").putString("analyticsDeviceIdentifierCheck", check).commit();

        create(config());

        assertEquals("DEVICE-1", analytics.getAnalyticsDeviceIdentifier());
        assertEquals(map("id", "DEVICE-1", "source", "sharedPreferences"), published("#csdk.gluAnalytics.evt", "analyticsDeviceID"));
        assertTrue(analytics.getRevenueIdentifier().startsWith("DEVICE-1_"));
        assertEquals(analytics.getRevenueIdentifier(), published("#csdk.gluAnalytics.evt", "revenueID").get("id"));
        assertEquals("2.0", published("#sdk.evt", "initialized").get("RevSDKVersion"));
        String session = server.sessionId("tsm", "DEVICE-1");
        assertEquals(session, analytics.getSessionIdentifier());
        await(() -> published("#csdk.gluAnalytics.evt", "sessionID") != null);
        assertEquals(session, published("#csdk.gluAnalytics.evt", "sessionID").get("id"));

        JSONObject start = awaitRecord("analytics", "n", "SESSION_START");
        assertEquals("DEVICE-1", start.get("s"));
        assertEquals("player-1", start.get("uid"));
        awaitRecord("analytics", "event_type", "apa");
        awaitRecord("analytics", "event_type", "cpu", "d", "Pixel");
        awaitRecord("pps", "n", "deviceModel", "v", "Pixel");
        int beats = 0;
        for (String line : server.records("analytics"))
            beats += line.contains("\"event_type\":\"pgr\"") ? 1 : 0;
        assertEquals(1, beats);

        // The heartbeat: a pgr record every 30 s, flushed, this one in the session.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        awaitRecord("analytics", "event_type", "pgr", "sess_id", session);
    }
}
