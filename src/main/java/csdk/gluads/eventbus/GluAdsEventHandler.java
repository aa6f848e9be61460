/*
 * Connects an advertising object to the event bus. Incoming actions on the SDK and lifecycle
 * channels become IAdvertising calls, and placement events, rewards and config requests are
 * published back on the ".evt" channel. It also runs the in-app rewarded-interstitial flow with
 * three placement lists (loading, ready, show-once-loaded): preload and show requests fill them,
 * and each loadFinished event moves a placement on, shows the ad, or dismisses the spinner. onInit
 * resets the lists and supplies the loading screen. Every publish uses the token obtained in
 * subscribe.
 */
package csdk.gluads.eventbus;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import csdk.gluads.IAdvertising;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAdsEventHandler implements GluEventBus.IEventHandler {

    private static final String ID_HANDLER = "@csdk.gluAds";

    private static final String CHANNEL_SDK = "#csdk.gluAds";

    /**
     * Outgoing events go to the SDK channel name with ".evt" appended.
     */
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";

    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";

    private static final String CHANNEL_GLOBAL_SDK = "#sdk";

    private final GluEventBus mEventBus;
    private final IAdvertising mAdvertising;
    /**
     * Kept between calls, so a rules request without a new frequency config resends the last one
     * given.
     */
    private String mDefaultFrequencyConfig = "";
    private boolean mAutoRulesTagFetchOnShow = false;
    private boolean mEnabledImpressionMapping = false;
    /**
     * Placements with a load in flight. Every add is guarded by contains, so each placement
     * appears at most once.
     */
    private ArrayList<String> loadingPlacementsIAM = new ArrayList();
    /**
     * Loaded placements waiting for a show request. Adds are not guarded, and remove takes out one
     * occurrence per show.
     */
    private ArrayList<String> readyPlacementsIAM = new ArrayList();
    /**
     * Placements whose show was requested before they loaded; the matching loadFinished consumes
     * them.
     */
    private ArrayList<String> showOnceLoadedPlacementsIAM = new ArrayList();
    /**
     * Token returned by the bus. It identifies this handler on every publish and on unsubscribe.
     */
    private Object mToken;
    private LoadingScreen mLoadingScreen;

    private GluAdsEventHandler(GluEventBus eventBus,
                               IAdvertising advertising) {
        mEventBus = eventBus;
        mAdvertising = advertising;
    }

    /**
     * The constructor is private, so every instance comes from here and holds a token before it
     * can publish.
     */
    public static GluAdsEventHandler subscribe(GluEventBus eventBus,
                                               Object sender,

                                               IAdvertising advertising) {
        GluAdsEventHandler result = new GluAdsEventHandler(eventBus, advertising);
        result.mToken = eventBus.subscribe(
                sender,
                ID_HANDLER,
                Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK), // channels to listen to
                result); // event handler
        return result;
    }

    public void enableAutoRulesTagFetchOnShow() {
        mAutoRulesTagFetchOnShow = true;
    }

    public void enableImpressionMapping() {
        mEnabledImpressionMapping = true;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object sender, String handlerId,
                            GluEventBus.Event glEvent) {
        Map<String, Object> evtData = glEvent.data;
        if (CHANNEL_SDK.equals(glEvent.channel)) {
                // Unknown actions on either channel fall through both switches, as do events on
                // any other channel.
                switch (glEvent.action) {
                    case "updateCrossPromo":
                        handleCrossPromotionTag(evtData);
                        break;
                    case "updateFrequency":
                        // A missing "frequency" entry is passed on as an empty map, not null.
                        mAdvertising.internal_updateAdsFrequency(
                                ConfigUtil.getMap(evtData, "frequency", Collections.EMPTY_MAP));
                        break;
                    case "updateRewardList":
                        mAdvertising.internal_updateRewardList(evtData);
                        break;
                    case "sessionID":
                        // The rules request carries the new session id together with the stored
                        // frequency config, and the advertiser is told about the new session after
                        // that request is sent.
                        requestRulesConfig(null, ConfigUtil.getString(evtData, "id", null));
                        mAdvertising.internal_onNewSession();
                        break;
                    case "setUserID":
                        setGemsData(evtData);
                        break;
                    case "updateGDPRConsentStatus":
                        // Each missing flag defaults to false, so an event with no data yields a
                        // status with all six flags off.
                        boolean gdprApplies = ConfigUtil.getBoolean(evtData, "gdprApplies", false);
                        boolean hasGDPRConsent = ConfigUtil.getBoolean(evtData, "hasConsent", false);
                        boolean ccpaApplies = ConfigUtil.getBoolean(evtData, "ccpaApplies", false);
                        boolean ccpaOptOut = ConfigUtil.getBoolean(evtData, "ccpaOptOut", false);
                        boolean underAgeUser = ConfigUtil.getBoolean(evtData, "underAgeUser", false);
                        boolean teen = ConfigUtil.getBoolean(evtData, "teen", false);
                        PrivacyStatus consentStatus = new PrivacyStatus(gdprApplies, hasGDPRConsent,
                                ccpaApplies, ccpaOptOut, underAgeUser, teen);
                        mAdvertising.internal_updatePrivacyStatus(consentStatus);
                        break;
                    case "rewardedInterstitialPreLoad":
                        rewardedInterstitialIAMPreLoad(evtData);
                        break;
                    case "rewardedInterstitialShowWhenReady":
                        rewardedInterstitialIAMShowWhenReady(evtData);
                        break;
                    case "offerWallPreLoad":
                        offerWallIAMPreLoad(evtData);
                        break;
                    case "offerWallShowWhenReady":
                        offerWallIAMShowWhenReady(evtData);
                        break;
                }
        } else if (CHANNEL_LIFECYCLE.equals(glEvent.channel)) {
                switch (glEvent.action) {
                    case "destroy":
                        mAdvertising.destroy();
                        break;
                    case "pause":
                        mAdvertising.onPause();
                        break;
                    case "resume":
                        mAdvertising.onResume();
                        break;
                }
        }
    }

    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        // Publishes on "#sdk.evt" before unsubscribing, because the token is still needed to
        // publish.
        mEventBus.publish(mToken,
                new GluEventBus.Event("#sdk.evt",
                        "destroyed", null, data));
        mEventBus.unsubscribe(mToken);
    }

    public void onInit(String version, LoadingScreen loadingScreen) {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        data.put("version", version);
        mEventBus.publish(mToken,
                new GluEventBus.Event("#sdk.evt",
                        "initialized", null, data));
        // Placements pending from earlier are forgotten. Until this runs, mLoadingScreen is null
        // and show requests skip the spinner.
        loadingPlacementsIAM = new ArrayList();
        readyPlacementsIAM = new ArrayList();
        showOnceLoadedPlacementsIAM = new ArrayList();
        mLoadingScreen = loadingScreen;
    }

    /**
     * Turns one placement status into at most one event. "network" comes from extra's
     * "mediationNetwork", which is then stripped from the forwarded copy. loadFinished publishes
     * on success or failure, and showAttempt always publishes. The other known statuses publish
     * only without an error; unknown statuses publish nothing.
     */
    public void onPlacementEvent(@NonNull PlacementEvent event) {
        Map<String, Object> dataMap = Common.createMap();
        dataMap.put("placement", event.placement);
        dataMap.put("network", ConfigUtil.getString(event.extra, "mediationNetwork"));
        dataMap.put("adType", event.advertisementType);
        // A copy, so removing "mediationNetwork" leaves event.extra untouched.
        Map extraMap = Common.createMap();
        if(event.extra != null) {
            extraMap.putAll(event.extra);
            extraMap.remove("mediationNetwork");
        }
        String action = null;
        GluEventBus.Event glEvent = new GluEventBus.Event();
        glEvent.channel = CHANNEL_SDK_EVT;
        if (event.status.equals("loadFinished")) {
            // The spinner is dismissed only for in-app placements of rewarded-interstitial type.
            // This happens on both success and failure.
            // Dismissed on the UI thread, after the posted show, as a load may answer at once.
            if(loadingPlacementsIAM.contains(event.placement) && event.advertisementType.equals("rewardedInterstitial")) {
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mLoadingScreen != null && mLoadingScreen.isShowing()) {
                            mLoadingScreen.dismiss();
                        }
                    }
                });
            }
            if (event.error != null) {
                Throwable cause = event.error.getCause();
                if (cause != null) {
                    // The error code is the cause's message; an error without a cause sends no
                    // errorCode.
                    extraMap.put("errorCode", event.error.getCause().getMessage());
                }
                action = "advertisementFailedToLoad";
                // A show requested while loading is dropped with the failed load, so a later
                // preload does not show the ad.
                if(loadingPlacementsIAM.contains(event.placement)) {
                    showOnceLoadedPlacementsIAM.remove(event.placement);
                }
                // The flag is removed from the original extra, but the copy made above still
                // carries it. The rules request reuses the stored frequency config and sends no
                // session id.
                if (ConfigUtil.getBoolean(event.extra, "frequencyRefreshRequired", false)) {
                    event.extra.remove("frequencyRefreshRequired");
                    requestRulesConfig(null, null);
                }
            } else {
                action = "advertisementLoaded";
                // Example: placement "p" is preloaded, then a show is requested before it loads,
                // so it sits in both the loading and show-once-loaded lists. On success it is
                // shown here and never enters ready. If it was only preloaded, it goes to ready
                // for the next show request.
                if(loadingPlacementsIAM.contains(event.placement)) {
                    if(showOnceLoadedPlacementsIAM.contains(event.placement)) {
                        mAdvertising.show("rewardedInterstitial", event.placement, null);
                        showOnceLoadedPlacementsIAM.remove(event.placement);
                    } else {
                        readyPlacementsIAM.add(event.placement);
                    }
                }
            }
            // Success and failure both end the in-flight state, so a later preload starts a new
            // load.
            if(loadingPlacementsIAM.contains(event.placement)) {
                loadingPlacementsIAM.remove(event.placement);
            }
        } else if (event.status.equals("showStarted")) {
            if (event.error == null) {
                action = "advertisementShown";
                String network = ConfigUtil.getString(event.extra, "adNetwork");
                // servedByAdNetwork is added only when "adNetwork" is present and non-empty.
                if (!TextUtils.isEmpty(network)) {
                    extraMap.put("servedByAdNetwork", network);
                }
            }
        } else if (event.status.equals("showBlocked")) {
            if (event.error == null) {
                action = "crossPromoBlocked";
            }
        } else if (event.status.equals("showFinished")) {
            if (event.error == null) {
                action = "advertisementDismissed";
            }
            // Runs even when showFinished carries an error.
            if(mAutoRulesTagFetchOnShow) {
                requestRulesConfig(null, null);
            }
        } else if (event.status.equals("clicked")) {
            if (event.error == null) {
                action = "advertisementClicked";
            }
        } else if (event.status.equals("singularAdRevenueReport")) {
            if (event.error == null) {
                action = "singularAdRevenueReport";
            }
        } else if (event.status.equals("showAttempt")) {
            // Published whether or not the event carries an error.
            action = "advertisementShowAttempt";
        }

        // TextUtils.isEmpty treats null as empty, so a status that set no action publishes
        // nothing.
        if(!TextUtils.isEmpty(action)) {
            dataMap.put("extra", extraMap);
            glEvent.action = action;
            glEvent.data = dataMap;
            mEventBus.publish(mToken, glEvent);
        }
    }

    public void onRewardReceived(@NonNull Reward reward) {
        Map<String, Object> dataMap = Common.createMap();
        dataMap.put("placement", reward.placement);
        dataMap.put("network", reward.mediationNetwork);
        dataMap.put("adType", reward.advertisementType);
        dataMap.put("item", reward.item);
        dataMap.put("amount", reward.amount);
        mEventBus.publish(mToken,
                new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardReceived",
                        null, dataMap));
    }


    public void requestRewardConfig(String config) {
        // Wrapped in an immutable single-entry map under "rewardConfig".
        Map<String, Object> data = Collections.singletonMap("rewardConfig", config);
        GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK_EVT,
                "rewardConfigRequested", null, data);
        mEventBus.publish(mToken, evt);
    }

    /**
     * A null frequencyConfig reuses the stored one, and any non-null value replaces it. Example:
     * requestRulesConfig("A", null) then requestRulesConfig(null, "s1") sends frequencyConfig "A"
     * both times, the second time with sessionID "s1".
     */
    public void requestRulesConfig(String frequencyConfig, String sessionID) {
        if (frequencyConfig != null) {
            mDefaultFrequencyConfig = frequencyConfig;
        }
        Map<String, Object> data = Common.createMap();
        data.put("frequencyConfig", mDefaultFrequencyConfig);
        if (sessionID != null) {
            data.put("sessionID", sessionID);
        }
        GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK_EVT,
                "rulesConfigRequested", null, data);
        mEventBus.publish(mToken, evt);
    }

    private void setGemsData(Map<String, Object> configData) {
        // Reads the "id" entry; an event without it changes nothing.
        String gemsData= ConfigUtil.getString(configData, "id");
        if(gemsData != null) {
            mAdvertising.internal_setGemsData(gemsData, null);
        }
    }

    /**
     * rewardedInterstitial and interstitial start with empty configs, so both are updated even
     * when cross-promo is off. When it is on, mapping entries overwrite or add keys, and each
     * value is cast to a map. The impression mapping is passed only when enabled, otherwise null.
     */
    private void handleCrossPromotionTag(Map<String, Object> configData) {
        Map<String, Object> placementsMap = Common.createMap();
        placementsMap.put("rewardedInterstitial", Collections.EMPTY_MAP);
        placementsMap.put("interstitial", Collections.EMPTY_MAP);

        if (ConfigUtil.getBoolean(configData, "crossPromo", false)) {
            Map<String, Object> crossPromoPlacementsConfig = ConfigUtil.getMap(configData, "crossPromoPlacementMapping", Collections.EMPTY_MAP);
            for (Map.Entry<String, Object> entry : crossPromoPlacementsConfig.entrySet()) {
                placementsMap.put(entry.getKey(), (Map<String, Object>) entry.getValue());
            }
        }

        Map<String, Object> cpImpressionStatusMap = null;
        if (mEnabledImpressionMapping) {
            cpImpressionStatusMap = ConfigUtil.getMap(configData, "impressionMapping");
        }

        for (Map.Entry<String, Object> entry : placementsMap.entrySet()) {
            mAdvertising.internal_updateCrossPromotion(entry.getKey(), (Map<String, Object>) entry.getValue(), cpImpressionStatusMap);
        }
    }

    private void rewardedInterstitialIAMPreLoad(Map<String, Object> configData) {
        // A missing placement defaults to "*". A load already in flight is not restarted, so
        // repeated preloads issue one load.
        String placement = ConfigUtil.getString(configData, "placement", "*");
        if(!loadingPlacementsIAM.contains(placement)) {
            loadingPlacementsIAM.add(placement);
            mAdvertising.load("rewardedInterstitial", placement, null);
        }
    }

    private void rewardedInterstitialIAMShowWhenReady(Map<String, Object> configData) {
        // Uses the same "*" default, so it matches a preload that also omitted the placement.
        String placement = ConfigUtil.getString(configData, "placement", "*");
        // A ready placement is shown at once. Otherwise the show is queued for loadFinished, the
        // spinner is shown on the UI thread, where dialogs must be shown, and a load is started
        // if needed: after both, as a load may answer at once.
        if(readyPlacementsIAM.contains(placement)) {
            mAdvertising.show("rewardedInterstitial", placement, null);
            readyPlacementsIAM.remove(placement);
        } else {
            // Guarded so repeated show requests queue the placement once.
            if(!showOnceLoadedPlacementsIAM.contains(placement)) {
                showOnceLoadedPlacementsIAM.add(placement);
            }
            if(mLoadingScreen != null) {
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingScreen.show();
                    }
                });
            }
            if(!loadingPlacementsIAM.contains(placement)) {
                loadingPlacementsIAM.add(placement);
                mAdvertising.load("rewardedInterstitial", placement, null);
            }
        }
    }

    private void offerWallIAMPreLoad(Map<String, Object> configData) {
        // Nothing to load
    }

    /**
     * Offer walls are shown directly, without the placement lists or the spinner.
     */
    private void offerWallIAMShowWhenReady(Map<String, Object> configData) {
        String placement = ConfigUtil.getString(configData, "placement", "*");
        mAdvertising.show("offerWall", placement, null);
    }

}
