/*
 * Wraps an IAnalytics and a GluFirebase. createAnalytics reads the runtime config, builds the
 * record stream, the performance sampler and GluAnalytics, ties them to GluEventBus.SHARED and
 * returns the wrapper. Instance methods mostly forward to one of the two parts. The high-level log
 * methods build json_data with with() and mission() and pass fixed st1 and st2 labels.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * The analytics SDK as the game and the event bus use it: one IAnalytics and one GluFirebase.
 * The high-level log methods compose plain records: n the subject, st1 the area, st2 what
 * happened, st3 a detail, the rest in json_data.
 */
public class Analytics {
    /** Preferences file of analytics; AndroidPlatform.readSharedProperty reads it too. */
    public static final String PREFERENCES_NAME = "glu-analytics";

    /**
     * Every analytics setting is read as PREFIX plus its name, for example
     * csdk.gluAnalytics.appName. applicationVersion is the only key read without it.
     */
    private static final String PREFIX = "csdk.gluAnalytics.";

    private final IAnalytics mAnalytics;
    private final GluFirebase mFirebase;

    public Analytics(IAnalytics analytics, GluFirebase firebase) {
        mAnalytics = analytics;
        mFirebase = firebase;
    }

    /**
     * Called by the native central services with the app context and the runtime config: device
     * values at the top level, analytics settings under "csdk.gluAnalytics" (appName,
     * environment, appVersionMinor, ppsAppName, recordsURL, sessionIDBaseAddress, geoLookUpURL,
     * sendGeoEvent, streamName, ppsStreamName, trackingUnit, sessionLimitOrphanEvent,
     * revIDEnabled, requestUserId, tomography, sendPenguinMTU, criticalEventList, oneWayHashUID,
     * revSDKVersion, disabled.performance, performance.sampleInterval,
     * performance.targetFrameRate, performance.devBuild, firebase.*). Builds the SDK, joins it to
     * the shared event bus and starts the session.
     */
    public static Analytics createAnalytics(Context context, Map<String, Object> runtimeConfig) {
        // From here on only the application context is used, so the context passed in is not
        // handed to the SDK.
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String appName = ConfigUtil.getString(runtimeConfig, PREFIX + "appName");
        String geoUrl = ConfigUtil.getString(runtimeConfig, PREFIX + "geoLookUpURL");
        // One FileRecordStream in files/glu-analytics-records serves both the analytics stream and
        // the pps stream below.
        IRecordStream recordStream = new FileRecordStream(new File(appContext.getFilesDir(), "glu-analytics-records"),
            ConfigUtil.getString(runtimeConfig, PREFIX + "recordsURL"));

        // The dummy stays in place when disabled.performance is true.
        IPerformance performance = new GluPerformanceDummy();
        if (!ConfigUtil.getBoolean(runtimeConfig, PREFIX + "disabled.performance", false)) {
            String version = ConfigUtil.getString(runtimeConfig, "applicationVersion");
            // Read before it is overwritten, so the update flag compares with the previous launch.
            // For example, "1.2" stored and "1.3" now gives true; a first launch, with nothing
            // stored, gives false.
            String lastVersion = prefs.getString("lastApplicationVersion", null);
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the new value for later reads.
            prefs.edit().putString("lastApplicationVersion", version).apply();
            // Defaults here are a sample interval of 1.0, a target frame rate of 60.0 and no dev
            // build. The first-install flag is true until appinstalled is stored as true in these
            // preferences.
            performance = new GluPerformance(appContext,
                ConfigUtil.getDouble(runtimeConfig, PREFIX + "performance.sampleInterval", 1.0),
                ConfigUtil.getDouble(runtimeConfig, PREFIX + "performance.targetFrameRate", 60.0),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "performance.devBuild", false), 0,
                !prefs.getBoolean("appinstalled", false), lastVersion != null && !lastVersion.equals(version));
        }

