/*
 * Routes analytics traffic between an event bus and an Analytics instance in both directions.
 * Requests arriving on the SDK channel are decoded from their data maps and turned into Analytics
 * calls. Lifecycle and global SDK events are handled on their own channels. Going the other way,
 * Analytics callbacks such as init, destroy, session and user ID changes are republished as events
 * on the outgoing channel. Several identifiers are also written to StringStore as they are
 * announced. All outgoing traffic and the final unsubscribe use the token captured by subscribe,
 * so instances are meant to be created through that factory.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {
    /**
     * Subscriber identity passed to the bus in subscribe; it names this handler and is not a
     * channel.
     */
    private static final String ID_HANDLER = "@csdk.gluAnalytics";

    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt"; // send
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics"; // receive
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle"; // receive
    private static final String CHANNEL_GLOBAL_SDK = "#sdk"; // receive

    /**
     * Target of every decoded request and source of the identifiers queried on demand.
     */
    private final Analytics mAnalytics;
    private final GluEventBus mEventBus;

    private String mRevSDKVersion;

    /**
     * Subscription token returned by the bus; it is assigned only in subscribe and then used by
     * every publish helper and by onDestroy to unsubscribe.
     */
    private Object mToken;

    /**
     * Last session ID this handler published, which onUpdateSessionId uses to suppress repeats.
     */
    private String mPreviousSessionID;

    public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics, String revSdkVersion) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        // Starting from the empty string makes the first non-empty session ID count as a change,
        // so it is published once.
        mPreviousSessionID = "";
        mRevSDKVersion = revSdkVersion;
    }

    /**
     * Both keys go through putIfNotEmpty, whereas the other publishers put their values directly.
     * The ID is persisted after publishing, so the stored value tracks the last one announced,
     * including the null source passed from the getAnalyticsDeviceID request.
     */
    private void publishAnalyticsDeviceId(String id, String serverSideIdentifier) {
        Map<String, Object> data = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(data, "id", id);
        CollectionUtil.putIfNotEmpty(data, "source", serverSideIdentifier);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, data));
        StringStore.set(StringStore.Key.ANALYTICS_ID, id);
    }

    private void publishAndroidId(String id) {
        // singletonMap yields a fixed one-entry map, so subscribers cannot add to or alter this
        // payload.
        Map<String, Object> data = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "androidID", null, data));
    }

    private void publishAppSetId(String appSet) {
        Map<String, Object> data = Collections.singletonMap("id", appSet);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "appSetId", null, data));
    }

    private void publishGAID(String gaid) {
        Map<String, Object> data = Collections.singletonMap("id", gaid);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "advertisingID", null, data));
    }

    /**
     * Unlike the other ID publishers, this one uses the key "pushToken" and a mutable map from
     * createMap.
     */
    private void publishPushToken(String pushToken) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("pushToken", pushToken);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, data));
    }

    /**
     * Publishes and then persists, mirroring publishAnalyticsDeviceId, so StringStore holds the
     * most recently published revenue ID.
     */
    private void publishRevenueId(String id) {
        Map<String, Object> data = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueID", null, data));
        StringStore.set(StringStore.Key.REV_ID, id);
    }

    private void publishSessionId(String id) {
        Map<String, Object> data = Collections.singletonMap("id", id);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "sessionID", null, data));
        StringStore.set(StringStore.Key.SESSION_ID, id);
        // Recording the ID here is what lets onUpdateSessionId skip unchanged IDs; both the
        // change-driven path and the explicit getSessionID request update it.
        mPreviousSessionID = id;
    }

    private void setUserIdentifier(Map<String, Object> data) {
        // The user ID is taken from the "id" key; both the SDK channel and the global SDK channel
        // route setUserID here.
        String userId = ConfigUtil.getString(data, "id");
        mAnalytics.setUserIdentifier(userId);
    }

    @Override
    public void onInit(String id, String serverSideIdentifier, String revId, String gaid, String androidId, String appSetId) {
        // The "initialized" announcement goes out on "#sdk.evt" before any identifier, so
        // listeners see the SDK registered first. It carries the fixed name, a hard-coded version
        // string and the rev SDK version given to the constructor.
        Map<String, Object> config = CollectionUtil.createMap();
        config.put("name", "GluAnalytics");
        config.put("version", "7.3.0-b9f217a");
        config.put("RevSDKVersion", mRevSDKVersion);
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized",
            null, config));

        // Identifiers follow in a fixed order: analytics device, revenue, advertising, Android,
        // then app set. Only the first two are also persisted.
        publishAnalyticsDeviceId(id, serverSideIdentifier);
        publishRevenueId(revId);
        publishGAID(gaid);
        publishAndroidId(androidId);
        publishAppSetId(appSetId);
    }

    @Override
    public void onDestroy() {
        // Only the name is sent with "destroyed"; no version fields are included, unlike the
        // "initialized" payload.
        Map<String, Object> config = CollectionUtil.createMap();
        config.put("name", "GluAnalytics");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed",
            null, config));

        // Unsubscribing comes last so the "destroyed" event is still published under a live token.
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void internalTargetedAdsChanged(boolean isTargetedAdEnabled) {
        // The flag is carried only in the action name, and the payload is an empty map.
        String action = isTargetedAdEnabled ? "internalTargetedAdsOn" : "internalTargetedAdsOff";
        Map<String, Object> data = CollectionUtil.createMap();
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, action, null, data));
    }

    @Override
    public void onUserIdChanged(String userId, String revId) {
        Map<String, Object> data = CollectionUtil.createMap();
        // Both IDs are put as given, so a null user or revenue ID still appears as a key with a
        // null value.
        data.put("userID", userId);
        data.put("revID", revId);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "userIDChanged", null, data));
    }

    @Override
    public void onUpdateSessionId() {
        String currentId = mAnalytics.getSessionIdentifier();
        // Publishes only a non-null, non-empty ID that differs from the last published one. For
        // example, if the previous ID is "", then "abc" is published. A second "abc" is skipped,
        // and a later "def" is published again.
        if(null != currentId && currentId.length() > 0 && !currentId.equals(mPreviousSessionID)) {
            publishSessionId(mAnalytics.getSessionIdentifier());
        }
    }

    @Override
    public void recordAnalyticsRequest(String association, String fieldName, String mapKeyName, String fieldType, String fieldValue, String writeOperation, String requestId) {
        // The seven arguments are forwarded as strings under keys of the same names. The map key
        // travels as "mapKeyName" here, while incoming update requests supply it as "mapKey".
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("association", association);
        data.put("fieldName", fieldName);
        data.put("fieldType", fieldType);
        data.put("fieldValue", fieldValue);
        data.put("mapKeyName", mapKeyName);
        data.put("writeOperation", writeOperation);
        data.put("requestId", requestId);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "recordAnalyticsRequest", null, data));
    }

    /**
     * Builds the handler and subscribes it to the three receive channels under ID_HANDLER. It
     * stores the returned token before handing the handler back, so every later publish from this
     * instance carries that token.
     */
    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object eventBusToken, Analytics analytics, String revSdkVersion) {
        GluAnalyticsEventHandler analyticsHandler = new GluAnalyticsEventHandler(eventBus, analytics, revSdkVersion);
        analyticsHandler.mToken = eventBus.subscribe(eventBusToken,
            ID_HANDLER, Arrays.asList(CHANNEL_SDK,
                CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK),
            analyticsHandler);
        return analyticsHandler;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object eventBusToken, String subscriptionId, GluEventBus.Event event) {
        // Channels are compared by equals against the constants, and the action drives a String
        // switch on each channel. A null action on any of the three handled channels therefore
        // raises NullPointerException, while events on other channels are ignored.
        final Map<String, Object> data = event.data;
        final String channelName = event.channel;
        final String action = event.action;

        if(CHANNEL_SDK.equals(channelName)) {
            switch(action) {
                case "setUserID":
                    setUserIdentifier(data);
                    break;
                case "getAnalyticsDeviceID":
                    String analyticsDeviceId = mAnalytics.getAnalyticsDeviceIdentifier();
                    publishAnalyticsDeviceId(analyticsDeviceId, null);
                    break;
                case "getConfig":
                    String appName = mAnalytics.getAnalyticsApplicationName();
                    String env = mAnalytics.getAnalyticsEnvironment();
                    Map<String, Object> response = CollectionUtil.createMap("appName", appName, "env", env);
                    // This reply is published with the token passed into handleEvent rather than
                    // mToken. The name and environment are persisted only after the reply is sent.
                    eventBus.publish(eventBusToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "config", null, response));
                    StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, appName);
                    StringStore.set(StringStore.Key.ANALYTICS_ENV, env);
                    break;
                case "getRevenueID":
                    String revenueId = mAnalytics.getRevenueIdentifier();
                    publishRevenueId(revenueId);
                    break;
                case "setRevID":
                    String revenueValue = ConfigUtil.getString(data, "revID");
                    String initialPlatform = ConfigUtil.getString(data, "initialPlatform");
                    // When the "synced" key is absent, the true fallback makes the revenue ID
                    // count as synced.
                    boolean synced = ConfigUtil.getBoolean(data, "synced", true);
                    mAnalytics.internal_setRevID(revenueValue, initialPlatform, synced);
                    break;
                case "getSessionID":
                    String sessionId = mAnalytics.getSessionIdentifier();
                    // Unlike onUpdateSessionId, this path publishes on every request even if the
                    // ID is unchanged or empty, and it still updates mPreviousSessionID.
                    publishSessionId(sessionId);
                    break;
                case "userAgedUp":
                    mAnalytics.userAgedUp();
                    break;
                case "setEATargetedMarketing":
                    // Only the exact string "true" enables marketing, and a missing key falls back
                    // to "true". So absent gives true, while "TRUE", "1" or "false" all give
                    // false.
                    boolean eaTrack = ConfigUtil.getString(data, "eaTargetedMarketing", "true").equals("true");
                    mAnalytics.setEATargetedMarketing(eaTrack);
                    break;
                case "setUserConsentAttributes":
                    String teenString = ConfigUtil.getString(data,"teen", "false");
                    String childString = ConfigUtil.getString(data,"underAge", "false");
                    boolean isTeen = teenString.equals("true");
                    // Either flag set to the exact string "true" forces marketing off. When
                    // neither is set, nothing is called, so this request can only turn marketing
                    // off and never back on.
                    if (childString.equals("true") || isTeen) {
                        mAnalytics.shortcircuitEATargetedMarketingOff();
                    }
                    break;
                case "logAdvertisementClicked": {
                    String gamePlacement = ConfigUtil.getString(data, "game_placement");
                    String networkName = ConfigUtil.getString(data, "network");
                    String adType = ConfigUtil.getString(data, "ad_type");
                    // Extra parameters for the ad helpers come from the nested "data" map, and the
                    // ad type from "ad_type".
                    Map extraParams = ConfigUtil.getMap(data, "data");

                    AnalyticsHelper.logAdvertisementClicked(mAnalytics, gamePlacement, networkName, adType, extraParams);
                    break;
                }
                case "logAdvertisementDismissed": {
                    String gamePlacement = ConfigUtil.getString(data, "game_placement");
                    String networkName = ConfigUtil.getString(data, "network");
                    String adType = ConfigUtil.getString(data, "ad_type");
                    Map extraParams = ConfigUtil.getMap(data, "data");

                    AnalyticsHelper.logAdvertisementDismissed(mAnalytics, gamePlacement, networkName, adType, extraParams);
                    break;
                }
                case "logAdvertisementLoaded": {
                    String gamePlacement = ConfigUtil.getString(data, "game_placement");
                    String networkName = ConfigUtil.getString(data, "network");
                    // A load with no "success" key is reported as successful. The "errorCode" key
                    // is read regardless and passed along even on success.
                    boolean isSuccess = ConfigUtil.getBoolean(data, "success", true);
                    String adType = ConfigUtil.getString(data, "ad_type");
                    String errorCode = ConfigUtil.getString(data, "errorCode");
                    Map extraParams = ConfigUtil.getMap(data, "data");

                    AnalyticsHelper.logAdvertisementLoaded(mAnalytics, gamePlacement, networkName, isSuccess, adType, errorCode, extraParams);
                    break;
                }
                case "logAdvertisementOpportunity": {
                    String gamePlacement = ConfigUtil.getString(data, "game_placement");
                    String itemName = ConfigUtil.getString(data, "reward_item");
                    // Reward amount and missed flag use getLong and getBoolean without explicit
                    // fallbacks, leaving absent keys to ConfigUtil's defaults.
                    long itemAmount = ConfigUtil.getLong(data, "reward_amount");
                    boolean missed = ConfigUtil.getBoolean(data, "missed");
                    Map extraParams = ConfigUtil.getMap(data, "data");

                    AnalyticsHelper.logAdvertisementOpportunity(mAnalytics, gamePlacement, itemName, itemAmount, missed, extraParams);
                    break;
                }
                case "logAdvertisementShowAttempt": {
                    String gamePlacement = ConfigUtil.getString(data, "game_placement");
                    String networkName = ConfigUtil.getString(data, "network");
                    String adType = ConfigUtil.getString(data, "ad_type");
                    Map extraParams = ConfigUtil.getMap(data, "data");

                    AnalyticsHelper.logAdvertisementShowAttempt(mAnalytics, gamePlacement, networkName, adType, extraParams);
                    break;
                }
                case "logAdvertisementShown": {
                    String gamePlacement = ConfigUtil.getString(data, "game_placement");
                    String networkName = ConfigUtil.getString(data, "network");
                    String adType = ConfigUtil.getString(data, "ad_type");
                    double publisherRevenue = ConfigUtil.getDouble(data, "pub_rev");
                    Map extraParams = ConfigUtil.getMap(data, "data");

                    AnalyticsHelper.logAdvertisementShown(mAnalytics, gamePlacement, networkName, adType, publisherRevenue, extraParams);
                    break;
                }
                case "logCpuEvent": {
                    // The whole incoming data map is forwarded unchanged, with no keys extracted
                    // here.
                    mAnalytics.internal_logCpuEvent(data);
                    break;
                }
                case "logCurrencySink":
                    // Sink and source share the same argument layout except for the
                    // item/itemCategory versus source/sourceType pair. Both take hc, sc and
                    // cumulativeSeconds as longs.
                    mAnalytics.logCurrencySink(
                        ConfigUtil.getLong(data, "amount"),
                        ConfigUtil.getString(data, "currency"),
                        ConfigUtil.getString(data, "item"),
                        ConfigUtil.getString(data, "itemCategory"),
                        ConfigUtil.getString(data, "missionID"),
                        ConfigUtil.getString(data, "missionType"),
                        ConfigUtil.getString(data, "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data, "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logCurrencySource":
                    mAnalytics.logCurrencySource(
                        ConfigUtil.getLong(data, "amount"),
                        ConfigUtil.getString(data, "currency"),
                        ConfigUtil.getString(data, "source"),
                        ConfigUtil.getString(data, "sourceType"),
                        ConfigUtil.getString(data, "missionID"),
                        ConfigUtil.getString(data, "missionType"),
                        ConfigUtil.getString(data, "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data, "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logFirebaseEvent": {
                    String eventName = ConfigUtil.getString(data, "eventName");
                    // The event name is extracted, yet the full data map, still containing
                    // "eventName", is forwarded alongside it.
                    mAnalytics.internal_logFirebaseEvent(eventName, data);
                    break;
                }
                case "logInAppPurchaseEvent": {
                    String name = ConfigUtil.getString(data, "name");
                    // The purchase payload is the nested "event" map, not "data" as in most other
                    // requests.
                    Map<String, Object> purchaseEvent = ConfigUtil.getMap(data, "event");
                    AnalyticsHelper.logInAppPurchaseEvent(mAnalytics, name, purchaseEvent);
                    break;
                }
                case "logInAppPurchaseInUSD":
                    mAnalytics.logInAppPurchaseInUsd(
                        ConfigUtil.getDouble(data, "price"),
                        ConfigUtil.getString(data, "sku"),
                        ConfigUtil.getString(data, "missionID"),
                        ConfigUtil.getString(data, "missionType"),
                        ConfigUtil.getString(data, "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data, "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logMissionStarted":
                    mAnalytics.logMissionStarted(
                        ConfigUtil.getString(data, "missionID"),
                        ConfigUtil.getString(data, "missionType"),
                        ConfigUtil.getString(data, "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data, "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logMissionFinished": {
                    String failure = ConfigUtil.getString(data, "failure");
                    // TextUtils.isEmpty treats both null and "" as empty. A request without a
                    // failure string, or with an empty one, is therefore logged as a completed
                    // mission, and any other value as a failure carrying that text.
                    if (!TextUtils.isEmpty(failure)) {
                        mAnalytics.logMissionFailed(
                            failure,
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                        );
                    } else {
                        mAnalytics.logMissionCompleted(
                            ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data")
                        );
                    }
                    break;
                }
                case "logTutorialStepCompleted":
                    // The third argument is always null on this path, since the request supplies
                    // only the step name, step number, cumulative seconds and extra data.
                    mAnalytics.logTutorialStepCompleted(
                        ConfigUtil.getString(data, "stepName"),
                        ConfigUtil.getLong(data, "stepNumber"),
                        null,
                        ConfigUtil.getLong(data, "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logEvent": {
                    // Keys here are abbreviated: "n" is the name, "st1" to "st3" the subtypes, "v"
                    // the value and "l" the level.
                    String name = ConfigUtil.getString(data, "n");
                    String st1 = ConfigUtil.getString(data, "st1");
                    String st2 = ConfigUtil.getString(data, "st2");
                    String st3 = ConfigUtil.getString(data, "st3");
                    // getNullableLong with a null fallback keeps a missing value or level as null
                    // instead of coercing it to a number.
                    Long value = ConfigUtil.getNullableLong(data, "v", null);
                    Long level = ConfigUtil.getNullableLong(data, "l", null);
                    Map<String, Object> eventData = ConfigUtil.getMap(data, "data");
                    mAnalytics.internal_logEvent(name, st1, st2, st3, value, level, eventData);
                    break;
                }
                case "logCrossPromoBlocked": {
                    // Blocked events read "placement", "adType" and "extra", while the clicked and
                    // shown requests below read "placementName" and "data".
                    String placementName = ConfigUtil.getString(data, "placement");
                    String adType = ConfigUtil.getString(data, "adType");
                    Map<String, Object> extraParams = ConfigUtil.getMap(data, "extra");
                    AnalyticsHelper.logCrossPromoBlocked(mAnalytics, placementName, adType, extraParams);
                    break;
                }
                case "logCrossPromoClicked": {
                    String placementName = ConfigUtil.getString(data, "placementName");
                    Map<String, Object> eventData = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logCrossPromoClicked(mAnalytics, placementName, eventData);
                    break;
                }
                case "logCrossPromoShown": {
                    String placementName = ConfigUtil.getString(data, "placementName");
                    Map<String, Object> eventData = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logCrossPromoShown(mAnalytics, placementName, eventData);
                    break;
                }
                case "updateDPSValue":
                case "updatePPSValue": {
                    // "updateDPSValue" passes true for isDeviceValue and
                    // "updatePPSValue" passes false. Both actions otherwise read the same keys.
                    boolean isDeviceValue = event.action.equals("updateDPSValue");
                    String field = ConfigUtil.getString(data, "field");
                    String mapKeyName = ConfigUtil.getString(data, "mapKey");
                    String type = ConfigUtil.getString(data, "type");
                    String val = ConfigUtil.getString(data, "val");
                    String agg = ConfigUtil.getString(data, "agg");
                    String requestId = ConfigUtil.getString(data, "requestId");
                    // The user ID travels inside the request, so updates may target a user other
                    // than the one set through setUserID.
                    String userID = ConfigUtil.getString(data, "userID");

                    mAnalytics.internal_updatePSValue(
                        userID,
                            isDeviceValue,
                        field,
                        mapKeyName,
                        type,
                        val,
                        agg,
                        requestId
                    );
                    break;
                }
                case "updateFirebaseAdsConsentStatus": {
                    boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies");
                    boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent");
                    boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    // Personalized ads are allowed when the data-protection rule does not apply,
                    // or when it applies and consent was given. For example, gdprApplies=true with
                    // hasConsent=false gives false, while gdprApplies=false gives true whatever
                    // hasConsent says.
                    boolean adConsent = !gdprApplies || hasConsent;

                    // The under-age status is pushed before the ad-personalization flag, and its
                    // key defaults to false when absent.
                    mAnalytics.internal_firebaseUpdateUnderAgeUserStatus(underAgeUser);
                    mAnalytics.internal_firebaseAllowPersonalizedAds(adConsent);
                    break;
                }
                case "destroy":
                    // The same destroy call is reachable from both the SDK channel and the
                    // lifecycle channel.
                    mAnalytics.destroy();
                    break;
                default:
                    // Any unrecognized action on the SDK channel throws back to the bus dispatcher
                    // instead of being ignored, as happens on the other two channels.
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE.equals(channelName)) {
            // Lifecycle actions other than resume, pause and destroy fall through silently because
            // this switch has no default.
            switch(action) {
                case "resume":
                    mAnalytics.onResume();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                case "destroy":
                    mAnalytics.destroy();
                    break;
            }
        } else if(CHANNEL_GLOBAL_SDK.equals(channelName)) {
            // On the global SDK channel only setUserID is acted on; every other action is ignored.
            switch(action) {
                case "setUserID":
                    setUserIdentifier(data);
                    break;
            }
        }
    }

    @Override
    public void setPushToken(String pushToken) {
        // The bus acts only as a relay here: the token is published on the outgoing channel and,
        // unlike the analytics and revenue IDs, is not persisted.
        publishPushToken(pushToken);
    }
}
