/*
 * Tests AppLovin MAX and ironSource ads driven through the object that createGluAds returns. The
 * SDKs used here log their calls to ShadowLog, so tests assert the order of those log lines, the
 * native events recorded by NativeCalls, and the actions a recorder collects from the event bus.
 * start registers the bus lifecycle provider, launches the game and subscribes the recorder. Each
 * create starts a fresh NativeCalls, clears the recorded events and waits for a probe load before
 * the test drives loads and shows. The helpers cut recorded native lines down to "status, error"
 * pairs or reward tuples, and stop destroys the ads object, drops the subscription and destroys
 * the bridge.
 */
package csdk.gluads;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static com.ea.gp.simsmobile.NativeCalls.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.sdk.AppLovinSdk;
import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;
import com.ironsource.mediationsdk.IronSource;

import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.max.EAMax;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AppLovin MAX and ironSource ads as the native game drives them through the object createGluAds returns. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest
{
    /**
     * The process-wide bus that the ads system publishes on and listens to.
     */
    private static final IServerEventBus BUS = ServerEventBus.getShared();
    /**
     * Interstitial placements map to units, with '*' catching unnamed placements. Three rewarded
     * placements share one unit. Only coins has its own reward (5 coins); bonus and daily_bonus
     * fall back to defaultReward and pay 1 gem each.
     */
    private static final String MAX = "'components':{'interstitial':'max','rewardedInterstitial':'max'},'appLovin':{'sdkKey':'alKey'},"
            + "'max':{'interstitialPlacementMappingPhone':{'*':'intDefault','level':'intLevel','shop':'intShop','broken':'intBroken'},"
            + "'rewardedInterstitialPlacementMapping':{'coins':'rvCoins','bonus':'rvCoins','daily_bonus':'rvCoins'},"
            + "'placementRewardSeparator':'_','rewards':{'coins':{'reward':'coins','amount':5},'defaultReward':{'reward':'gems','amount':1}}}";
    /**
     * Only coins has a reward here; there is no default.
     */
    private static final String IRON_SOURCE = "'components':{'interstitial':'ironSource','rewardedInterstitial':'ironSource'},"
            + "'ironSource':{'appKey':'isKey','rewards':{'coins':{'reward':'coins','amount':5}}}";

    private ActivityController<TSMActivity> game;
    private NativeCalls calls;
    private GluAdsNativeBridge bridge;
    private IAdvertising ads;
    /**
     * The recorder appends from the bus callback while the test reads, so the list is
     * synchronized. Iterating it also needs its lock, which published takes.
     */
    private final List<Map<String, Object>> published = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /**
     * The handle returned by subscribe, needed to unsubscribe in stop.
     */
    private Object recorder;

    @Before
    public void start()
    {
        // The provider is set up before the launch, so it already exists when the game starts.
        Robolectric.setupContentProvider(ServerEventBus.LifecycleProvider.class);
        game = launch();
        // Collects every event on the ads event channel and the central-services channel.
        recorder = BUS.subscribe(BUS.globalToken(), "@test", Arrays.asList("#csdk.gluAds.evt", "#csdk.gluCentralServices"),
                (bus, id, handler, event) -> published.add(event));
        bridge = new GluAdsNativeBridge(42, "7.6.4-ec99fc8");
    }

    @After
    public void stop()
    {
        if (ads != null)
            ads.destroy();
        BUS.unsubscribe(recorder);
        bridge.destroy();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> privacy(String... trueFlags)
    {
        // Each of the six flags is true only when it is named. For example, privacy("gdprApplies")
        // gives gdprApplies true and the other five false.
        Map<String, Object> flags = new HashMap<>();
        for (String key : new String[] { "gdprApplies", "hasConsent", "ccpaApplies", "ccpaOptOut", "underAgeUser", "teen" })
            flags.put(key, Arrays.asList(trueFlags).contains(key));
        return flags;
    }

    /** Creates the ads system as native does, with the privacy flags in the runtime config, and waits until it is built. */
    private void create(String sdkConfig, Map<String, Object> privacy)
    {
        // A fresh recorder and an empty event list on every create, so that a second create in the
        // same test sees only its own calls.
        calls = new NativeCalls();
        published.clear();
        String config = "{'csdk':{'gluAds':{" + sdkConfig + "}}}";
        ads = bridge.createGluAds(config.replace('\'', '"'), privacy);
        bridge.setAdvertisingListener();
        // The answer to the offer-wall probe is the readiness signal; the final idle lets the
        // handlers' startup work finish.
        ads.load("offerWall", "probe", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, offerWall, probe, loadFinished"));
        idle();
    }

    private static String disabled(String extra)
    {
        // extra goes inside the disabled object, so it must begin with a comma, as in
        // ",'vungle':true". The trailing comma lets the next fragment follow directly.
        return "'disabled':{'configUpdate':true,'privacyFlagsInRTConfig':false,'suppressionRules':true" + extra + "},";
    }

    /** MAX built and started: the privacy status of the runtime config has the proxies swapped for the managers. */
    private void startMax(String disabled, String extra)
    {
        // privacy() with no names gives all six flags false.
        create(disabled(disabled) + MAX + extra, privacy());
    }

    private static String log()
    {
        // The whole log as "tag: message" lines, the form that assertInOrder and the contains
        // checks search.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            text.append(item.tag).append(": ").append(item.msg).append('\n');
        return text.toString();
    }

    /** The rewards native got: "type, item, amount, placement" each. */
    private List<String> rewards()
    {
        List<String> out = new ArrayList<>();
        // The prefix is 40 characters long, so searching from index 41 skips the separator after
        // 42 and finds the one after the next argument. Everything from there up to the closing
        // parenthesis is kept, which drops the argument right after the handle.
        for (String line : calls.lines())
            if (line.startsWith("GluAdsNativeBridge.onRewardReceived(42, "))
                out.add(line.substring(line.indexOf(", ", 41) + 2, line.length() - 1));
        return out;
    }

    private void loadAndShow(String type, String placement)
    {
        ads.load(type, placement, null);
        // Idling between the two calls lets the load answer before the show is asked for.
        idle();
        ads.show(type, placement, null);
        idle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> shown(String placement)
    {
        // Returns the extra map of the first advertisementShown event for the placement, or null
        // when there is none.
        for (Map<String, Object> data : published("advertisementShown"))
            if (placement.equals(data.get("placement")))
                return (Map<String, Object>) data.get("extra");
        return null;
    }

    /** The log holds these lines in this order. */
    private static void assertInOrder(String... lines)
    {
        String log = log();
        int at = 0;
        // Each search starts where the previous match began, so the lines must appear in the given
        // order, with any others allowed between them. The appended newline anchors each match to
        // the end of a log line.
        for (String line : lines) {
            at = log.indexOf(line + "\n", at);
            assertTrue(line + " in\n" + log, at >= 0);
        }
    }

    /** The native events of one placement, "status, error" each. */
    private List<String> events(String type, String placement)
    {
        // For a line ending "showStarted, Not ready, null, 0)", stripping this prefix and the last
        // ", null, 0)" leaves "showStarted, Not ready".
        String prefix = "GluAdsNativeBridge.onPlacementEvent(42, " + type + ", " + placement + ", ";
        List<String> out = new ArrayList<>();
        for (String line : calls.lines())
            if (line.startsWith(prefix))
                out.add(line.substring(prefix.length(), line.lastIndexOf(", null, 0)")));
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> published(String action)
    {
        List<Map<String, Object>> out = new ArrayList<>();
        // The lock is taken so that the bus thread cannot append while the list is iterated.
        synchronized (published) {
            for (Map<String, Object> e : published)
                if (action.equals(e.get("action")))
                    out.add((Map<String, Object>) e.get("data"));
        }
        return out;
    }

    @Test
    public void maxStartsOnceWithTheConsentOfEachPrivacyStatus()
    {
        // GDPR and both CCPA flags are on and consent is off, and the vungle adapter is switched
        // off through the disabled block.
        create(disabled(",'vungle':true") + MAX, privacy("gdprApplies", "ccpaApplies", "ccpaOptOut"));
        // Every consent and do-not-sell value is set before the SDK instance is fetched and
        // initialized.
        assertInOrder("AppLovinSdk: setExtraParameter(consent_dialog_state, applies)", "AppLovinSdk: setExtraParameter(huc, false)",
                "AppLovinSdk: setHasUserConsent(false)", "AppLovinSdk: setExtraParameter(dns, true)", "AppLovinSdk: setDoNotSell(true)",
                "AdSettings: setDataProcessingOptions([LDU], 0, 0)", "AppLovinSdk: getInstance(alKey)",
                "AppLovinSdk: setMediationProvider(max)", "AppLovinSdk: initializeSdk()");
        assertTrue(EAMax.isAdapterDisabled("com.applovin.mediation.adapters.VungleMediationAdapter"));
        assertFalse(EAMax.isAdapterDisabled("com.applovin.mediation.adapters.GoogleMediationAdapter"));

        ShadowLog.clear();
        // Only the privacy values are re-sent on a status update; the SDK is not initialized a
        // second time.
        GluAdsTest.publish("#csdk.gluAds", "updateGDPRConsentStatus", privacy("gdprApplies", "hasConsent", "ccpaApplies"));
        assertInOrder("AppLovinSdk: setExtraParameter(huc, true)", "AppLovinSdk: setHasUserConsent(true)",
                "AppLovinSdk: setExtraParameter(dns, false)", "AppLovinSdk: setDoNotSell(false)", "AdSettings: setDataProcessingOptions([])");
        assertFalse(log().contains("initializeSdk"));
    }

    @Test
    public void maxInterstitialsLoadAndShowByPlacement()
    {
        AppLovinSdk.failLoads("intBroken", 204, "No fill");
        startMax("", "");
        // A show before any load is refused with "Not ready".
        ads.show("interstitial", "level", null);
        ads.load("interstitial", "level", null);
        ads.load("interstitial", "menu", null);
        // broken maps to intBroken, which was set to fail with 204.
        ads.load("interstitial", "broken", null);
        idle();
        assertTrue(ads.isLoaded("interstitial", "level", null));
        ads.show("interstitial", "level", null);
        ads.show("interstitial", "menu", null);
        idle();
        ads.discard("interstitial", "menu", null);
        // The max_debugger placement opens the mediation debugger instead of loading an ad.
        ads.load("interstitial", "max_debugger", null);

        assertEquals(Arrays.asList("showStarted, Not ready", "loadFinished, null", "showStarted, null", "showFinished, null"),
                events("interstitial", "level"));
        assertEquals(Arrays.asList("loadFinished, null", "showStarted, null", "showFinished, null"), events("interstitial", "menu"));
        // The load error carries the SDK error's code and message.
        assertEquals(Arrays.asList("loadFinished, Failed to load ad: MaxError{code=204, message=No fill}"), events("interstitial", "broken"));
        assertEquals("max", published("advertisementLoaded").get(0).get("network"));
        assertEquals("intLevel", shown("level").get("adUnit"));
        // menu has no mapping of its own, so it uses the '*' unit, intDefault.
        assertEquals("intDefault", shown("menu").get("adUnit"));
        // Two dismissals are published, one for each interstitial that was shown: level and menu.
        assertEquals(2, published("advertisementDismissed").size());
        assertTrue(log().contains("AppLovinSdk: showMediationDebugger()"));
    }

    @Test
    public void maxRewardedAdsPayTheConfiguredRewardToNative()
    {
        // The first argument goes into the disabled block and the second after the MAX config. The
        // coins placement is capped at one.
        startMax(",'isLoadedIgnoreFrequencyCapping':true", ",'frequency':{'rewardedInterstitial':{'coins':{'cap':1}}}");
        // This load comes before any user id is set, so it is refused at its start.
        ads.load("rewardedInterstitial", "coins", null);
        ads.setUserIdentifier("player1", null);
        // chest has no rewarded mapping and no '*' entry to fall back on.
        ads.load("rewardedInterstitial", "chest", null);
        ads.show("rewardedInterstitial", "coins", null);
        loadAndShow("rewardedInterstitial", "coins");
        loadAndShow("rewardedInterstitial", "bonus");
        loadAndShow("rewardedInterstitial", "daily_bonus");
        // The first three events come from the refused load and the show without a load. The
        // loadAndShow then succeeds, using up the cap of one.
        assertEquals(Arrays.asList("loadStarted, UserId is empty.", "showStarted, Not ready", "loadFinished, null", "showStarted, null",
                "showFinished, null"), events("rewardedInterstitial", "coins"));
        assertEquals(Arrays.asList("loadFinished, No mapping for chest."), events("rewardedInterstitial", "chest"));
        assertTrue(log().contains("AppLovinSdk: setUserIdentifier(player1)"));
        assertTrue("the reward in the placement, split back on the reward", log().contains("AppLovinSdk: showAd(coins_5, null)"));
        assertEquals("coins", published("advertisementShowAttempt").get(0).get("placement"));
        // This is the reward as configured before the reward-list update below.
        Reward reward = ads.getReward("rewardedInterstitial", "coins");
        assertEquals("coins 5", reward.item + " " + reward.amount);

        // A new reward list; the capped placement still counts as loaded, as the config asks, but is not shown until the cap rises.
        GluAdsTest.publish("#csdk.gluAds", "updateRewardList", Collections.<String, Object>singletonMap("coins",
                new HashMap<String, Object>(Map.of("reward", "gems", "amount", 7))));
        // With the cap reached, the load is answered with FrequencyCap. isLoaded still reports
        // true because capping is ignored for isLoaded, but the show is refused.
        ads.load("rewardedInterstitial", "coins", null);
        idle();
        assertTrue(ads.isLoaded("rewardedInterstitial", "coins", null));
        ads.show("rewardedInterstitial", "coins", null);
        idle();
        // Raising the cap to 2 lets the next show go through, and it pays the updated reward of 7
        // gems.
        GluAdsTest.publish("#csdk.gluAds", "updateFrequency", Collections.<String, Object>singletonMap("frequency",
                Map.of("rewardedInterstitial", Map.of("coins", Map.of("cap", 2)))));
        ads.show("rewardedInterstitial", "coins", null);
        idle();
        // Events 0 to 4 came from the earlier calls on coins, so events 5 to 8 are the capped
        // load, the capped show and the show allowed after the raise.
        assertEquals(Arrays.asList("loadFinished, FrequencyCap limit.", "showStarted, FrequencyCap limit.", "showStarted, null",
                "showFinished, null"), events("rewardedInterstitial", "coins").subList(5, 9));
        assertEquals(Arrays.asList("rewardedInterstitial, coins, 5, coins", "rewardedInterstitial, gems, 1, bonus",
                "rewardedInterstitial, gems, 1, daily_bonus", "rewardedInterstitial, gems, 7, coins"), rewards());
    }

    @Test
    public void impressionsReportTheRevenueUnlessImpressionDataIsDisabled()
    {
        // The intShop unit is filled with a revenue of 0.25 from the given network.
        AppLovinSdk.fill("intShop", "Fyber", 0.25);
        startMax("", "");
        loadAndShow("interstitial", "shop");
        Map<String, Object> shown = shown("shop");
        assertEquals(0.25, shown.get("publisher_revenue"));
        assertEquals("Fyber", shown.get("servedByAdNetwork"));
        assertEquals("exact", shown.get("precision"));
        @SuppressWarnings("unchecked")
        Map<String, Object> report = (Map<String, Object>) published("singularAdRevenueReport").get(0).get("extra");
        // The report is copied into a TreeMap so that its keys print in sorted order and the
        // string compare is stable.
        assertEquals("{ad_currency=USD, ad_platform=AppLovin, ad_revenue=0.25, withAdType=INTER, withAdUnitId=intShop, withNetworkName=Fyber}",
                new java.util.TreeMap<>(report).toString());
        // ads is then replaced by create, and stop destroys the new one.
        ads.destroy();

        create(disabled(",'impressionData':true") + IRON_SOURCE, privacy());
        loadAndShow("interstitial", "level");
        // With impression data disabled, the shown extra is an empty map and no revenue report is
        // published.
        assertEquals(Collections.emptyMap(), shown("level"));
        assertTrue(published("singularAdRevenueReport").isEmpty());
    }

    @Test
    public void ironSourceStartsOnceWithItsMetadataAndConsent()
    {
        create(disabled("") + IRON_SOURCE, privacy("gdprApplies", "hasConsent", "ccpaApplies", "underAgeUser"));
        // The metadata and consent values are all set before the single init call with the app
        // key.
        assertInOrder("IronSource: setMetaData(AdMob_TFCD, true)", "IronSource: setMetaData(DT_COPPA, true)", "IronSource: setConsent(true)",
                "IronSource: setMetaData(do_not_sell, false)", "IronSource: setMetaData(is_child_directed, true)",
                "AdSettings: setDataProcessingOptions([])", "IronSource: setMetaData(Vungle_coppa, true)", "IronSource: init(isKey)");
        assertTrue(EAIronSource.adapterDisabled("com.ironsource.adapters.applovin.AppLovinAdapter"));

        ShadowLog.clear();
        // underAgeUser is now false and ccpaOptOut true, so the child flag and do_not_sell flip.
        // init is not called again.
        GluAdsTest.publish("#csdk.gluAds", "updateGDPRConsentStatus", privacy("ccpaApplies", "ccpaOptOut"));
        assertInOrder("IronSource: setMetaData(AdMob_TFCD, false)", "IronSource: setMetaData(do_not_sell, true)",
                "AdSettings: setDataProcessingOptions([LDU], 0, 0)");
        assertFalse(log().contains("IronSource: init("));
    }

    @Test
    public void ironSourceInterstitialsAndRewardedVideosLoadShowAndPay()
    {
        // level may be shown once.
        create(disabled("") + IRON_SOURCE + ",'frequency':{'interstitial':{'level':{'cap':1}}}", privacy());
        ads.show("interstitial", "menu", null);
        loadAndShow("interstitial", "level");
        ads.load("interstitial", "menu", null);
        idle();
        assertTrue(ads.isLoaded("interstitial", "menu", null));
        // After one show, level is capped and reports not loaded, while menu loads freely.
        assertFalse("capped", ads.isLoaded("interstitial", "level", null));
        ads.show("interstitial", "menu", null);
        idle();
        ads.load("interstitial", "level", null);
        // IS_debugger launches the test suite instead of loading an ad.
        ads.load("interstitial", "IS_debugger", null);
        assertEquals(Arrays.asList("loadFinished, null", "showStarted, null", "showFinished, null", "loadFinished, FrequencyCap limit."),
                events("interstitial", "level"));
        assertEquals(Arrays.asList("showStarted, Not ready", "loadFinished, null", "showStarted, null", "showFinished, null"),
                events("interstitial", "menu"));
        assertTrue(log().contains("IronSource: launchTestSuite()"));

        // Pausing and resuming the game activity are forwarded to the SDK.
        game.pause();
        game.resume();
        assertInOrder("IronSource: onPause(TSMActivity)", "IronSource: onResume(TSMActivity)");

        // Adds a rewarded placement that pays 5 coins.
        IronSource.addRewardedVideoPlacement("coins,5", "coins", 5);
        // The rewarded placement reports loaded only once a user id has been published.
        assertFalse("no gems data yet", ads.isLoaded("rewardedInterstitial", "coins", null));
        GluAdsTest.publish("#csdk.gluAds", "setUserID", Collections.<String, Object>singletonMap("id", "{\"playerId\":\"p1\"}"));
        assertTrue(ads.isLoaded("rewardedInterstitial", "coins", null));
        loadAndShow("rewardedInterstitial", "coins");
        assertEquals(Arrays.asList("loadFinished, null", "showStarted, null", "showFinished, null"), events("rewardedInterstitial", "coins"));
        assertEquals(Arrays.asList("rewardedInterstitial, coins, 5, coins"), rewards());
        assertEquals("ironSource", published("rewardReceived").get(0).get("network"));

        // Destroyed, the managers no longer drive the SDK's pause and resume.
        ads.destroy();
        // Nulled so that stop does not destroy it a second time.
        ads = null;
        ShadowLog.clear();
        game.pause();
        game.resume();
        assertFalse(log().contains("IronSource: onPause"));
    }

    @Test
    public void frequencyCapsRefuseLoadsAndShowsUntilUpdatedOrReset()
    {
        // level is capped at two.
        startMax("", ",'frequency':{'interstitial':{'level':{'cap':2,'session':1}}}");
        loadAndShow("interstitial", "level");
        loadAndShow("interstitial", "level");
        loadAndShow("interstitial", "level");
        // Each loadAndShow adds three events. Events 6 and 7 are from the third round: its load is
        // capped, so the show that follows finds nothing ready.
        assertEquals(Arrays.asList("loadFinished, FrequencyCap limit.", "showStarted, Not ready"), events("interstitial", "level").subList(6, 8));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gluFrequencyINT", 0);
        // The persisted count for level is 2, stored in the "gluFrequencyINT" preferences.
        assertTrue(prefs.getString("frequencyCountKey", ""), prefs.getString("frequencyCountKey", "").contains("\"level\":2"));

        GluAdsTest.publish("#csdk.gluAds", "updateFrequency", Collections.<String, Object>singletonMap("frequency",
                Map.of("interstitial", Map.of("level", Map.of("cap", 3, "session", 1)))));
        loadAndShow("interstitial", "level");
        loadAndShow("interstitial", "level");
        // With the cap raised to 3, round four passes (events 8 to 10) and round five is refused
        // (events 11 and 12).
        assertEquals(Arrays.asList("loadFinished, null", "showStarted, null", "showFinished, null", "loadFinished, FrequencyCap limit.",
                "showStarted, Not ready"), events("interstitial", "level").subList(8, 13));

        GluAdsTest.publish("#csdk.gluAds", "sessionID", Collections.<String, Object>singletonMap("id", "s2"));
        GluAdsTest.publish("#csdk.gluAds", "sessionID", Collections.<String, Object>singletonMap("id", "s3"));
        // Each new session id requests the rules config, and the latest request carries s3.
        assertEquals("s3", published("rulesConfigRequested").get(published("rulesConfigRequested").size() - 1).get("sessionID"));
        // The new session clears level from the stored counts, so the next load succeeds again.
        assertFalse(prefs.getString("frequencyCountKey", ""), prefs.getString("frequencyCountKey", "").contains("level"));
        loadAndShow("interstitial", "level");
        assertEquals("loadFinished, null", events("interstitial", "level").get(13));
    }

    @Test
    public void crossPromotionLoadsAfterTheTargetAppCheckOverTheBus()
    {
        // xpUnit is filled with zero revenue from a direct-sold source.
        AppLovinSdk.fill("xpUnit", "APPLOVIN_DIRECTSOLD", 0);
        startMax(",'vungle':true", "");
        Map<String, Object> update = new HashMap<>();
        update.put("crossPromo", true);
        // promo and promo2 map to their own cross-promo units, and each unit has a campaign name
        // that the target-app check is asked about.
        update.put("crossPromoPlacementMapping", Map.of("interstitial", Map.of("promo", "xpUnit", "promo2", "xpUnit2")));
        update.put("impressionMapping", Map.of("xpUnit", Map.of("campaign_name", "otherGame"), "xpUnit2", Map.of("campaign_name", "ownedGame")));
        GluAdsTest.publish("#csdk.gluAds", "updateCrossPromo", update);

        answerTargetAppCheck("promo", "otherGame", "ok");
        Map<String, Object> shown = shown("promo");
        assertEquals("xpUnit", shown.get("adUnit"));
        assertEquals(1, shown.get("isCrossPromo"));
        assertEquals("otherGame", shown.get("campaign_name"));

        // When the target app is reported blocked, the load falls back to the ordinary mapping:
        // the '*' unit intDefault, without the cross-promo marker.
        answerTargetAppCheck("promo2", "ownedGame", "blocked");
        shown = shown("promo2");
        assertEquals("intDefault", shown.get("adUnit"));
        assertNull(shown.get("isCrossPromo"));

        // The mediation adapters' kill switch answers from the config.
        List<Object> failed = new ArrayList<>();
        // vungle was switched off in the config, so it reports disabled and calls its listener
        // once. The other adapter is not disabled and never calls the listener, so the list ends
        // with one entry.
        assertTrue(EAMax.adapterDisabled("com.applovin.mediation.adapters.VungleMediationAdapter",
                (MaxInterstitialAdapterListener) failed::add));
        assertFalse(EAMax.adapterDisabled("com.applovin.mediation.adapters.UnityAdsMediationAdapter",
                (MaxInterstitialAdapterListener) failed::add));
        assertEquals(1, failed.size());
    }

    /** Loads a cross-promo placement: the bus is asked whether its target app is there and answered; then shows it. */
    private void answerTargetAppCheck(String placement, String campaign, String status)
    {
        // Cleared so that the request found below belongs to this load.
        published.clear();
        ads.load("interstitial", placement, null);
        Map<String, Object> request = null;
        // A copy is scanned while the bus may still be appending; the last matching request wins.
        for (Map<String, Object> e : new ArrayList<>(published))
            if ("requestCrossPromoTargetAppCheck".equals(e.get("action")))
                request = e;
        assertEquals(campaign, ((Map<?, ?>) request.get("data")).get("campaignName"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("placementName", placement);
        answer.put("status", status);
        // The answer goes to the channel the request came from, naming the placement and giving
        // the status.
        GluAdsTest.publish((String) request.get("sender"), "responseCrossPromoTargetAppCheck", answer);
        idle();
        ads.show("interstitial", placement, null);
        idle();
        // The events are the same whether the check was ok or blocked; only the unit that is shown
        // differs.
        assertEquals(Arrays.asList("loadFinished, null", "showStarted, null", "showFinished, null"), events("interstitial", placement));
    }
}