        GluAnalytics gluAnalytics;
        try {
            // Unset options take the defaults given here: stream analytics, pps stream pps, pps
            // app name equal to appName, and sessionLimitOrphanEvent 3. revIDEnabled and
            // requestUserId are on; tomography, sendPenguinMTU, oneWayHashUID and sendGeoEvent are
            // off.
            gluAnalytics = new GluAnalytics(appContext, Common.createLooper("GluAnalytics"),
                appName, ConfigUtil.getString(runtimeConfig, PREFIX + "environment"),
                ConfigUtil.getString(runtimeConfig, PREFIX + "appVersionMinor"), runtimeConfig,
                TextUtils.isEmpty(geoUrl) ? null : new URL(geoUrl),
                ConfigUtil.getString(runtimeConfig, PREFIX + "sessionIDBaseAddress"), prefs,
                recordStream, ConfigUtil.getString(runtimeConfig, PREFIX + "streamName", "analytics"),
                recordStream, ConfigUtil.getString(runtimeConfig, PREFIX + "ppsStreamName", "pps"),
                ConfigUtil.getString(runtimeConfig, PREFIX + "ppsAppName", appName),
                "android", ConfigUtil.getString(runtimeConfig, PREFIX + "trackingUnit"), performance,
                ConfigUtil.getLong(runtimeConfig, PREFIX + "sessionLimitOrphanEvent", 3),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "revIDEnabled", true),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "requestUserId", true),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "tomography", false),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "sendPenguinMTU", false),
                ConfigUtil.getList(runtimeConfig, PREFIX + "criticalEventList"),
                new CacheService(appContext),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "oneWayHashUID", false),
                ConfigUtil.getBoolean(runtimeConfig, PREFIX + "sendGeoEvent", false));
        } catch (MalformedURLException e) {
            // An absent or empty geoLookUpURL becomes null, but a malformed one ends creation here
            // with the exception from Common.propagate.
            throw Common.propagate(e);
        }
        // Pinpoint is enabled on the shared bus before the handler subscribes to it.
        gluAnalytics.enablePinpoint(GluEventBus.SHARED);

        GluFirebase firebase = new GluFirebase(appContext);
        // The wrapper must exist before subscribe, because the handler is given it; so
        // GluAnalytics is wrapped before its init() runs.
        Analytics analytics = new Analytics(gluAnalytics, firebase);
        GluAnalyticsEventHandler handler = GluAnalyticsEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN,
            analytics, ConfigUtil.getString(runtimeConfig, PREFIX + "revSDKVersion"));
        // Both parts are started last, with the same handler.
        gluAnalytics.init(handler);
        firebase.initialize(runtimeConfig, handler);
        return analytics;
    }

    /** A copy of data with the non-null pairs of keyValues added. */
    static Map<String, Object> with(Map<String, ?> data, Object... keyValues) {
        // keyValues must alternate a String key and its value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        Map<String, Object> result = CollectionUtil.createMap();
        CollectionUtil.putAll(result, data);
        for (int i = 0; i < keyValues.length; i += 2) {
            // For example, data {level=3} with "missed", true, "note", null gives {level=3,
            // missed=true}. A null value is skipped, and a key already in data is overwritten.
            CollectionUtil.putIfNotNull(result, (String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /**
     * Applies with() twice: the mission fields overwrite same-named keys of data, then keyValues
     * overwrite both. hc, sc and cumulative_seconds are boxed longs and so always present, while a
     * null missionType or missionTier is left out.
     */
    private static Map<String, Object> mission(Map<String, ?> data, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Object... keyValues) {
        return with(with(data, "mission_type", missionType, "mission_tier", missionTier, "hc", hc, "sc", sc,
            "cumulative_seconds", cumulativeSeconds), keyValues);
    }

    public void destroy() {
        // Only the IAnalytics is destroyed; the GluFirebase is left as it is.
        mAnalytics.destroy();
    }

    public String getAnalyticsApplicationName() {
        return mAnalytics.getAnalyticsApplicationName();
    }

    public String getAnalyticsDeviceIdentifier() {
        return mAnalytics.getAnalyticsDeviceIdentifier();
    }

    public String getAnalyticsEnvironment() {
        return mAnalytics.getAnalyticsEnvironment();
    }

    public Map<String, Object> getCustomProperties() {
        return mAnalytics.getCustomProperties();
    }

    public String getRevenueIdentifier() {
        return mAnalytics.getRevenueIdentifier();
    }

    public String getSessionIdentifier() {
        return mAnalytics.getSessionIdentifier();
    }

    public void internal_firebaseAllowPersonalizedAds(boolean allow) {
        // This method and the next touch only the GluFirebase.
        mFirebase.allowPersonalizedAds(allow);
    }

    public void internal_firebaseUpdateUnderAgeUserStatus(boolean underAge) {
        mFirebase.updateUnderAgeUserStatus(underAge);
    }

    public void internal_logCpuEvent(Map<String, ?> jsonData) {
        mAnalytics.internal_logCpuEvent(jsonData);
    }

    public void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData) {
        mAnalytics.internal_logEvent(name, st1, st2, st3, value, level, jsonData);
    }

    public void internal_logFirebaseEvent(String eventName, Map<String, Object> extras) {
        mFirebase.logEvent(eventName, extras);
    }

    public void internal_setRevID(String revid, String initialPlatform, boolean synced) {
        // The revision id goes to both parts; only the IAnalytics also gets initialPlatform and
        // synced.
        mAnalytics.internal_setRevID(revid, initialPlatform, synced);
        mFirebase.internal_SetRevID(revid);
    }

    public void internal_updatePSValue(String userId, boolean isDeviceValue, String key, String mapKey, String type, String value, String operation, String gcsUserId) {
        mAnalytics.internal_updatePSValue(userId, isDeviceValue, key, mapKey, type, value, operation, gcsUserId);
    }

    public void logAdvertisementOpportunity(String placement, String rewardItem, long rewardAmount, boolean missed, Map<String, ?> data) {
        // Goes through internal_logEvent, not logEvent. For example, placement "shop" rewarding 5
        // "coins" gives n shop, ADVERTISEMENT, OPPORTUNITY, st3 coins, value 5, no level, and
        // missed in json_data.
        mAnalytics.internal_logEvent(placement, "ADVERTISEMENT", "OPPORTUNITY", rewardItem, rewardAmount, null, with(data, "missed", missed));
    }

    public void logCurrencySink(long amount, String currency, String item, String itemCategory, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, ?> data) {
        // The mission id is the record's name, the currency its st3 and the amount its value. item
        // and item_category join the mission fields in json_data.
        mAnalytics.logEvent(missionID, "CURRENCY", "SINK", currency, amount, null,
            mission(data, missionType, missionTier, hc, sc, cumulativeSeconds, "item", item, "item_category", itemCategory));
    }

    public void logCurrencySource(long amount, String currency, String source, String sourceType, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, ?> data) {
        // Same as logCurrencySink with st2 SOURCE; source and source_type take the place of the
        // item fields.
        mAnalytics.logEvent(missionID, "CURRENCY", "SOURCE", currency, amount, null,
            mission(data, missionType, missionTier, hc, sc, cumulativeSeconds, "source", source, "source_type", sourceType));
    }

    public void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData) {
        mAnalytics.logEvent(name, st1, st2, st3, value, level, jsonData);
    }

    public void logInAppPurchaseInUsd(double price, String sku, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, ?> data) {
        // Goes to USD revenue tracking, not logEvent. The sku takes the st3 place, and the mission
        // id moves into json_data as mission_id.
        mAnalytics.internal_trackRevenueInUsd(price, "IN_APP_PURCHASE", "PURCHASE", sku,
            mission(data, missionType, missionTier, hc, sc, cumulativeSeconds, "mission_id", missionID));
    }

    public void logMissionCompleted(String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, ?> data) {
        // missionType appears twice, as st3 and as mission_type in json_data; no value or level is
        // sent.
        mAnalytics.logEvent(missionID, "MISSION", "COMPLETED", missionType, null, null, mission(data, missionType, missionTier, hc, sc, cumulativeSeconds));
    }

    public void logMissionFailed(String reason, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, ?> data) {
        // Same record as a completed mission, but with st2 FAILED and the reason added to
        // json_data.
        mAnalytics.logEvent(missionID, "MISSION", "FAILED", missionType, null, null,
            mission(data, missionType, missionTier, hc, sc, cumulativeSeconds, "reason", reason));
    }

    public void logMissionStarted(String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, ?> data) {
        mAnalytics.logEvent(missionID, "MISSION", "STARTED", missionType, null, null, mission(data, missionType, missionTier, hc, sc, cumulativeSeconds));
    }

    public void logTutorialStepCompleted(String tutorialId, long step, String stepName, long level, Map<String, ?> data) {
        // step and level become the record's value and level. data is passed as is, with no copy
        // and no mission fields.
        mAnalytics.logEvent(tutorialId, "TUTORIAL", "STEP_COMPLETED", stepName, step, level, data);
    }

    public void onPause() {
        // Only the IAnalytics hears pause and resume.
        mAnalytics.onPause();
    }

    public void onResume() {
        mAnalytics.onResume();
    }

    public PerfMeasure perfGetValues() {
        return mAnalytics.perfGetValues();
    }

    public boolean perfSampleAction(String placement, int action) {
        return mAnalytics.perfSampleAction(placement, action);
    }

    public void perfSampleEnd(String placement, Map<String, ?> userData) {
        mAnalytics.perfSampleEnd(placement, userData);
    }

    public void perfSampleStart(String placement, int type, Map<String, ?> userData) {
        mAnalytics.perfSampleStart(placement, type, userData);
    }

    public void setCustomProperties(Map<String, Object> properties) {
        mAnalytics.setCustomProperties(properties);
    }

    public void setEATargetedMarketing(boolean targetedMarketing) {
        mAnalytics.setEATargetedMarketing(targetedMarketing);
    }

    public void setUserIdentifier(String userId) {
        mAnalytics.setUserIdentifier(userId);
    }

    public void shortcircuitEATargetedMarketingOff() {
        mAnalytics.shortcircuitEATargetedMarketingOff();
    }

    public void userAgedUp() {
        mAnalytics.userAgedUp();
    }
}
