/*
 * Tests ad features that the native game drives through GluAdsNativeBridge: suppression rules, the
 * offer wall, rewarded in-app messages behind a loading screen, and native ads. start launches the
 * game, creates a NativeCalls recorder and a bridge with native handle 42. create builds the ads
 * system from a JSON fragment and waits for a probe load's answer as the sign that it is ready.
 * Tests then call load, show and discard, publish bus actions on the ads channel, idle the main
 * looper, and check the recorded native calls, the shown dialogs and the SDK log. stop destroys
 * the ads object before the bridge.
 */
package csdk.gluads;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static com.ea.gp.simsmobile.NativeCalls.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.ea.gp.simsmobile.NativeCalls;

import csdk.gluads.jsevaluator.JsFunctionCallFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The ad features the native game drives through the ads system: suppression rules, offer wall, in-app messages, native ads. */
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesTest
{
    /**
     * Records the calls made into native code; has matches a recorded line by its prefix.
     */
    private NativeCalls calls;
    private GluAdsNativeBridge bridge;
    /**
     * Kept so that stop can destroy it; it stays null if a test fails before create.
     */
    private IAdvertising ads;

    @Before
    public void start()
    {
        launch();
        calls = new NativeCalls();
        // 42 is the native handle that every expected onPlacementEvent line begins with.
        bridge = new GluAdsNativeBridge(42, "7.6.4-ec99fc8");
    }

    @After
    public void stop()
    {
        // The ads object is destroyed first, while the bridge it reports through still exists.
        if (ads != null)
            ads.destroy();
        bridge.destroy();
    }

    /** Creates the ads system as native does, with the config update off, and waits until it is built. */
    private IAdvertising create(String gluAds)
    {
        // Every single quote becomes a double quote, so the Java literals can hold JSON. A
        // fragment therefore must not contain a literal apostrophe.
        ads = bridge.createGluAds(("{'csdk':{'gluAds':{'disabled':{'configUpdate':true}," + gluAds + "}}}").replace('\'', '"'), null);
        bridge.setAdvertisingListener();
        // The probe placement is used only as a readiness signal: await polls until its
        // loadFinished line is recorded, which is when the system is built.
        ads.load("probe", "probe", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, probe, probe, loadFinished"));
        return ads;
    }

    private static void publish(String action, Map<String, Object> data)
    {
        // Posts an action and its data on the ads bus channel through GluAdsTest's helper.
        GluAdsTest.publish("#csdk.gluAds", action, data);
    }

    /** The privacy flags the game hands over once it knows them; the handlers are built on them. */
    private void privacy()
    {
        // All four flags are false, meaning no GDPR, no CCPA, not under age and not a teen.
        Map<String, Object> flags = new HashMap<>();
        for (String key : new String[] { "gdprApplies", "ccpaApplies", "underAgeUser", "teen" })
            flags.put(key, false);
        ads.setCustomProperties(flags);
        // The handlers are built on the main looper once the flags arrive, so the looper is
        // drained before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void suppressionRulesStopAnInterstitialLoadOnceTheirTimeParameterIsRecent()
    {
        // The interstitial rule's window is 600000 ms, which is ten minutes.
        create("'suppressionRules':{'interstitial':{'lastOfferTimeInMs':600000}}");
        ads.load("interstitial", "free", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, free, "));
        // The custom property is not set yet, so the rule lets the load through. There is no
        // interstitial component, so the handlers answer with an unknown type.
        assertTrue("let through to the handlers", calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, free, loadFinished, Unknown advertisementType: interstitial"));

        // With the property set to now, the last offer is 0 ms ago, inside the 600000 ms window,
        // so the next load is stopped by the rule before it reaches any handler.
        ads.setCustomProperties(Collections.<String, Object>singletonMap("lastOfferTimeInMs", System.currentTimeMillis()));
        ads.load("interstitial", "recent", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, recent, "));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, recent, loadStarted, Load suppressed"));
        // The rule's check is rendered as a script call: the string is quoted and a null argument
        // is written as a bare null.
        assertEquals("canLoadAd(\"interstitial\", null)", JsFunctionCallFormatter.toString("canLoadAd", "interstitial", null));
    }

    @Test
    public void theOfferWallRefusesWithoutAUserIdThenOpensBehindTheLoadingScreenAndClosesWithItsEvents()
    {
        // The '*' entry maps every offer-wall placement to wallDefault; store has its own mapping
        // to wallStore.
        create("'components':{'offerWall':'tapjoy'},'tapjoy':{'sdkKey':'tjKey','offerWallPlacementMapping':{'*':'wallDefault','store':'wallStore'}}");
        privacy();
        ads.show("offerWall", "store", null);
        // The show is refused synchronously, before any user id has been published.
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, offerWall, store, showStarted, UserId is empty."));

        publish("setUserID", Collections.<String, Object>singletonMap("id", "{\"playerId\":\"p1\",\"sessionId\":\"s1\"}"));
        publish("offerWallShowWhenReady", Collections.<String, Object>singletonMap("placement", "store"));
        shadowOf(Looper.getMainLooper()).idle();

        // The first dialog shown is the loading screen, which opens before the wall does.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading.getClass().getName().endsWith("LoadingScreen$CustomProgressBar"));
        assertFalse("dismissed once the wall shows", loading.isShowing());
        Dialog wall = ShadowDialog.getLatestDialog();
        assertTrue(wall.isShowing());
        String shown = ((android.widget.TextView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The wall stub's text starts with the placement it was mapped to. It must not contain
        // "null", meaning both the user id and the payload were set.
        assertTrue("the mapped placement, with the user id and gems payload set: " + shown, shown.startsWith("wallStore ") && !shown.contains("null"));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, offerWall, store, showStarted, null, "));

        ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A click on the wall's view is reported as a clicked event; dismissing the wall then
        // produces showFinished.
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, offerWall, store, clicked, null, null, 0)"));
        wall.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, offerWall, store, showFinished, null, "));
    }

    @Test
    public void anInAppMessageShowQueuesBehindTheLoadingScreenUntilItsLoadAnswers()
    {
        // Every load of the rvBroken unit fails with code 204.
        AppLovinSdk.failLoads("rvBroken", 204, "No fill");
        create("'components':{'rewardedInterstitial':'max'},'appLovin':{'sdkKey':'alKey'},"
                + "'max':{'rewardedInterstitialPlacementMapping':{'*':'rvIam','early':'rvEarly','broken':'rvBroken'}}");
        privacy();
        publish("setUserID", Collections.<String, Object>singletonMap("id", "{\"playerId\":\"p1\",\"sessionId\":\"s1\"}"));
        // The preload only loads; nothing is shown until a show-when-ready request names this
        // placement.
        publish("rewardedInterstitialPreLoad", Collections.<String, Object>singletonMap("placement", "early"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, early, loadFinished, null, "));
        assertFalse("a preload shows nothing", calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, early, show"));

        publish("rewardedInterstitialShowWhenReady", Collections.<String, Object>singletonMap("placement", "iam"));
        // runOneTask runs a single queued task, which is enough for the loading screen to appear
        // while the load is still unanswered and before any event for iam is sent.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.getClass().getName().endsWith("LoadingScreen$CustomProgressBar"));
        assertTrue("shown while the load is pending", loading.isShowing());
        assertFalse(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, iam, "));
        // Draining the rest answers the load. The queued show then starts and the loading screen
        // closes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, iam, loadFinished, null, "));
        assertTrue("the queued show", calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, iam, showStarted, null, "));
        assertFalse("dismissed with the answer", loading.isShowing());
        List<String> max = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLovinSdk"))
            max.add(item.msg);
        // The two encoded arguments are compared as exact strings: the identifier the SDK received
        // and the payload passed with showAd.
        assertTrue("gems data, its session id as custom data: " + max, max.contains("setUserIdentifier(eyJwbGF5ZXJJZCI6InAxIn0=)")
                && max.contains("showAd(iam, eyJjdXN0b21EYXRhIjoie1wic2Vzc2lvbklkXCI6XCJzMVwifSJ9)"));

        // early was preloaded, so its show starts straight away.
        publish("rewardedInterstitialShowWhenReady", Collections.<String, Object>singletonMap("placement", "early"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("preloaded: shown at once", calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, early, showStarted, null, "));

        publish("rewardedInterstitialShowWhenReady", Collections.<String, Object>singletonMap("placement", "broken"));
        shadowOf(Looper.getMainLooper()).idle();
        // The failed load is reported with its error, and no show event follows it.
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, broken, loadFinished, Failed"));
        assertFalse("a failed load dismisses it too", loading.isShowing());
        assertFalse(calls.has("GluAdsNativeBridge.onPlacementEvent(42, rewardedInterstitial, broken, show"));
    }

    @Test
    public void anzuStartsThroughTheNativesAndItsAdsReportToNativeAsNativeAds() throws Exception
    {
        create("'components':{'nativeAd':'anzu'},'anzu':{'appKey':'anzuKey','urlScheme':'game'}");
        privacy();
        // The anzu component starts through native calls: the first gets handle 42 and the url
        // scheme, the second the app package and the configured key.
        assertTrue(calls.has("GluAdsNativeBridge.initNativeAdImpl(42, 0, game)"));
        assertTrue(calls.has("GluAdsNativeBridge.initAnzuSDK(com.ea.gp.simsmobile, anzuKey, 0, 0, 0, 0, 0, 0)"));

        Map<String, Object> extra = Collections.<String, Object>singletonMap("size", "large");
        // With the anzu component, load, show and discard are forwarded to native. Load and show
        // are reported back as events with anzu as the mediation network.
        ads.load("nativeAd", "billboard", extra);
        ads.show("nativeAd", "billboard", extra);
        ads.discard("nativeAd", "billboard", extra);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("GluAdsNativeBridge.loadNativeAd(42, billboard, {\"size\":\"large\"})"));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, nativeAd, billboard, loadFinished, null, {mediationNetwork=anzu}, 0)"));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, nativeAd, billboard, showStarted, null, {mediationNetwork=anzu}, 0)"));
        assertTrue(calls.has("GluAdsNativeBridge.discardNativeAd(42, billboard)"));

        // A separate manager with a null listener still forwards its load to native under handle
        // 42.
        EAAnzuNativeAdManager anzu = new EAAnzuNativeAdManager(() -> null, false, "game");
        anzu.setAdvertisingListener(null);
        anzu.load("nativeAd", "unheard", extra);
        assertTrue(calls.has("GluAdsNativeBridge.loadNativeAd(42, unheard, "));
    }
}
