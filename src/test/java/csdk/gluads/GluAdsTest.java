/*
 * Drives the ads system the way the native game does: a GluAdsNativeBridge with native handle 42
 * sends every native callback into `calls`, and a bus subscriber copies each event on three
 * channels into `published`. start sets up the bus lifecycle provider, launches the game activity,
 * subscribes the recorder and then builds the bridge, and stop undoes this in reverse order.
 * create builds the ads system from a JSON config and queues a probe load. awaitBuilt waits for
 * that probe's answer, which marks the point where queued calls have been replayed. Tests publish
 * on the bus with publish and find what was published with event and data.
 */
package csdk.gluads;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static com.ea.gp.simsmobile.NativeCalls.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.util.Common;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The ads system as the native game drives it: bridge, factory, queue, event bus and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class GluAdsTest
{
    /**
     * Passed to every bridge; the bridge republishes it as the version field of the initialized
     * event.
     */
    private static final String VERSION = "7.6.4-ec99fc8";
    /**
     * The bus is shared by the whole process, so each test must unsubscribe its recorder in stop,
     * or earlier tests' handlers would keep receiving later tests' events.
     */
    private static final IServerEventBus BUS = ServerEventBus.getShared();

    private ActivityController<TSMActivity> game;
    private NativeCalls calls;
    private GluAdsNativeBridge bridge;
    /**
     * A synchronized list, because event iterates it while holding the list's own lock, as such a
     * list requires while the subscriber may be adding.
     */
    private final List<Map<String, Object>> published = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /**
     * Token from subscribe, kept only so stop can unsubscribe it.
     */
    private Object recorder;

    @Before
    public void start()
    {
        // What the platform does at the process start for the manifest's providers (Robolectric does not).
        Robolectric.setupContentProvider(ServerEventBus.LifecycleProvider.class);
        game = launch();
        // Subscribing before the bridge and ads system exist lets the recorder catch the events
        // they publish while starting, such as initialized and requestConfig; the handler stores
        // the whole event map.
        recorder = BUS.subscribe(BUS.globalToken(), "@test", Arrays.asList("#sdk.evt", "#csdk.gluAds.evt", "#csdk.gluCentralServices"),
                (bus, id, handler, event) -> published.add(event));
        calls = new NativeCalls();
        // 42 comes back as the first argument of every recorded GluAdsNativeBridge call, which is
        // how the tests tell this bridge's calls from another's.
        bridge = new GluAdsNativeBridge(42, VERSION);
    }

    @After
    public void stop()
    {
        BUS.unsubscribe(recorder);
        // Runs even when the test already destroyed the bridge itself, so a second destroy is part
        // of every such test.
        bridge.destroy();
    }

    private static String json(String text)
    {
        // Lets configs be written without escapes, for example {'a':1} becomes {"a":1}; any
        // apostrophe inside a value would also become a double quote.
        return text.replace('\'', '"');
    }

    /** Creates the ads system as native does; the queued offerWall load (no such handler) shows when it is built. */
    private IAdvertising create(String config, Map<String, Object> runtime)
    {
        IAdvertising ads = bridge.createGluAds(json(config), runtime);
        // The listener is set before the probe load so that the probe's answer reaches native,
        // where awaitBuilt looks for it.
        bridge.setAdvertisingListener();
        ads.load("offerWall", "probe", null);
        return ads;
    }

    private void awaitBuilt()
    {
        // Matches by prefix, so the probe counts whatever error text or network it reports; idling
        // afterwards runs the work the build posted to the main looper before any assertion.
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, offerWall, probe, loadFinished"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> event(String channel, String action)
    {
        // Returns the first match in publish order, or null when nothing matched; passing that
        // null to data then fails with a NullPointerException.
        synchronized (published) {
            for (Map<String, Object> e : published)
                if (channel.equals(e.get("channel")) && action.equals(e.get("action")))
                    return e;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> event)
    {
        // Unchecked cast: the data entry is whatever map the publisher put there.
        return (Map<String, Object>) event.get("data");
    }

    /** Publishes an event on the shared bus, as the game's other parts do. */
    static void publish(String channel, String action, Map<String, Object> data)
    {
        Map<String, Object> event = new HashMap<>();
        event.put("channel", channel);
        event.put("action", action);
        event.put("data", data);
        // Uses the same global token the recorder subscribed with, so the test's own publications
        // are recorded too.
        BUS.publish(BUS.globalToken(), event);
    }

    @Test
    public void callsQueueUntilTheAnsweredConfigIsBuiltAndADisabledConfigAnswersThroughTheDummy()
    {
        // The bridge constructor already asked native for the current activity.
        assertTrue(calls.has("GluAdsNativeBridge.getCurrentActivity(42)"));
        IAdvertising ads = create("{}", null);
        // Show and getReward arrive before any config has been answered, so the show is queued and
        // no reward exists yet.
        ads.show("interstitial", "second", null);
        assertNull("no reward before it is built", ads.getReward("rewardedInterstitial", "second"));
        ads.internal_updateCrossPromotion("interstitial", Collections.<String, Object>emptyMap(), null);

        // The request carries the raw config string, and its sender field is the channel the
        // answer has to be published to.
        Map<String, Object> request = event("#csdk.gluCentralServices", "requestConfig");
        assertEquals("{}", data(request).get("config"));
        assertFalse(calls.has("GluAdsNativeBridge.onPlacementEvent"));

        Map<String, Object> answer = new HashMap<>();
        // The answer disables gluAds entirely, so the replayed calls are handled by the dummy and
        // report the error text "Dummy.".
        answer.put("config", json("{'csdk':{'disabled':{'gluAds':true}}}"));
        answer.put("source", "test");
        publish((String) request.get("sender"), "responseConfig", answer);
        awaitBuilt();

        List<String> lines = calls.lines();
        int first = lines.indexOf("GluAdsNativeBridge.onPlacementEvent(42, offerWall, probe, loadFinished, Dummy., null, 0)");
        int second = lines.indexOf("GluAdsNativeBridge.onPlacementEvent(42, interstitial, second, showFinished, Dummy., null, 0)");
        // Queued calls are replayed in the order they were made: the probe load from create, then
        // the show from the test.
        assertTrue(lines.toString(), first >= 0 && second > first);

        bridge.destroy();
        // Once the bridge is destroyed, native is told once, and later loads no longer reach
        // native.
        ads.load("interstitial", "late", null);
        assertTrue(calls.has("GluAdsNativeBridge.destroy(42)"));
        assertFalse(calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, late"));
        ads.destroy();
    }

    @Test
    public void privacyStatusFromTheGameBuildsTheHandlersAndAnUnderAgeUserGetsIronSourceStarted()
    {
        // configUpdate times out after one second; the main looper is advanced by exactly that
        // much below, and no responseConfig is ever published.
        IAdvertising ads = create("{'csdk':{'gluAds':{'configUpdate':{'timeoutInSec':1},"
                + "'components':{'rewardedInterstitial':'max','interstitial':'max'},"
                + "'ironSource':{'appKey':'isKey'},'appLovin':{'sdkKey':'alKey'}}}}", null);
        Map<String, Object> privacy = new HashMap<>();
        for (String key : new String[] { "gdprApplies", "ccpaApplies", "teen" })
            privacy.put(key, false);
        privacy.put("underAgeUser", true);
        // All four privacy flags must be present for the status to be complete; here only
        // underAgeUser is true.
        ads.setCustomProperties(privacy);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitBuilt();

        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            log.append(item.msg).append('\n');
        // With an under-age user, the log shows ironSource configured and enabled, and nothing at
        // all for appLovin, even though both components name max.
        assertTrue(log.toString(), log.indexOf("SDK.CONFIGURATION sdk=ironSource l=gluAds enabled=true") >= 0);
        assertTrue(log.indexOf("sdk=appLovin") < 0);
        ads.destroy();
    }

    @Test
    public void aPrivacyUpdateBeforeEveryNetworkReportedIsRefused()
    {
        Context app = RuntimeEnvironment.getApplication();
        AdvertisingImpl impl = new AdvertisingImpl(GluBroadcastManager.getInstance(app), app);
        try {
            // No network has reported a privacy stage yet, so the update is refused, and the
            // message names each network that has not reported, ironSource among them.
            impl.internal_updatePrivacyStatus(new PrivacyStatus(false, true, false, false, false, false));
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Not all privacy status have been collected: "));
            assertTrue(e.getMessage(), e.getMessage().contains("ironSource uninitialzed"));
        }
    }

    @Test
    public void aLateInitHandlerRunsWithTheFirstPrivacyStatusAndTheDispatcherInitializesAgainAfterDestroy()
    {
        Context app = RuntimeEnvironment.getApplication();
        AdvertisingImpl impl = new AdvertisingImpl(GluBroadcastManager.getInstance(app), app);
        // Marking every known ad network as added is what lets the update below be accepted,
        // unlike the previous test.
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS)
            impl.updatePrivacyStage(network, "added");
        PrivacyStatus status = new PrivacyStatus(false, true, false, false, false, false);
        impl.internal_updatePrivacyStatus(status);
        List<PrivacyStatus> ran = new ArrayList<>();
        // A handler registered after a status exists runs at once with that same status, exactly
        // once.
        impl.setInitHandler("late", ran::add);
        assertEquals(Collections.singletonList(status), ran);

        impl.setComponentHandlers(new HashMap<String, IAdvertising>());
        // Two initialize and destroy cycles with an empty handler map check that initializing
        // works again after a destroy.
        impl.initialize(() -> { }, null, null);
        impl.destroy();
        impl.initialize(() -> { }, null, null);
        impl.destroy();

        Map<String, Object> user = new HashMap<>();
        // A value containing '?' has to come back unchanged from converting the map to a user ID
        // and back.
        user.put("playerId", "a?b");
        user.put("revId", "r");
        assertEquals(user, Common.getMapFromUserID(Common.getUserIDFromMap(user)));
    }

    @Test
    public void aSecondBridgeKeepsItsOwnNativeHandleWhenTheFirstIsDestroyed()
    {
        GluAdsNativeBridge second = new GluAdsNativeBridge(43, VERSION);
        bridge.destroy();
        assertTrue(calls.has("GluAdsNativeBridge.destroy(42)"));
        assertFalse(calls.has("GluAdsNativeBridge.destroy(43)"));
        // The static native handle now belongs to the bridge that is still alive, and that
        // bridge's events carry 43, not 42.
        assertEquals(43, GluAdsNativeBridge.getNativeData());
        second.onPlacementEvent(new PlacementEvent("interstitial", "level", "loadFinished", null, null));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(43, interstitial, level, loadFinished, null, null, 0)"));
        second.destroy();
    }

    @Test
    public void theBusCarriesInitAndConfigRequestsAndItsRequestsReachTheHandlers()
    {
        // With configUpdate disabled, the build goes ahead without waiting for a responseConfig;
        // rewards and frequency come back on the bus as JSON strings.
        IAdvertising ads = create("{'csdk':{'gluAds':{'disabled':{'configUpdate':true},"
                + "'components':{'rewardedInterstitial':'ironSource'},'ironSource':{'appKey':'isKey',"
                + "'rewards':{'p':{'reward':'coins','amount':5}}},'frequency':{'type':{}}}}}", null);
        awaitBuilt();

        assertEquals(VERSION, data(event("#sdk.evt", "initialized")).get("version"));
        assertEquals(json("{'p':{'reward':'coins','amount':5}}"), data(event("#csdk.gluAds.evt", "rewardConfigRequested")).get("rewardConfig"));
        assertEquals(json("{'type':{}}"), data(event("#csdk.gluAds.evt", "rulesConfigRequested")).get("frequencyConfig"));

        publish("#csdk.gluAds", "updateGDPRConsentStatus", new HashMap<String, Object>());
        // The preload fails because no user ID has been set yet: the bus gets
        // advertisementFailedToLoad, and native gets the "GemsData is empty." error.
        publish("#csdk.gluAds", "rewardedInterstitialPreLoad", Collections.<String, Object>singletonMap("placement", "p"));

        Map<String, Object> failed = data(event("#csdk.gluAds.evt", "advertisementFailedToLoad"));
        assertEquals("p", failed.get("placement"));
        assertEquals("ironSource", failed.get("network"));
        assertEquals("rewardedInterstitial", failed.get("adType"));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, p, loadFinished, GemsData is empty., null, 0)"));

        publish("#csdk.gluAds", "rewardedInterstitialShowWhenReady", Collections.<String, Object>singletonMap("placement", "q"));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, q, loadFinished, GemsData is empty., null, 0)"));
        // The user ID is a JSON string; after it is set, a preload of q loads with no error.
        publish("#csdk.gluAds", "setUserID", Collections.<String, Object>singletonMap("id", "{\"playerId\":\"p1\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        publish("#csdk.gluAds", "rewardedInterstitialPreLoad", Collections.<String, Object>singletonMap("placement", "q"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, q, loadFinished, null, null, 0)"));
        // The showWhenReady sent before the user ID failed its load, so no show for q is ever
        // started.
        assertFalse("the failed load dropped its queued show", calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, q, show"));

        ads.destroy();
        assertEquals("GluAds", data(event("#sdk.evt", "destroyed")).get("name"));
    }

    @Test
    public void pauseResumeAndDestroyOfTheAppReachTheHandlers()
    {
        Map<String, Object> runtime = new HashMap<>();
        runtime.put("gdprApplies", true);
        IAdvertising ads = create("{'csdk':{'gluAds':{'disabled':{'configUpdate':true,'privacyFlagsInRTConfig':false},"
                + "'components':{'nativeAd':'anzu'},'anzu':{'appKey':'anzuKey'}}}}", runtime);
        awaitBuilt();
        assertTrue(calls.has("GluAdsNativeBridge.initAnzuSDK(com.ea.gp.simsmobile, anzuKey, 0, 1, 1, 0, 0, 0)"));

        game.pause().stop();
        // Each app pause reaches anzu twice, once from application callbacks and once from the
        // bus.
        assertEquals("app callbacks and the bus", 2, calls.count("GluAdsNativeBridge.pauseAnzu(42)"));
        game.restart().resume();
        assertEquals(2, calls.count("GluAdsNativeBridge.resumeAnzu(42)"));

        game.get().finish();
        game.pause().stop().destroy();
        // Finishing the activity and then destroying it shuts anzu down and publishes a destroyed
        // event.
        assertTrue(calls.has("GluAdsNativeBridge.destroyAnzuSDK()"));
        assertNotNull(event("#sdk.evt", "destroyed"));
        ads.destroy();

        publish("#eb.lifecycle", "pause", null);
        // The two pauses at the earlier stop and the two at the final stop make 4; the bus pause
        // published after ads.destroy adds nothing.
        assertEquals("unsubscribed", 4, calls.count("GluAdsNativeBridge.pauseAnzu(42)"));
    }

    @Test
    public void crossPromotionThroughTheReturnedObjectReachesTheManagersAndANullListenerIsTaken()
    {
        IAdvertising ads = create("{'csdk':{'gluAds':{'disabled':{'configUpdate':true,'privacyFlagsInRTConfig':false,'suppressionRules':true},"
                + "'components':{'interstitial':'max'},'appLovin':{'sdkKey':'alKey'},"
                + "'max':{'interstitialPlacementMappingPhone':{'*':'intDefault'}}}}}", new HashMap<String, Object>());
        awaitBuilt();
        // Placement promo maps to unit xpUnit, whose data names the campaign; loading promo then
        // asks central services to check that target app.
        ads.internal_updateCrossPromotion("interstitial", Collections.<String, Object>singletonMap("promo", "xpUnit"),
                Collections.<String, Object>singletonMap("xpUnit", Collections.singletonMap("campaign_name", "otherGame")));
        ads.load("interstitial", "promo", null);
        assertEquals("otherGame", data(event("#csdk.gluCentralServices", "requestCrossPromoTargetAppCheck")).get("campaignName"));

        // A null listener is accepted, and a later load of a type with no handler does not throw.
        ads.setAdvertisingListener(null);
        ads.load("banner", "none", null);
        ads.destroy();
    }
}
