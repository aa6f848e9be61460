/*
 * Drives the analytics SDK through Robolectric against a local AnalyticsServer and checks what
 * reaches the server and what is published on the shared event bus. start() removes the Conscrypt
 * provider and starts the server. It then points HTTPS at the server's socket factory, sets up the
 * bus's lifecycle provider, launches TSMActivity and subscribes a recorder to the SDK's event
 * channels. Each test builds the SDK with create(config(...)), steers it with bus requests, direct
 * calls or activity lifecycle steps, and then polls the server's record streams with awaitRecord.
 * stop() undoes the setup in reverse, because the bus and the default socket factory are
 * process-wide.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static com.ea.gp.simsmobile.NativeCalls.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.provider.Settings;

import com.ea.gp.simsmobile.TSMActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordanix.plugins.gluanalytics.server.AnalyticsServer;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.glucentralservices.util.AndroidPlatform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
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
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The analytics SDK as the native game creates it after TSMActivity's start, against the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Shared by every test, so the recorder subscription must be removed in stop or later tests
     * would keep collecting into an old list.
     */
    private static final IServerEventBus BUS = ServerEventBus.getShared();
    /**
     * Captured once before any test swaps the default factory, so stop can always put the original
     * back.
     */
    private static final SSLSocketFactory SYSTEM_SOCKETS = HttpsURLConnection.getDefaultSSLSocketFactory();

    private final AnalyticsServer server = new AnalyticsServer();
    /**
     * Synchronized because the bus callback adds to it while the test thread reads it; any
     * iteration must also hold the list's lock, as published() and the PPS check do.
     */
    private final List<Map<String, Object>> published = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private ActivityController<TSMActivity> game;
    private String base;
    private Object recorder;
    private Analytics analytics;
    private Provider conscrypt;
    /**
     * Set by tests that destroy the activity themselves, so stop does not pause, stop and destroy
     * it a second time.
     */
    private boolean destroyed;

    @Before
    public void start() throws Exception
    {
        // The sandbox puts Conscrypt first; the JDK's own TLS (the connections here and the server) fails with it.
        conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        // The returned base address is what config() passes as both recordsURL and
        // sessionIDBaseAddress.
        base = server.start();
        // Every HttpsURLConnection made after this point uses the server's factory, which is how
        // the SDK's requests reach the local server over TLS.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
        // Set up before launch() so the provider already exists when the activity starts.
        Robolectric.setupContentProvider(ServerEventBus.LifecycleProvider.class);
        game = launch();
        // Subscribes under the "@test" id to both event channels and appends every event map it
        // receives, whatever its action.
        recorder = BUS.subscribe(BUS.globalToken(), "@test", Arrays.asList("#csdk.gluAnalytics.evt", "#sdk.evt"),
                (bus, token, id, event) -> published.add(event));
    }

    @After
    public void stop()
    {
        if (!destroyed)
            game.pause().stop().destroy();
        // The SDK leaves the bus on its own thread: wait, so that no later test's lifecycle reaches it.
        if (analytics != null)
            await(() -> published("#sdk.evt", "destroyed") != null);
        BUS.unsubscribe(recorder);
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(SYSTEM_SOCKETS);
        // Inserted at position 1 so Conscrypt is first again, as it was before start removed it.
        if (conscrypt != null)
            Security.insertProviderAt(conscrypt, 1);
    }

    private static Map<String, Object> map(Object... keyValues)
    {
        Map<String, Object> map = new HashMap<>();
        // Reads the arguments as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and null values are kept, as the PPS check needs.
        for (int i = 0; i < keyValues.length; i += 2)
            map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** What native passes: device values, and the analytics settings under csdk.gluAnalytics. */
    private Map<String, Object> config(Object... settings)
    {
        // The defaults turn performance sampling off; the performance test overrides this.
        Map<String, Object> analytics = map("appName", "game", "environment", "test", "recordsURL", base,
                "sessionIDBaseAddress", base, "revSDKVersion", "2.0", "disabled", map("performance", true));
        // Later puts win, so a setting replaces a default as a whole: config("disabled",
        // map("performance", false)) swaps the entire disabled map.
        analytics.putAll(map(settings));
        return map("applicationVersion", "1.2", "deviceModel", "Pixel", "userIdentifier", "player-1",
                "csdk", map("gluAnalytics", analytics));
    }

    private Analytics create(Map<String, Object> config)
    {
        analytics = Analytics.createAnalytics(RuntimeEnvironment.getApplication(), config);
        // create returns only once a session id exists, so every test starts with the session
        // request already answered.
        await(() -> analytics.getSessionIdentifier() != null);
        return analytics;
    }

    private Map<String, Object> published(String channel, String action)
    {
        // Returns the data of the first event matching both channel and action; events published
        // before a clear() are gone.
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
        // Re-reads the whole stream on each call, so a record counts no matter when it arrived.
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
        // A 10-second deadline in nanoseconds, after which the assertion below fails and lists the
        // stream's records.
        long end = System.nanoTime() + 10_000_000_000L;
        JSONObject record;
        while ((record = record(stream, keyValues)) == null) {
            assertTrue("no record " + Arrays.toString(keyValues) + " in " + server.records(stream), System.nanoTime() < end);
            // Runs the work queued on the paused main looper, then sleeps briefly so that
            // background threads can post their records too.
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
        // The Android ID may be null in the sandbox, which leaves the text to sign as just the
        // device ID.
        String check = hmac("DEVICE-1" + (androidId == null ? "" : androidId.toUpperCase()));
        // commit writes synchronously, so the stored ID is in place before create reads it.
        app.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE).edit()
                .putString("analyticsDeviceIdentifier", "DEVICE-1").putString("analyticsDeviceIdentifierCheck", check).commit();

        create(config());

        assertEquals("DEVICE-1", analytics.getAnalyticsDeviceIdentifier());
        // The "sharedPreferences" source shows that the stored ID was taken and no new one was
        // made.
        assertEquals(map("id", "DEVICE-1", "source", "sharedPreferences"), published("#csdk.gluAnalytics.evt", "analyticsDeviceID"));
        assertTrue(analytics.getRevenueIdentifier().startsWith("DEVICE-1_"));
        assertEquals(analytics.getRevenueIdentifier(), published("#csdk.gluAnalytics.evt", "revenueID").get("id"));
        assertEquals("2.0", published("#sdk.evt", "initialized").get("RevSDKVersion"));
        // The id the server handed out for this app and device, which the SDK must now report as
        // its own.
        String session = server.sessionId("game", "DEVICE-1");
        assertEquals(session, analytics.getSessionIdentifier());
        await(() -> published("#csdk.gluAnalytics.evt", "sessionID") != null);
        assertEquals(session, published("#csdk.gluAnalytics.evt", "sessionID").get("id"));

        JSONObject start = awaitRecord("analytics", "n", "SESSION_START");
        assertEquals("DEVICE-1", start.get("s"));
        assertEquals("player-1", start.get("uid"));
        awaitRecord("analytics", "event_type", "apa");
        awaitRecord("analytics", "event_type", "cpu", "d", "Pixel");
        awaitRecord("pps", "n", "deviceModel", "v", "Pixel");
        // Exactly one pgr record is expected before the clock moves; the count guards against
        // extra heartbeats.
        int beats = 0;
        for (String line : server.records("analytics"))
            beats += line.contains("\"event_type\":\"pgr\"") ? 1 : 0;
        assertEquals(1, beats);

        // The heartbeat: a pgr record every 30 s, flushed, this one in the session.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Only after the clock moves 30 s does a second pgr appear, carrying the session id.
        awaitRecord("analytics", "event_type", "pgr", "sess_id", session);
    }

    private static void publish(String channel, String action, Map<String, Object> data)
    {
        // Bus events are maps of channel, action and data; the SDK answers on the matching ".evt"
        // channel.
        BUS.publish(BUS.globalToken(), map("channel", channel, "action", action, "data", data));
    }

    private static void request(String action, Object... data)
    {
        publish("#csdk.gluAnalytics", action, map(data));
    }

    @Test
    public void twoEventsAndAPurchaseReachTheServerOnFlush() throws Exception
    {
        create(config());
        // A post refused with no body: its records wait for the next flush.
        server.refuseNextRecords(400);

        // Whole numbers are passed as Long values.
        request("logEvent", "n", "LEVEL_UP", "st1", "GAME", "st2", "LEVEL", "v", 3L, "data", map("coins", 5L));
        request("logMissionStarted", "missionID", "M1", "missionType", "daily", "hc", 1L, "sc", 2L);
        request("updatePPSValue", "field", "level", "type", "int", "val", "7", "agg", "upsert");
        request("updateDPSValue", "field", "storage", "type", "int", "val", "64", "agg", "upsert");
        publish("#csdk.gluAnalytics.pinpoint", "setAttribute", map("name", "tier", "value", "gold"));
        request("logInAppPurchaseInUSD", "price", 4.99, "sku", "gems.small", "data", map("ft", 0L));

        // The purchase is flushed at once, and the events waiting for the heartbeat with it.
        JSONObject purchase = awaitRecord("analytics", "event_type", "mtu", "v", 499);
        assertEquals("gems.small", purchase.get("st3"));
        JSONObject event = awaitRecord("analytics", "n", "LEVEL_UP", "st1", "GAME", "v", 3, "i", "SDK_STANDARD");
        assertEquals(5, event.getJSONObject("json_data").getInt("coins"));
        assertEquals(analytics.getSessionIdentifier(), event.get("sess_id"));
        awaitRecord("analytics", "n", "M1", "st1", "MISSION", "st2", "STARTED", "i", "SDK_CUSTOM");
        // Its req_id is the key for the bus report checked below.
        JSONObject level = awaitRecord("pps", "event_type", "p_eng", "n", "level", "st1", "PPS", "v", 7, "l", "int", "uid", "player-1");
        awaitRecord("pps", "event_type", "p_eng", "n", "storage", "st1", "DPS", "s", analytics.getAnalyticsDeviceIdentifier());
        awaitRecord("pps", "event_type", "mkt", "n", "tier", "st1", "MKT", "v", "gold", "su", "upsert");
        // The PPS update is also reported on the bus, under the record's request ID.
        boolean reported = false;
        synchronized (published) {
            for (Map<String, Object> sent : published)
                reported |= map("association", "PPS", "fieldName", "level", "mapKeyName", null, "fieldType", "int", "fieldValue", "7",
                        "writeOperation", "upsert", "requestId", level.get("req_id")).equals(sent.get("data"));
        }
        assertTrue(reported);
    }

    @Test
    public void busRequestsAreAnsweredAndTheLifecycleStopsAndStartsTheSession() throws Exception
    {
        create(config());
        // Clears what create published, such as analyticsDeviceID, so that the lookups below see
        // only answers to these requests.
        published.clear();

        request("getAnalyticsDeviceID");
        // Asserted without await: the answer must already be published when request returns.
        assertEquals(map("id", analytics.getAnalyticsDeviceIdentifier()), published("#csdk.gluAnalytics.evt", "analyticsDeviceID"));
        request("getConfig");
        assertEquals(map("appName", "game", "env", "test"), published("#csdk.gluAnalytics.evt", "config"));
        request("setUserID", "id", "player-2");
        await(() -> published("#csdk.gluAnalytics.evt", "userIDChanged") != null);
        assertEquals("player-2", published("#csdk.gluAnalytics.evt", "userIDChanged").get("userID"));
        // A revision ID, with Firebase left to the app (skipInit's default), which set none up.
        analytics.internal_setRevID("R-1", null, true);
        await(() -> "R-1".equals(analytics.getRevenueIdentifier()));

        // An unknown action: the handler's own refusal, which the bus logs.
        request("fly");
        boolean refused = false;
        // The refusal surfaces only as a log entry under the bus's tag, with an
        // UnsupportedOperationException attached.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerEventBus"))
            refused |= item.msg.contains("@csdk.gluAnalytics") && item.throwable instanceof UnsupportedOperationException;
        assertTrue(refused);

        request("logAdvertisementShown", "game_placement", "shop", "network", "max", "ad_type", "rewarded", "pub_rev", 0.5);
        request("logCurrencySink", "amount", 30L, "currency", "gems", "item", "sofa", "missionID", "M2");
        request("logMissionFinished", "missionID", "M2", "failure", "timeout");
        request("logTutorialStepCompleted", "stepName", "intro", "stepNumber", 2L);
        request("logCrossPromoClicked", "placementName", "banner");

        // Pause: SESSION_STOP, and everything waiting is flushed.
        game.pause().stop();
        // The stop record carries player-2, so setUserID took effect before the session ended.
        awaitRecord("analytics", "n", "SESSION_STOP", "uid", "player-2");
        awaitRecord("analytics", "n", "shop", "st1", "ADVERTISEMENT", "st2", "SHOWN", "st3", "max");
        awaitRecord("analytics", "n", "M2", "st1", "CURRENCY", "st2", "SINK", "st3", "gems", "v", 30);
        assertEquals("timeout", awaitRecord("analytics", "n", "M2", "st2", "FAILED").getJSONObject("json_data").get("reason"));
        awaitRecord("analytics", "n", "intro", "st1", "TUTORIAL", "v", 2);
        awaitRecord("analytics", "n", "banner", "st1", "CROSS_PROMO", "st2", "CLICKED");

        // Resume: a new session start; destroy: the SDK says so and leaves the bus.
        game.start().resume();
        // Exactly two SESSION_START records: the first from create and the second from resume.
        await(() -> server.records("analytics").stream().filter(r -> r.contains("\"n\":\"SESSION_START\"")).count() == 2);
        game.pause().stop().destroy();
        await(() -> published("#sdk.evt", "destroyed") != null);
        // The activity is already destroyed here, so stop must not drive its lifecycle again.
        destroyed = true;
    }

    @Test
    public void privacySwitchesGateEventsAndTargetedAds() throws Exception
    {
        create(config());
        // Reads the same shared properties that the SDK writes, built on the launched activity.
        AndroidPlatform platform = new AndroidPlatform(game.get());

        analytics.setCustomProperties(map("usageSharing", false));
        // The Boolean custom property is stored as the text "false".
        assertEquals("false", platform.readSharedProperty("usageSharing"));
        request("logMissionStarted", "missionID", "M3");

        // The first value stored tells no one; a change does.
        request("setEATargetedMarketing", "eaTargetedMarketing", "false");
        assertNull(published("#csdk.gluAnalytics.evt", "internalTargetedAdsOff"));
        request("setEATargetedMarketing", "eaTargetedMarketing", "true");
        assertNotNull(published("#csdk.gluAnalytics.evt", "internalTargetedAdsOn"));
        // An under-age player: targeted ads off for good, even when aging up.
        request("setUserConsentAttributes", "underAge", "true");
        request("userAgedUp");
        // The custom property stays false after userAgedUp, while the shared property reads
        // "true".
        assertEquals(false, analytics.getCustomProperties().get("internalTargetedAds"));
        assertEquals("true", platform.readSharedProperty("internalTargetedAds"));

        game.pause().stop();
        awaitRecord("analytics", "n", "SESSION_STOP");
        awaitRecord("analytics", "st1", "PRIVACY", "st2", "USAGE_SHARING_DISABLED");
        awaitRecord("pps", "n", "internalTargetedAds", "st1", "DPS", "v", "false", "l", "bool");
        awaitRecord("pps", "n", "internalTargetedAds", "st1", "DPS", "v", "true", "l", "bool");
        // M3 was logged after usage sharing was turned off, and no record for it appears even
        // after the pause's flush.
        assertNull(record("analytics", "n", "M3"));
    }

    @Test
    public void performanceSamplesEndInPerfRecords() throws Exception
    {
        // Frames come when the clock moves, as on a device, not at once and without end.
        ShadowChoreographer.setPaused(true);
        // A snapshot of the existing threads, so that the sampler threads create starts can be
        // told apart from them.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        create(config("disabled", map("performance", false), "performance", map("targetFrameRate", 30.0)));
        List<Thread> samplers = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (!earlier.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains("ScheduledThreadPoolExecutor"))
                samplers.add(thread.getKey());
        assertFalse(samplers.isEmpty());

        analytics.perfSampleStart("LOADING", 1, map("map", "town"));
        // The clock is shadowed, so time_ms comes out at exactly 1500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        analytics.perfSampleEnd("LOADING", null);
        JSONObject loading = awaitRecord("analytics", "event_type", "perf", "n", "LOADING", "st1", "PERFORMANCE", "st2", "1");
        assertEquals("town", loading.getJSONObject("json_data").get("map"));
        assertEquals(1500.0, loading.getJSONObject("json_data").getDouble("time_ms"), 0.001);

        // Pause ends the app's own sample; until the next resume nothing is measured.
        game.pause().stop();
        JSONObject app = awaitRecord("analytics", "event_type", "perf", "n", "APP_PERFORMANCE", "st2", "7");
        assertTrue(app.getJSONObject("json_data").getDouble("time_ms") >= 1500);
        // After the pause both values are -1, which shows that nothing is being sampled.
        assertEquals(-1.0, analytics.perfGetValues().averageFPS, 0);
        assertEquals(-1.0, analytics.perfGetValues().currentMem, 0);

        // Destroy: the sampling thread ends.
        game.destroy();
        destroyed = true;
        // The threads found after create must all end, not merely stop sampling.
        await(() -> samplers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void firebaseGetsEventsConsentRevIdAndGivesThePushToken() throws Exception
    {
        // skipInit false makes the SDK set up Firebase itself with these values.
        create(config("firebase", map("skipInit", false, "googleAppID", "1:42:android:7", "APIKey", "key")));
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        await(() -> published("#csdk.gluAnalytics.evt", "publishPushToken") != null);
        assertNotNull(published("#csdk.gluAnalytics.evt", "publishPushToken").get("pushToken"));

        request("logFirebaseEvent", "eventName", "level_up", "level", 3L);
        // Only the most recent Firebase event is checked: the one just requested.
        Pair<String, Bundle> last = firebase.getEvents().get(firebase.getEvents().size() - 1);
        assertEquals("level_up", last.first);
        assertEquals(3L, last.second.getLong("level"));
        request("updateFirebaseAdsConsentStatus", "gdprApplies", true, "hasConsent", false);
        assertEquals("false", firebase.getUserProperties().get("allow_personalized_ads"));
        request("setRevID", "revID", "R-9");
        assertEquals("R-9", firebase.getUserId());
        await(() -> "R-9".equals(analytics.getRevenueIdentifier()));

        // Under-age players' events stay out of Firebase.
        int count = firebase.getEvents().size();
        request("updateFirebaseAdsConsentStatus", "gdprApplies", false, "underAgeUser", true);
        request("logFirebaseEvent", "eventName", "shop_open");
        assertEquals(count, firebase.getEvents().size());
    }

    @Test
    public void sessionStartTellsTheNetworkType() throws Exception
    {
        // Granted at install on a device (the manifest asks for it).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network Wi-Fi transport, which the session start should report as
        // "Wifi".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        create(config());

        assertEquals("Wifi", awaitRecord("analytics", "n", "SESSION_START").getJSONObject("json_data").get("conn_type"));
    }
}
