/*
 * Collects analytics events and sends them through two record streams, with all event finishing
 * done in order on one Looper thread. Public methods build a partly filled JSON event on the
 * caller's thread and post it as a message. handleMessage then adds the device id, revid, user id
 * and session id, closes the object, saves it to the analytics or PPS stream, and flushes when the
 * case requires it. Session start resolves advertising and device identifiers, keeps a device id
 * and revid in SharedPreferences with an HMAC checksum, logs start events, and schedules repeating
 * heartbeat and session-id messages that pause cancels. Session-id and geo lookups run on a
 * two-thread executor and report back by posting messages or setting atomic fields. init must be
 * called before anything else, because most handler paths call mCallback.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.network.GluTLS12SocketFactory;
import com.nordanix.plugins.gluanalytics.network.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import com.nordanix.plugins.gluanalytics.util.GoogleAdvertisingIDUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * As a Handler bound to the constructor's Looper, each message sent with sendMessage runs in
 * handleMessage one at a time and in queue order. The identifier fields read by the getters are
 * written from that thread.
 */
public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter

{
	/**
	 * Used both as a SharedPreferences key and as a map key in getCustomProperties and
	 * setCustomProperties. It defaults to true when nothing is stored.
	 */
	public static final String KEY_USAGE_SHARING = "usageSharing";

	/**
	 * Same double use as KEY_USAGE_SHARING. setCustomProperties stores it and mirrors it as a
	 * device PS value.
	 */
	public static final String KEY_INTERNAL_TARGETED_ADS = "internalTargetedAds";

	/**
	 * Set only by enablePinpoint. destroy tears it down and clears it.
	 */
	private GluAnalyticsPinpoint mPinpointImpl;

	/**
	 * Delay before MESSAGE_SESSION_ID asks the server again, which is 60 × 1000 = 60,000 ms.
	 */
	private static final long SESSION_ID_PERIOD_MS = 60L * 1000L;
	/**
	 * Delay between heartbeat "pgr" events, which is 30 × 1000 = 30,000 ms.
	 */
	private static final long HEARTBEAT_PERIOD_MS = 30L * 1000L;

	/**
	 * arg1 values carried by MESSAGE_START_SESSION and MESSAGE_START_SESSION_REAL. Only
	 * ARG1_APP_START resolves identifiers and logs app-start events; a resume goes straight to the
	 * session events.
	 */
	private static final int ARG1_APP_START = 10;
	private static final int ARG1_APP_RESUME = 20;

	/**
	 * Message codes dispatched in handleMessage. A code with no case there is logged as an error
	 * and dropped.
	 */
	private static final int MESSAGE_START_SESSION = 10;
	private static final int MESSAGE_STOP_SESSION = 20;
	private static final int MESSAGE_LOG_EVT_EVENT = 30;
	private static final int MESSAGE_LOG_MTU_EVENT = 40;
	private static final int MESSAGE_LOG_MTU_EVENT_TO_PENGUIN = 50;
	private static final int MESSAGE_HEARTBEAT = 60;
	private static final int MESSAGE_PPS_UPDATE_VALUE = 80;
	private static final int MESSAGE_SESSION_ID = 160;
	private static final int MESSAGE_SET_SESSION_ID = 170;
	private static final int MESSAGE_PERFORMANCE_EVENT = 180;
	private static final int MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER = 190;
	/**
	 * Posted by the app set id task's completion listener, so the real session start runs after
	 * mAppSetId is known.
	 */
	private static final int MESSAGE_START_SESSION_REAL = 200;

	//This message is used for mktg usage only
	private static final int MESSAGE_LOG_EVT_PINPOINT = 210;

	private static final int MESSAGE_SET_REVID = 100;
	private static final int MESSAGE_DESTROY = 110;
	private static final int MESSAGE_SET_USER_ID = 130;

	private static final int MESSAGE_LOG_CPU_EVENT = 140;

	/**
	 * Value of the "i" field. Events the SDK builds itself use this source; logEvent uses
	 * LOG_EVENT_SOURCE_CLIENT.
	 */
	private static final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";
	private static final String LOG_EVENT_SOURCE_CLIENT = "SDK_CUSTOM";

	/**
	 * The stored device id and its HMAC checksum are written together. A stored id counts as valid
	 * only when the checksum recomputed from it and the android id matches.
	 */
	private static final String SPKEY_DEVICE_ID = "analyticsDeviceIdentifier";
	private static final String SPKEY_DEVICE_ID_CHECKSUM = "analyticsDeviceIdentifierCheck";

	private static final String SPKEY_LAST_LAUNCH_TIMESTAMP = "lastLaunchTimestamp";

	/**
	 * The revid keys hold the id, its synced flag and one checksum that covers both the flag and
	 * the android id.
	 */
	private static final String SPKEY_REVID = "revid";
	private static final String SPKEY_REVID_CHECKSUM = "revidChecksum";
	private static final String SPKEY_REVID_SYNCED = "revidSynced";
	private static final String SPKEY_SESSION_ID = "sessionID";
	/**
	 * Counts distinct session ids received. MESSAGE_SET_REVID compares it with
	 * mSessionLimitOrphanEvent.
	 */
	private static final String SPKEY_SESSION_COUNT = "sessionCount";

	private static final String SPKEY_APP_INSTALLED = "appinstalled";
	/**
	 * Key passed to hmacSHA256 for every device id and revid checksum, both when writing and when
	 * reading.
	 */
	private static final String PWD_CRYPTO_CHECKSUM = "appinstalled";

	// these are guaranteed to be valid from the time the thread is running
	private final Context mApplicationContext;
	/**
	 * Queried once per app start, and only when mSendGeoEvent is set.
	 */
	private final URL mGeoLookUpUrl;
	/**
	 * Seeded from SharedPreferences in the constructor without a checksum check, then replaced at
	 * app start by getDeviceId. It is atomic because executor threads and outside callers read it.
	 */
	private final AtomicReference<String> mDeviceId;
	/**
	 * Starts as a RevIDInfo with a null id rather than a null reference, so MESSAGE_SET_REVID can
	 * read oldRevIDInfo.id without a null check.
	 */
	private final AtomicReference<RevIDInfo> mRevID;
	/**
	 * Cleared at each session start and stop. Set from server responses by MESSAGE_SET_SESSION_ID.
	 */
	private final AtomicReference<String> mSessionID;
	/**
	 * Maps an event_type to a flat array of name/value pairs that beginJsonEvent appends to every
	 * event of that type.
	 */
	private final Map<String, String[]> mExtraFields;
	/**
	 * Device fields built once from the runtime config. unsync_doAppStart clones them before
	 * adding identifiers.
	 */
	private final Map<String, Object> mPartialCpuData;
	private final SharedPreferences mSharedPrefs;
	private final IRecordStream mAnalyticsRecordStream;
	private final String mAnalyticsStreamName;
	private final String mAppName;
	private final String mEnvironment;
	/**
	 * When false, app start creates no revid and mRevID keeps whatever MESSAGE_SET_REVID last
	 * stored.
	 */
	private final boolean mRevIDEnabled;

	/**
	 * Set by session stop and cleared by session start. While it is set, every evt message is
	 * flushed at once, so events logged while paused are not left buffered.
	 */
	private final AtomicBoolean mSessionStopCalled;

	/**
	 * Runs the blocking HTTPS requests for session ids and geo lookup off the Looper thread.
	 */
	private ExecutorService mExecutor;

	private final IRecordStream mPPSRecordStream;
	private final String mPPSStreamName;
	private final String mPPSAppName;
	private final String mSessionIDBaseAddress;
	/**
	 * Orphan-revid events are sent only while the stored session count is at or below this value.
	 */
	private long mSessionLimitOrphanEvent;
	/**
	 * Shallow copy taken in the constructor, read for the segmentation values.
	 */
	private final Map<String, Object> mRuntimeConfig;
	private final String mUnityVersion;
	// other threads can read mut_*, but only the UI thread can write it
	private String mut_userId;
	/**
	 * True between START_SESSION_REAL and STOP_SESSION. MESSAGE_SET_SESSION_ID ignores server
	 * results while it is false, so a response that arrives after pause is dropped.
	 */
	private boolean mut_appForeground;

	/**
	 * Set by init. handleMessage, beginUpdatePSValue and setCustomProperties call it without a
	 * null check, so init must run first.
	 */
	private IAnalyticsCallback mCallback;

	private IPerformance mPerformance;

	// Auto-detect ID
	private String mGoogleAdvertisingId;
	/**
	 * The identifier fields below are filled during app start. mAdTrackingLimited stays null if
	 * advertising info was never obtained, which buildSessionStartData treats as no opt-out.
	 */
	private String mAndroidId;
	private boolean mAmazonLimitAdTracking;
	private String mAmazonAdvertisingId;
	private boolean mIsAmazonDevice;
	private Boolean mAdTrackingLimited;

	/**
	 * Gives the connection type that is sent as "conn_type".
	 */
	private NetworkReachability mNetworkReachability;

	//App Set
	private String mAppSetId;
	/**
	 * Refreshed from the AppSet task before every START_SESSION_REAL. It is set to null when the
	 * task fails.
	 */
	private CacheService mCacheService;

	/**
	 * Controls whether unsync_doAppStart runs the geo lookup.
	 */
	private final boolean mSendGeoEvent;

	/**
	 * When set, SESSION_START also carries boot time, realtime and monotonicRaw.
	 */
	private final boolean mTomographyEnabled;
	/**
	 * When set, each mtu event is also built a second time with "game_id" and sent to the PPS
	 * stream.
	 */
	private final boolean mSendPenguinMTU;
	private final boolean mOneWayHashUID;

	private final YLogger mLog = YLogger.create(getClass());
	/**
	 * Written by the geo runnable on an executor thread and read by getGeoLocation from any
	 * thread. It is null until a lookup succeeds.
	 */
	private final AtomicReference<GeoLocation> mGeoLocation;

	/**
	 * Event types that share the common version, game and env fields in buildExtraFields.
	 */
	private static final String[] ANALYTICS_EVENT_TYPES_WITHOUT_STANDARD = {"apa", "evt", "mtu", "pgr", "perf"};

	/**
	 * Event names that logEvent still sends when usage sharing is off.
	 */
	private List<Object> mCriticalEventList;

	private boolean mUsageSharing;
	private boolean mInternalTargetedAds;
	/**
	 * Once set by shortcircuitEATargetedMarketingOff, setCustomProperties ignores targeted-ads
	 * changes and getCustomProperties reports them as false.
	 */
	private boolean mShortcircuitEATargetedMarketing;

	/**
	 * Only stores configuration and seeds state. No identifier is resolved and no message is
	 * posted until init queues the first session start.
	 */
	public GluAnalytics(Context applicationContext, Looper looper,
	                    String appName, String environment, String appVersionMinor,
	                    Map<String, Object> runtimeConfig, URL geoLookUpUrl,
	                    String sessionIDBaseAddress, SharedPreferences sharedPrefs,
	                    IRecordStream analyticsRecordStream, String analyticsStreamName,
	                    IRecordStream ppsRecordStream, String ppsStreamName, String ppsAppName,
	                    String osName, String trackingUnit,
	                    IPerformance performance, long sessionLimitOrphanEvent,
	                    boolean revIDEnabled, boolean requestUserId, boolean tomographyEnabled,
	                    boolean sendPenguinMTU, List<Object> criticalEventList,
	                    CacheService cacheService, boolean oneWayHashUID, boolean sendGeoEvent)

	{
		super(looper);
		// Keeps the application context, so the Context passed in by the caller is not held by
		// this long-lived object.
		mApplicationContext = applicationContext.getApplicationContext();
		mGeoLookUpUrl = geoLookUpUrl;
		mDeviceId = new AtomicReference<String>();
		mRevID = new AtomicReference<RevIDInfo>(new RevIDInfo(null, false));
		mSessionID = new AtomicReference<String>();

		// Built once here. Every later event reuses the same arrays.
		mExtraFields = buildExtraFields(appName, environment, appVersionMinor, osName, trackingUnit, runtimeConfig);
		mPartialCpuData = buildPartialCpuData(runtimeConfig);
		mSharedPrefs = sharedPrefs;
		mAnalyticsRecordStream = analyticsRecordStream;
		mAnalyticsStreamName = analyticsStreamName;
		mAppName = appName;
		mEnvironment = environment;
		mRevIDEnabled = revIDEnabled;
		// A user id from the config is used only when requestUserId is set; otherwise it stays
		// null until setUserIdentifier.
		mut_userId = (requestUserId ? ConfigUtil.getString(runtimeConfig, "userIdentifier") : null);
		mSessionStopCalled = new AtomicBoolean(false);
		mExecutor = Executors.newFixedThreadPool(2);
		mPPSRecordStream = ppsRecordStream;
		mPPSStreamName = ppsStreamName;
		mPPSAppName = ppsAppName;
		mSessionIDBaseAddress = sessionIDBaseAddress;
		mSessionLimitOrphanEvent = sessionLimitOrphanEvent;
		// Copied so that later changes to the caller's map do not alter the segmentation values.
		mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
		mUnityVersion = ConfigUtil.getString(runtimeConfig, "unityVer", null);
		mNetworkReachability = new NetworkReachability(mApplicationContext);
		mGeoLocation = new AtomicReference<GeoLocation>(null);
		mPerformance = performance;
		mSendGeoEvent = sendGeoEvent;

		// Gives the performance module a back reference so its own events can reach this instance.
		if (mPerformance != null) {
			mPerformance.internal_SetAnalytics(this);
		}

		mCacheService = cacheService;

		mTomographyEnabled = tomographyEnabled;
		mSendPenguinMTU = sendPenguinMTU;

		mOneWayHashUID = oneWayHashUID;

		mCriticalEventList = criticalEventList;

		// Both privacy flags default to true when the preference has never been written.
		mUsageSharing = sharedPrefs.getBoolean(KEY_USAGE_SHARING, true);

		mInternalTargetedAds = sharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS,
			true);

		mShortcircuitEATargetedMarketing = false;

		// Only a non-empty stored id is preloaded, so getAnalyticsDeviceIdentifier can answer
		// before app start finishes.
		String deviceId = sharedPrefs.getString(SPKEY_DEVICE_ID, null);
		if (!isEmptyDeviceId(deviceId)) {
			mDeviceId.set(deviceId);
		}
	}

	/**
	 * Checksum input is the id followed by the android id, with a null android id treated as "".
	 * For example, "ABC" and "X1" give "ABCX1", and "ABC" and null give "ABC".
	 */
	private static String analyticsDeviceIdentifierVerifyString(String deviceId, String androidId)
	{
		String androidIdResult = (androidId == null ? "" : androidId);
		return String.format("%s%s", deviceId, androidIdResult);
	}

	/**
	 * Same as the full overload, with the "i" source field included.
	 */
	private JSONStringer beginJsonEvent(String eventType, String eventName, String source, String eventAction, String eventLocation, Object value, Object level, Map<String, ?> jsonData, String sourceValue)

	{
		return beginJsonEvent(eventType, eventName, source, eventAction,
			eventLocation, value, level, jsonData, sourceValue, true);
	}

	/**
	 * Starts an event object and leaves it open. The caller may add more keys and must finish with
	 * unsync_endJsonEvent, which closes it. Keys are written in call order: ts, event_type, n, st1
	 * to st3, i, v, l, json_data, then the extra fields for the type. A JSONException is rethrown
	 * unchecked through Common.propagate.
	 */
	private JSONStringer beginJsonEvent(String eventType, String eventName, String source, String eventAction, String eventLocation, Object value, Object level, Map<String, ?> jsonData, String sourceValue, boolean sendingSource)

	{
		try {
			// The timestamp is taken here on the calling thread, so it marks when the event was
			// logged, not when the handler processes it.
			long ts = timestampSec();

			JSONStringer js = new JSONStringer().object();

			js.key("ts").value(ts);

			CollectionUtil.putIfNotEmpty(js, "event_type", eventType);

			CollectionUtil.putIfNotEmpty(js, "n", eventName);

			CollectionUtil.putIfNotEmpty(js, "st1", source);

			CollectionUtil.putIfNotEmpty(js, "st2", eventAction);

			CollectionUtil.putIfNotEmpty(js, "st3", eventLocation);

			if (sendingSource) {
				CollectionUtil.putIfNotEmpty(js, "i", sourceValue);
			}

			// String values are skipped when empty; any other non-null value, such as a Long or
			// BigDecimal, is written as is. So a value of 0L is written, while "" is not.
			if (value instanceof String) CollectionUtil.putIfNotEmpty(js, "v", (String) value);
			else CollectionUtil.putIfNotNull(js, "v", value);

			if (level instanceof String) CollectionUtil.putIfNotEmpty(js, "l", (String) level);
			else CollectionUtil.putIfNotNull(js, "l", level);

			// json_data is written only for a non-empty map, through the sanitizing writer.
			if (jsonData != null && !CollectionUtil.isEmpty(jsonData)) {
				js.key("json_data");

				CollectionUtil.writeSanitizedMap(js, jsonData);
			}

			// The pairs are read two at a time. {"env","prod","game_name","G"} adds env=prod and
			// game_name=G. A type missing from the map, such as "mkt_event", gets no extra fields.
			String[] extraFieldPairs = mExtraFields.get(eventType);

			if (extraFieldPairs != null) {
				for (int ii = 0, jj = extraFieldPairs.length; ii < jj; ii += 2) {
					String fieldName = extraFieldPairs[ii];
					String fieldValue = extraFieldPairs[ii + 1];

					js.key(fieldName).value(fieldValue);
				}
			}

			return js;

		} catch (JSONException exc) {
			throw Common.propagate(exc);
		}
	}

	/**
	 * value becomes "v" and type becomes "l", the reverse of their order in the parameter list.
	 */
	private JSONStringer beginUpdatePSValue(boolean isDeviceValue, String key, String mapKey, String type, String value, String operation)

	{
		// DPS marks a per-device value and PPS a per-player value. The same label decides which
		// identifier createReqId hashes.
		String eventType = isDeviceValue ? "DPS" : "PPS";

		try {
			// Uses "p_eng" so the PS field set (os, game_name, env, tu) is appended. value goes to
			// "v" and type to "l".
			JSONStringer js = beginJsonEvent("p_eng", key, eventType, "UPDATE", mPPSAppName, value, type, null, LOG_EVENT_SOURCE_SDK);

			CollectionUtil.putIfNotEmpty(js, "su", operation);
			CollectionUtil.putIfNotEmpty(js, "c", mapKey);

			// The request id is computed and handed to mCallback before the event is queued, so
			// the callback sees every update built here.
			String reqId = createReqIdAndForwardToGCS(eventType, mut_userId, key, mapKey, type, value, operation);

			CollectionUtil.putIfNotEmpty(js, "req_id", reqId);

			return js;

		} catch (JSONException exc) {
			throw Common.propagate(exc);
		}
	}

	/**
	 * Produces three groups of extra fields: the common set for apa, evt, mtu, pgr and perf; the
	 * common set plus device fields for cpu; and a separate os, game_name, env and tu set for
	 * p_eng, glu_id and mkt. Empty config values are left out of every group.
	 */
	private static Map<String, String[]> buildExtraFields(String appName, String environment, String appVersionMinor, String osName, String trackingUnit, Map<String, Object> runtimeConfig)

	{
		Map<String, String> commonFieldsMap = CollectionUtil.createMap();

		// kt_v, v_*, game_name, env

		CollectionUtil.putIfNotEmpty(commonFieldsMap, "kt_v", ConfigUtil.getString(runtimeConfig, "longSdkVersion"));
		CollectionUtil.putIfNotEmpty(commonFieldsMap, "v_maj", ConfigUtil.getString(runtimeConfig, "applicationVersion"));
		CollectionUtil.putIfNotEmpty(commonFieldsMap, "v_min", appVersionMinor);
		CollectionUtil.putIfNotEmpty(commonFieldsMap, "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
		CollectionUtil.putIfNotEmpty(commonFieldsMap, "game_name", appName);
		CollectionUtil.putIfNotEmpty(commonFieldsMap, "env", environment);

		Map<String, String[]> extraFieldsMap = CollectionUtil.createMap();

		// apa, evt, mtu, pgr, perf: use common
		{
			String[] analyticsEventTypes = ANALYTICS_EVENT_TYPES_WITHOUT_STANDARD;
			// Flattened once, so all five types share the same array instance.
			String[] commonFieldsArray = flatten(commonFieldsMap);

			for (int ii = 0, jj = analyticsEventTypes.length; ii < jj; ++ii) {
				extraFieldsMap.put(analyticsEventTypes[ii], commonFieldsArray);
			}
		}

		// cpu
		{
			// Cloned so that adding device keys does not change the common map the other types
			// already use.
			Map<String, String> cpuMap = CollectionUtil.shallowClone(commonFieldsMap);

			// os, d, m, c

			CollectionUtil.putIfNotEmpty(cpuMap, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
			CollectionUtil.putIfNotEmpty(cpuMap, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
			CollectionUtil.putIfNotEmpty(cpuMap, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
			CollectionUtil.putIfNotEmpty(cpuMap, "c", ConfigUtil.getString(runtimeConfig, "carrierName"));

			extraFieldsMap.put("cpu", flatten(cpuMap));
		}
		// p_eng, glu_id, mkt: p_eng/user-update, glu_id, and mkt data instead of event data
		{
			// These types carry none of the version fields, only the PS set built below.
			String[] analyticsEventTypes = {"p_eng", "glu_id", "mkt"};

			Map<String, String> psMap = CollectionUtil.createMap();

			// os, game_name, env, tu

			CollectionUtil.putIfNotEmpty(psMap, "os", osName);
			CollectionUtil.putIfNotEmpty(psMap, "game_name", appName);
			CollectionUtil.putIfNotEmpty(psMap, "env", environment);
			CollectionUtil.putIfNotEmpty(psMap, "tu", trackingUnit);

			String[] psArray = flatten(psMap);

			for (int ii = 0, jj = analyticsEventTypes.length; ii < jj; ++ii) {
				extraFieldsMap.put(analyticsEventTypes[ii], psArray);
			}
		}

		return extraFieldsMap;
	}

	/**
	 * Joins the six parts with no separator, so a null part becomes the text "null", then hashes
	 * the result with MD5. Each of the 16 digest bytes is written as two uppercase hex digits,
	 * which gives a 32-character id.
	 */
	private String buildMarketingHash(String appName, String userId, String key, String type, String value, String deviceId)

	{
		String input = String.format("%s%s%s%s%s%s", appName, userId, key, type, value, deviceId);

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// convert the input string into bytes and update the MessageDigest

			md.update(input.getBytes());

			// get the output and pack into a 2-digit hex string
			// MessageDigest's output is a byte array, we'll convert it to a String as follows...

			byte bdigest[] = md.digest();
			StringBuffer sb = new StringBuffer();

			for (int ii = 0, jj = bdigest.length; ii < jj; ii++) {
				// %02X on a byte writes its unsigned value, so -1 becomes "FF" and 10 becomes
				// "0A", and each byte gives exactly two characters.
				sb.append(String.format("%02X", bdigest[ii]));
			}

			return (sb.toString());

		} catch (NoSuchAlgorithmException exc) {
			throw Common.propagate(exc);
		}
	}

	/**
	 * Builds the cpu fields that do not change during the process. The tier fallback fields are
	 * added only when a tier is present and deviceTierFallback is true. The ABI list is joined
	 * with commas, so ["arm64-v8a","x86"] becomes "arm64-v8a,x86".
	 */
	private static Map<String, Object> buildPartialCpuData(Map<String, Object> runtimeConfig)

	{
		Map<String, Object> cpuMap = CollectionUtil.createMap();

		CollectionUtil.putIfNotEmpty(cpuMap, "p", ConfigUtil.getString(runtimeConfig, "deviceName"));

		Long tier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", null);

		if (tier != null) {
			cpuMap.put("tier", tier);

			boolean fallback = ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback");

			if (fallback) {
				cpuMap.put("tierfb", 1);

				CollectionUtil.putIfNotEmpty(cpuMap, "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
				CollectionUtil.putIfNotEmpty(cpuMap, "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));

				CollectionUtil.putIfNotNull(cpuMap, "cores", ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null));
			}
		}

		CollectionUtil.putIfNotEmpty(cpuMap, "ln", ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));

		List<Object> abiList = ConfigUtil.getList(runtimeConfig, "supportedABIs");

		if (abiList != null) {
			StringBuilder abiBuilder = new StringBuilder();
			boolean isFirst = true;

			for (Object abiObject : abiList) {
				if (!isFirst) {
					abiBuilder.append(",");
				}

				// Each element is written with toString, so a null element in the list would throw
				// here.
				abiBuilder.append(abiObject.toString());
				isFirst = false;
			}

			CollectionUtil.putIfNotEmpty(cpuMap, "abi", abiBuilder.toString());
		}

		return cpuMap;
	}

	/**
	 * Builds "<base>/v1/sessions/games/<ppsAppName>/devices/<deviceID>", with both path parts
	 * URL-encoded as UTF-8. Checked exceptions are rethrown unchecked.
	 */
	private URL buildSessionIDURL(String deviceID)

	{
		try {
			return (new URL(String.format("%s/v1/sessions/games/%s/devices/%s", mSessionIDBaseAddress, URLEncoder.encode(mPPSAppName, "UTF-8"), URLEncoder.encode(deviceID, "UTF-8"))));

		} catch (UnsupportedEncodingException exc) {
			throw Common.propagate(exc);

		} catch (MalformedURLException exc) {
			throw Common.propagate(exc);
		}
	}

	/**
	 * Collects the SESSION_START json_data. Empty ids are left out. The Boolean arguments for the
	 * amazon fields are unboxed, so they must not be null.
	 */
	private static Map<String, Object> buildSessionStartData(String androidId, String idfa, String appSetId, Boolean isAmazonDevice, Boolean amazonLimitTracking, Boolean limitAdTracking, String connectionType, Long deviceBootTimeSec, Long realtime, Long monotonicRaw)

	{
		Map<String, Object> map = CollectionUtil.createMap();
		CollectionUtil.putIfNotEmpty(map, "idfa", idfa);
		CollectionUtil.putIfNotEmpty(map, "android_id", androidId);
		CollectionUtil.putIfNotEmpty(map, "app_set_id", appSetId);

		// opt_out
		if (isAmazonDevice) {
			map.put("opt_out", amazonLimitTracking ? 1 : 0);
		} else if (limitAdTracking != null && limitAdTracking) {
			map.put("opt_out", 1);
		}

		CollectionUtil.putIfNotEmpty(map, "conn_type", connectionType);

		if (deviceBootTimeSec != null) {
			map.put("deviceBootTimeSec", deviceBootTimeSec);
		}

		if (realtime != null) {
			map.put("realtime", realtime);
		}

		if (monotonicRaw != null) {
			map.put("monotonicRaw", monotonicRaw);
		}

		return map;
	}

	/**
	 * Applies the TLS setup for older platforms, turns off caches and user interaction, and limits
	 * both connect and read waits to 60 s.
	 */
	private static void configureConnection(HttpsURLConnection conn)

	{
		GluTLS12SocketFactory.fixTLSPre21(conn);
		conn.setUseCaches(false);
		conn.setAllowUserInteraction(false);

		// the default is infinite, sooo make it 60 secs instead
		conn.setConnectTimeout(60 * 1000);

		conn.setReadTimeout(60 * 1000);
	}

	/**
	 * For PPS the hash takes the user id and an empty device part. For any other type, such as
	 * DPS, it takes the device id and an empty user part. So a PPS update for user "u1" hashes
	 * app, "u1", key, type, value and "".
	 */
	private String createReqId(String eventType, String userId, String key, String type, String value)

	{
		String userPart = (eventType.equals("PPS")) ? userId : "";

		String devicePart = (!eventType.equals("PPS")) ? getAnalyticsDeviceIdentifier() : "";

		String reqId = buildMarketingHash(getAnalyticsApplicationName(), userPart,
			key, type, value, devicePart);

		return reqId;
	}

	/**
	 * Same id as createReqId, also reported to mCallback together with the map key and operation.
	 */
	private String createReqIdAndForwardToGCS(String eventType, String userId, String key, String mapKey, String type, String value, String operation)

	{
		String reqId = createReqId(eventType, userId, key, type, value);

		mCallback.recordAnalyticsRequest(eventType, key, mapKey, type, value, operation, reqId);

		return reqId;
	}

	/**
	 * Returns an array of length 2 × size, with each key at an even index and its value at the
	 * next index.
	 */
	private static String[] flatten(Map<String, String> map)

	{
		String[] array = new String[map.size() * 2];

		int arrayIndex = 0;

		for (Map.Entry<String, String> entry : map.entrySet()) {
			array[arrayIndex++] = entry.getKey();
			array[arrayIndex++] = entry.getValue();
		}

		return array;
	}

	/**
	 * A stored id whose checksum verifies wins and is returned without being rewritten. Otherwise
	 * the first non-empty source is used, in this order: advertising id, "AMID-" amazon id,
	 * "ASID-" app set id, android id, "UUID-" generated id. The choice is uppercased and persisted
	 * with a checksum tied to the android id. If the android id changes, the stored id stops
	 * verifying and a new one is chosen.
	 */
	private static DeviceIdInfo getDeviceId(SharedPreferences sharedPrefs, String googleAdvertisingID, String androidId, String appSetID, String amazonAdvertisingId, String generatedUUID)

	{
		String deviceIdCheck;
		String result = readAnalyticsDeviceIdentifier(sharedPrefs, androidId);
		String source;

		if (isEmptyDeviceId(result) == false) {
			return (new DeviceIdInfo(upperCase(result), "sharedPreferences"));

		} else if (isEmptyDeviceId(googleAdvertisingID) == false) {
			deviceIdCheck = googleAdvertisingID;
			source = "googleAdvertisingID";

		} else if (isEmptyDeviceId(amazonAdvertisingId) == false) {
			deviceIdCheck = "AMID-" + amazonAdvertisingId;
			source = "amazonId";

		} else if (isEmptyDeviceId(appSetID) == false) {
			deviceIdCheck = "ASID-" + appSetID;

			source = "appSetId";
		} else if (isEmptyDeviceId(androidId) == false) {
			deviceIdCheck = androidId;
			source = "androidID";

		} else if (isEmptyDeviceId(generatedUUID) == false) {
			deviceIdCheck = "UUID-" + generatedUUID;
			source = "uuid";

		} else {
			deviceIdCheck = null;
			source = "none";
		}

		String deviceIdUpper = upperCase(deviceIdCheck);

		writeAnalyticsDeviceIdentifier(sharedPrefs, deviceIdUpper, androidId);

		return (new DeviceIdInfo(deviceIdUpper, source));
	}

	/**
	 * Returns the first install time in seconds, for example 1,234,567,000 ms becoming 1,234,567.
	 * It returns null if the package lookup fails.
	 */
	private Long getFirstInstallTime() {
		Long installedAtMillis = null;
		Long installedAt = null;
		try {
			PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
			installedAtMillis = packageInfo.firstInstallTime;
			installedAt = (installedAtMillis / 1000);
		} catch (PackageManager.NameNotFoundException e) {
			//package isn't found, but we are querying ourself, so just ignore and do nothing here
		}
		return installedAt;
	}

	/**
	 * Reuses a stored revid whose checksum verifies. Otherwise it creates
	 * "<deviceId>_<epochSeconds>", for example "ABCD_12345", marks it unsynced and persists it.
	 */
	@NonNull
	private static RevIDInfo getRevID(SharedPreferences sharedPrefs, String analyticsDeviceIdentifier, String androidId)

	{
		RevIDInfo result = readRevID(sharedPrefs, androidId);

		if ((result == null) || TextUtils.isEmpty(result.id)) {
			result = new RevIDInfo(String.format(Locale.ENGLISH, "%s_%d", analyticsDeviceIdentifier, timestampSec()), false);

			writeRevID(sharedPrefs, result.id, result.synced, androidId);
		}

		return result;
	}

	/**
	 * Computes HMAC-SHA256 into a 32-byte buffer and returns it as 64 uppercase hex characters.
	 * Both input byte arrays are zeroed in finally, whether or not the MAC succeeds.
	 */
	private static String hmacSHA256(String unencryptedText, String altPassword)

	// Returns the hash as a hex-codified string
	{
		byte passwordData[] = altPassword.getBytes(Charset.forName("UTF-8"));
		byte inputData[] = unencryptedText.getBytes(Charset.forName("UTF-8"));

		byte hashData[] = new byte[32];     // 256 bits

		try {
			Crypto.hmacSHA256(inputData, 0, inputData.length, passwordData, hashData, 0);

		} catch (InvalidKeyException exc) {
			throw Common.propagate(exc);

		} catch (NoSuchAlgorithmException exc) {
			throw Common.propagate(exc);

		} catch (ShortBufferException exc) {
			// ShortBufferException only occurs when passing in a buffer that's too short to generate a MAC code
			// We provide a 32 byte buffer, so if this exception occurs, we'll need to modify this code to allocate
			// a bigger buffer, and pass it in the 5th argument of Crypto.hmacSHA256()
			throw Common.propagate(exc);

		} finally {
			Arrays.fill(passwordData, (byte) 0);
			Arrays.fill(inputData, (byte) 0);
		}

		return (upperCase(Common.printBytes(hashData, 0, hashData.length)));
	}

	/**
	 * Removes every '-' and '0' and treats what is left as empty when nothing remains. So "--00"
	 * counts as empty, while "0A-0" leaves "A" and counts as a real id.
	 */
	private static boolean isEmptyDeviceId(String id) {
		return id == null || id.replaceAll("[-0]", "").length() == 0;
	}

	/**
	 * Returns the stored id only when both keys exist and the checksum recomputed with the current
	 * android id matches, ignoring case. Otherwise it returns null.
	 */
	private static String readAnalyticsDeviceIdentifier(SharedPreferences sharedPrefs, String androidId)

	{
		String result = null;
		String value = sharedPrefs.getString(SPKEY_DEVICE_ID, null);
		String encryptedValue = sharedPrefs.getString(SPKEY_DEVICE_ID_CHECKSUM, null);

		if ((value != null) && (encryptedValue != null)) {
			String calculatedEncryptedValue = hmacSHA256(analyticsDeviceIdentifierVerifyString(value, androidId), PWD_CRYPTO_CHECKSUM);

			if (calculatedEncryptedValue.equalsIgnoreCase(encryptedValue)) {
				result = value;
			}
		}

		return result;
	}

	private static String readBodyAsString(URLConnection urlConn) throws IOException

	{
		return IOUtils.toString(new BufferedInputStream(urlConn.getInputStream()));
	}

	/**
	 * Returns "" when no session id was ever stored.
	 */
	public static String readLastSessionID(SharedPreferences sharedPrefs)

	{
		return (sharedPrefs.getString(SPKEY_SESSION_ID, ""));
	}

	/**
	 * The checksum covers the id, the synced flag and the android id. Changing any one of them on
	 * its own makes the stored revid fail to verify, and null is returned.
	 */
	private static RevIDInfo readRevID(SharedPreferences sharedPrefs, String androidId)

	{
		RevIDInfo result = null;
		String revID = sharedPrefs.getString(SPKEY_REVID, null), verifyStr;
		boolean synced = sharedPrefs.getBoolean(SPKEY_REVID_SYNCED, false);
		String encryptedValue = sharedPrefs.getString(SPKEY_REVID_CHECKSUM, null);

		if ((revID != null) && (encryptedValue != null)) {
			verifyStr = revIDVerifyString(revID, synced, androidId);

			String calculatedEncryptedValue = hmacSHA256(verifyStr, PWD_CRYPTO_CHECKSUM);

			if (calculatedEncryptedValue.equalsIgnoreCase(encryptedValue)) {
				result = new RevIDInfo(revID, synced);
			}
		}

		return result;
	}

	public static long readSessionCount(SharedPreferences sharedPrefs)

	{
		return (sharedPrefs.getLong(SPKEY_SESSION_COUNT, 0));
	}

	/**
	 * Builds "<revID>-<synced>-<androidId>". For example, "R1", true and null give "R1-true-".
	 */
	private static String revIDVerifyString(String revID, boolean syncedValue, String androidId)

	{
		String androidIdResult = (androidId == null ? "" : androidId);
		String syncedString = Boolean.toString(syncedValue);
		String result = String.format("%s-%s-%s", revID, syncedString, androidIdResult);

		return result;
	}

	/**
	 * Pushes the current identifiers and the stored IP address to the cache service. It is called
	 * after each change of user id, revid or session id, and at app start.
	 */
	private void sendDataToCacheService() {
		if (mCacheService != null) {
			mCacheService.putData(
				getAnalyticsDeviceIdentifier(),
				getAnalyticsApplicationName(),
				mut_userId,
				getRevenueIdentifier(),
				getSessionIdentifier(),
				StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS)
			);
		}
	}

	private static long timestampSec()

	{
		return (System.currentTimeMillis() / 1000);
	}

	/**
	 * Only logs an error when the needed identifier is missing. The update is still saved
	 * afterwards.
	 */
	private void unsync_assertCanUpdatePSValue(String userId, boolean isDeviceValue, JSONStringer result)

	{
		if (isDeviceValue == false) {
			if (TextUtils.isEmpty(userId)) {
				mLog.e("PPS.UPDATE.ERROR", "m", "user ID is empty", "v", result.toString());
			}

		} else {
			if (TextUtils.isEmpty(getAnalyticsDeviceIdentifier())) {
				mLog.e("DPS.UPDATE.ERROR", "m", "s is empty", "v", result.toString());
			}
		}
	}

	/**
	 * Queues MESSAGE_DESTROY, so mCallback.onDestroy runs later on the handler thread after
	 * earlier messages. The performance, cache and pinpoint parts are released at once on the
	 * caller's thread.
	 */
	@Override
	public void destroy()
	{
		mLog.i("GLUANALYTICS.DESTROY");
		sendMessage(obtainMessage(MESSAGE_DESTROY));

		if (mPerformance != null) {
			mPerformance.destroy();
		}

		if (mCacheService != null) {
			mCacheService.destroy();
			mCacheService = null;
		}

		if (mPinpointImpl != null) {
			mPinpointImpl.destroy();
			mPinpointImpl = null;
		}
	}

	public void enablePinpoint(GluEventBus gluEventBus)
	{
		mPinpointImpl = new GluAnalyticsPinpoint(gluEventBus, this);
	}

	@Override
	public String getAnalyticsApplicationName()
	{
		return mAppName;
	}

	@Override
	public String getAnalyticsDeviceIdentifier()
	{
		return mDeviceId.get();
	}

	@Override
	public String getAnalyticsEnvironment()
	{
		return mEnvironment;
	}

	/**
	 * Reads the stored preferences rather than the fields. The short-circuit flag reports targeted
	 * ads as false without changing what is stored.
	 */
	@Override
	public Map<String, Object> getCustomProperties() {
		// return the runtime config properties as modifiable by setCustomProperties()

		boolean usageSharing = mSharedPrefs.getBoolean(KEY_USAGE_SHARING, true);
		boolean targetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);
		if (mShortcircuitEATargetedMarketing) {
			targetedAds = false;
		}
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put(KEY_USAGE_SHARING, usageSharing);
		config.put(KEY_INTERNAL_TARGETED_ADS, targetedAds);

		return config;
	}

	/**
	 * Returns null until the first geo lookup succeeds.
	 */
	@Override
	public GeoLocation getGeoLocation() {
		// thread safe!
		// this getter is written to be directly used by outside SDK since it always getting the latest updated
		// GeoLocation directly, doesn't need to observe for listeners and wait for incoming updates

		return mGeoLocation.get();
	}

	@Override
	public String getRevenueIdentifier()
	{
		// Returns null both when revid is disabled and before any id is set.
		RevIDInfo revIDInfo = mRevID.get();
		return (revIDInfo != null ? revIDInfo.id : null);
	}

	@Override
	public String getSessionIdentifier()
	{
		return (mSessionID.get());
	}

	/**
	 * Runs on the Looper thread, so the mut_ fields and the unsync_ methods called from here do
	 * not race with each other.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_START_SESSION: {
				mLog.i("GLUANALYTICS.MESSAGE_START_SESSION");

				// The app set id is fetched again on every start and resume. The session work is
				// deferred to START_SESSION_REAL, which the listener posts.
				Task<AppSetIdInfo> appSetIdInfoTask = AppSet.getClient(mApplicationContext).getAppSetIdInfo();

				// arg1 is copied before the task finishes, because the Looper recycles msg once
				// handleMessage returns.
				final int arg1 = msg.arg1;

				appSetIdInfoTask.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
					public void onComplete(@NonNull Task<AppSetIdInfo> task) {
						if (task.isSuccessful()) {
							AppSetIdInfo info = task.getResult();
							mAppSetId = info.getId();
						} else {
							mLog.i("GLUANALYTICS.MESSAGE_START_SESSION.ERROR", "e", task.getException().getMessage());
							mAppSetId = null;
						}

						// Posted at the front of the queue so the session state is reset before
						// any events that were queued while the task was pending.
						sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION_REAL, arg1, 0));
					}
				});

				break;
			}

			case MESSAGE_START_SESSION_REAL: {
				mLog.i("GLUANALYTICS.MESSAGE_START_SESSION_REAL");

				// no matter what, go ahead and start session
				mut_appForeground = true;
				// The session id is cleared so events logged before the server answers carry no
				// sess_id.
				mSessionID.set(null);
				mSessionStopCalled.set(false);

				if (msg.arg1 == ARG1_APP_START) {
					mLog.i("GLUANALYTICS.appStart");

					// A null result leaves the previous advertising id and ad-tracking flag in
					// place.
					AnalyticsData.AdvertisingIdInfo result = GoogleAdvertisingIDUtil.getAdvertisingIdInfo(mApplicationContext);
					String androidId;
					String googleAdvertisingId;

					if (result != null) {
						googleAdvertisingId = result.advertisingId;
						mGoogleAdvertisingId = upperCase(googleAdvertisingId);
						mAdTrackingLimited = result.adTrackingLimited;
					}

					androidId = AnalyticsData.getAndroidId(mApplicationContext);
					mAndroidId = upperCase(androidId);

					mIsAmazonDevice = false;

					// getInt throws SettingNotFoundException when the setting is absent. In that
					// case all three amazon fields are reset and the device is treated as not
					// amazon.
					try {
						ContentResolver contentResolver = mApplicationContext.getContentResolver();
						mAmazonLimitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;
						mAmazonAdvertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
						mIsAmazonDevice = true;
					} catch (Settings.SettingNotFoundException e) {
						mIsAmazonDevice = false;
						mAmazonAdvertisingId = null;
						mAmazonLimitAdTracking = false;
					}

					// A fresh random UUID is passed on every app start, but it is used only when
					// no other source has an id.
					DeviceIdInfo deviceId = getDeviceId(mSharedPrefs, mGoogleAdvertisingId, mAndroidId, mAppSetId, mAmazonAdvertisingId, UUID.randomUUID().toString());

					mDeviceId.set(deviceId.deviceId);

					if (mPerformance != null) {
						mPerformance.internal_LogLaunchOverhead();
					}

					String revID = null;
					boolean synced = false;

					// With revid disabled, the log and callbacks receive a null revID.
					if (mRevIDEnabled) {
						RevIDInfo revIDInfo = getRevID(mSharedPrefs, deviceId.deviceId, mAndroidId);

						mRevID.set(revIDInfo);

						revID = revIDInfo.id;
						synced = revIDInfo.synced;
					}

					mLog.i("LIFECYCLE.INIT.ID", "s", deviceId.deviceId, "source", deviceId.source, "revID", revID, "synced", synced, "gaid", mGoogleAdvertisingId, "androidID", mAndroidId, "appSetId", mAppSetId);
					// Order matters here: onInit sees the chosen ids, then the app-start events
					// and segmentation values are saved, and then the user id and cache are
					// reported.
					mCallback.onInit(deviceId.deviceId, deviceId.source, revID, mGoogleAdvertisingId, mAndroidId, mAppSetId);
					unsync_doAppStart();
					unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig, true);
					mCallback.onUserIdChanged(mut_userId, revID);
					sendDataToCacheService();
				}

				Long deviceBootTimeSec = null;

				Long realtime = null;
				Long monotonicRaw = null;
				// getDeviceBootTimeSec fills outResults with realtime and monotonicRaw, in that
				// order.
				if (mTomographyEnabled) {
					Long[] outResults = new Long[2];
					deviceBootTimeSec = AnalyticsData.getDeviceBootTimeSec(outResults);
					realtime = outResults[0];
					monotonicRaw = outResults[1];
				}

				// SESSION_START is logged on both start and resume, using the identifiers resolved
				// at the latest app start.
				unsync_doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null, buildSessionStartData(mAndroidId, mGoogleAdvertisingId, mAppSetId, mIsAmazonDevice, mAmazonLimitAdTracking, mAdTrackingLimited, mNetworkReachability.getNetworkType(), deviceBootTimeSec, realtime, monotonicRaw));

				// Logs a pgr event, queues the next heartbeat and flushes both streams.
				unsync_heartbeat();

				// Requests a session id and schedules the next request 60 s later.
				unsync_sessionIDStart(getAnalyticsDeviceIdentifier());

				break;
			}

			// Logs SESSION_STOP and cancels both timers before flushing, so the stop event is
			// written out. The final request passes discardResults true, so its answer is not
			// applied.
			case MESSAGE_STOP_SESSION: {
				unsync_doStopSession();
				unsync_flushNow();
				mSessionStopCalled.set(true);
				mSessionID.set(null);

				unsync_sessionID(getAnalyticsDeviceIdentifier(), true);

				mut_appForeground = false;

				break;
			}

			case MESSAGE_LOG_EVT_EVENT: {
				unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, (JSONStringer) msg.obj);

				// After a stop, each late event is flushed at once instead of waiting for the next
				// heartbeat.
				if (mSessionStopCalled.get()) {
					unsync_flushNow();
				}

				break;
			}

			// Finishes the event with the GCS user id in place of mut_userId. A null payload is
			// skipped.
			case MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER: {
				LogEventWithGCSUser logEventWithGCSUser = (LogEventWithGCSUser) msg.obj;

				if (logEventWithGCSUser != null) {
					unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, logEventWithGCSUser.json, logEventWithGCSUser.userID);

					if (mSessionStopCalled.get()) {
						unsync_flushNow();
					}
				}
				break;
			}

			// Uses the user id resolved when the event was built, even when it is null, and
			// flushes the PPS stream at once.
			case MESSAGE_LOG_EVT_PINPOINT: {
				PSValueUpdate psValueUpdate = (PSValueUpdate) msg.obj;
				unsync_assertCanUpdatePSValue(psValueUpdate.userID, psValueUpdate.isDeviceValue, psValueUpdate.json);
				unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, psValueUpdate.json, psValueUpdate.userID);
				mPPSRecordStream.flush();
				break;
			}

			case MESSAGE_PPS_UPDATE_VALUE: {
				PSValueUpdate psValueUpdate = (PSValueUpdate) msg.obj;
				// An empty user id in the message falls back to the current mut_userId at handling
				// time.
				String userId = !TextUtils.isEmpty(psValueUpdate.userID) ? psValueUpdate.userID : mut_userId;

				unsync_assertCanUpdatePSValue(userId, psValueUpdate.isDeviceValue, psValueUpdate.json);
				unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, psValueUpdate.json, userId);
				mPPSRecordStream.flush();
				break;
			}

			case MESSAGE_LOG_MTU_EVENT: {
				JSONStringer result = (JSONStringer) msg.obj;

				unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, result);
				unsync_flushNow();
				break;
			}

			// The event is closed with mut_userId and saved to the PPS stream instead of the
			// analytics stream, then flushed.
			case MESSAGE_LOG_MTU_EVENT_TO_PENGUIN: {
				JSONStringer result = (JSONStringer) msg.obj;

				try {
					unsync_endJsonEvent(result, mut_userId);

					String json = result.toString();

					// if outside world requests mtu event to be sent to Penguin, use the old record stream instead
					mPPSRecordStream.saveRecord(mPPSStreamName, json);

					mPPSRecordStream.flush();

				} catch (JSONException exc) {
					throw Common.propagate(exc);
				}

				break;
			}

			case MESSAGE_PERFORMANCE_EVENT: {
				JSONStringer result = (JSONStringer) msg.obj;

				unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, result);
				unsync_flushNow();
				break;
			}

			case MESSAGE_HEARTBEAT: {
				unsync_heartbeat();
				break;
			}

			case MESSAGE_SESSION_ID: {
				unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
				break;
			}

			// Results arriving while in the background are ignored. A changed id triggers the
			// callback and a cache update. The session count rises only when the id differs from
			// the last persisted one: with "A" stored and "B" received, a count of 4 becomes 5,
			// and receiving "B" again leaves it at 5.
			case MESSAGE_SET_SESSION_ID: {
				if (mut_appForeground) {
					String sessionID = (String) msg.obj, previousSessionID;

					previousSessionID = mSessionID.getAndSet(sessionID);

					if (!TextUtils.equals(sessionID, previousSessionID)) {
						mLog.i("ID.SESSION.SET", "sessionID", sessionID);
						mCallback.onUpdateSessionId();
						sendDataToCacheService();
					}

					if (!TextUtils.equals(sessionID, readLastSessionID(mSharedPrefs))) {
						writeLastSessionID(mSharedPrefs, sessionID);

						long count = readSessionCount(mSharedPrefs);

						writeSessionCount(mSharedPrefs, count + 1);
					}
				}
				break;
			}

			case MESSAGE_SET_REVID: {
				// The payload is the map built by internal_setRevID, and the synced flag travels
				// in arg1.
				Map<String, String> configMap = (Map<String, String>) msg.obj;
				String revIDValue = configMap.get("revid");
				String platform = configMap.get("initialPlatform");
				boolean sync = (msg.arg1 != 0);

				// An empty revid is logged and ignored, so mRevID and the stored copy keep their
				// previous values.
				if (TextUtils.isEmpty(revIDValue)) {
					mLog.e("ID.REVID.ERROR", "e", "revID can't be empty");

				} else {
					// The in-memory pair is replaced even when the id is the same, so only the
					// synced flag may change. Persisting, caching and the orphan check run only
					// when the id itself changes.
					RevIDInfo oldRevIDInfo = mRevID.getAndSet(new RevIDInfo(revIDValue, sync));

					if (!TextUtils.equals(revIDValue, oldRevIDInfo.id)) {
						sendDataToCacheService();
						writeRevID(mSharedPrefs, revIDValue, sync, mAndroidId);
						mLog.i("ID.REVID.SET", "revID", revIDValue, "synced", sync);

						boolean withinSessionLimit = (readSessionCount(mSharedPrefs) <= mSessionLimitOrphanEvent);

						// An orphan event is sent only when an earlier unsynced id is replaced by
						// a synced one within the session limit. For example, a count of 3, a
						// limit of 5, an old unsynced "X_1" and a new synced "R9" log ORPHAN_REVID
						// with revid "X_1".
						if (!TextUtils.isEmpty(oldRevIDInfo.id) && (oldRevIDInfo.synced == false) && (sync == true) && (withinSessionLimit == true)) {
							mLog.i("ID.REVID.ORPHAN", "revID", revIDValue, "oldRevID", oldRevIDInfo.id);

							Map<String, Object> jsonData = new HashMap<String, Object>();

							jsonData.put("revid", oldRevIDInfo.id);
							jsonData.put("initialPlatform", platform);

							// Logged after mRevID is updated, so the event's top-level revid is
							// the new id while json_data holds the old one.
							unsync_doLogEvent("evt", null, "SDK", "ORPHAN_REVID", null, null, null, jsonData);
						}
					}
				}
				break;
			}

			case MESSAGE_DESTROY: {
				mCallback.onDestroy();
				break;
			}

			case MESSAGE_SET_USER_ID: {
				String userIdValue = (String) msg.obj;
				String previousUserId = mut_userId;

				mut_userId = userIdValue;

				// An unchanged user id does nothing further. A change reports it and logs the
				// player segmentation values, without the device values.
				if (!TextUtils.equals(userIdValue, previousUserId)) {
					mCallback.onUserIdChanged(mut_userId, getRevenueIdentifier());
					unsync_logDefaultSegmentationValues(userIdValue, mRuntimeConfig, false);
					sendDataToCacheService();
				}
				break;
			}

			case MESSAGE_LOG_CPU_EVENT: {
				Map<String, Object> jsonData = (Map<String, Object>) msg.obj;

				// cpu events are flushed at once instead of waiting for the next heartbeat.
				unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, jsonData);
				unsync_flushNow();
				break;
			}

			default: {
				mLog.e("ASYNC.MESSAGE.ERROR", "m", "Unknown message", "v", msg.what);
				break;
			}
		}
	}

	/**
	 * The callback must be set before the start message runs, because START_SESSION_REAL calls it.
	 * Queuing at the front makes the app start run before any events already posted.
	 */
	@Override
	public void init(IAnalyticsCallback callback) {
		mLog.i("GLUANALYTICS.INIT");

		mCallback = callback;

		sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START, 0));
	}

	@Override
	public void internal_logCpuEvent(Map<String, ?> jsonData)

	{
		sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT, jsonData));
	}

	/**
	 * Built on the caller's thread. When no user id is set yet and jsonData holds a
	 * gluCentralServicesUserID, the event is routed so that id becomes its uid.
	 */
	@Override
	public void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData)

	{
		JSONStringer result = beginJsonEvent("evt", name, st1, st2,
			st3, value, level, jsonData, LOG_EVENT_SOURCE_SDK);

		if ((mut_userId == null || TextUtils.isEmpty(mut_userId))) {
			String gcsUserId = ConfigUtil.getString(jsonData, "gluCentralServicesUserID");
			if (gcsUserId != null && !TextUtils.isEmpty(gcsUserId)) {
				sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER, new LogEventWithGCSUser(result, gcsUserId)));
				return;
			}
		}
		sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, result));
	}

	@Override
	public void internal_logEvent_adImpression(String name, String st1, String st2, String st3, BigDecimal usdValue, Long level, Map<String, ?> jsonData)

	{
		// The USD amount is written as the BigDecimal "v" value, with no conversion to cents.
		JSONStringer result = beginJsonEvent("evt", name, st1, st2, st3, usdValue, level, jsonData, LOG_EVENT_SOURCE_SDK);

		sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, result));
	}

	/**
	 * When a Unity version is configured, unity_ver is put into the caller's map, so jsonData must
	 * then be non-null and modifiable.
	 */
	@Override
	public void internal_perfEvent(String eventName, String eventSubType, String eventAction, String eventLocation, String eventResult, Map<String, Object> jsonData)

	{
		if (!TextUtils.isEmpty(mUnityVersion)) {
			jsonData.put("unity_ver", mUnityVersion);
		}

		JSONStringer result = beginJsonEvent("perf", eventName, eventSubType, eventAction, eventLocation, null, null, jsonData, LOG_EVENT_SOURCE_SDK);

		sendMessage(obtainMessage(MESSAGE_PERFORMANCE_EVENT, result));
	}

	/**
	 * The user id fallback is resolved at call time. The req_id hash covers both user and device
	 * ids, unlike createReqId, and it is not forwarded to mCallback. The name must be non-null.
	 */
	@Override
	public void internal_pinpointAttribute(String name, String value, String userId, Map<String, Object> jsonData) {

		try {
			String resolvedUserId;

			if (!TextUtils.isEmpty(userId)) {
				resolvedUserId = userId;
			} else {
				resolvedUserId = mut_userId;
			}

			String eventType = "mkt";

			// "mkt_event" has no entry in mExtraFields, so these events carry no extra PS fields.
			if (name.equals("event")) {
				eventType = "mkt_event";
			}

			JSONStringer result = beginJsonEvent(eventType, name, "MKT", "UPDATE", mPPSAppName, value, "string", jsonData, LOG_EVENT_SOURCE_SDK);

			String reqId = buildMarketingHash(getAnalyticsApplicationName(),
				resolvedUserId, name, "string", value,
				getAnalyticsDeviceIdentifier());

			CollectionUtil.putIfNotEmpty(result, "su", "upsert");

			CollectionUtil.putIfNotEmpty(result, "req_id", reqId);

			sendMessage(obtainMessage(MESSAGE_LOG_EVT_PINPOINT, new PSValueUpdate(result, resolvedUserId, false)));

		} catch (JSONException exc) {
			throw Common.propagate(exc);
		}
	}

	@Override
	public void internal_setRevID(String revid, String initialPlatform, boolean synced) {
		// The synced flag is sent separately as arg1 of 1 or 0.
		Map<String, Object> configMap = new HashMap<String, Object>();
		configMap.put("revid", revid);
		configMap.put("initialPlatform", initialPlatform);
		sendMessage(obtainMessage(MESSAGE_SET_REVID, synced ? 1 : 0, 0, configMap));
	}

	/**
	 * Converts the USD amount to cents for "v". An "ft" entry equal to the Integer 1 sends the
	 * event with no value; a Long 1 does not match equals(1).
	 */
	@Override
	public void internal_trackRevenueInUsd(double usdAmount, String st1, String st2, String st3, Map<String, ?> jsonData)

	{
		Long cents = Conversion.usdToCents(usdAmount);

		final String FTKEY = "ft";
		if (jsonData != null && jsonData.containsKey(FTKEY) && (jsonData.get(FTKEY).equals(1))) {
			// an "ft" flag of 1 sends the event without a revenue value
			cents = null;
		}

		JSONStringer result = beginJsonEvent("mtu", null, st1, st2, st3, cents, null, jsonData, LOG_EVENT_SOURCE_SDK);

		sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT, result));

		if (mSendPenguinMTU) {
			JSONStringer resultForPenguin;

			// The entries are copied into a new map so adding game_id does not change the caller's
			// jsonData.
			Map<String, Object> penguinJsonData = CollectionUtil.createMap();

			CollectionUtil.putAll(penguinJsonData, jsonData);

			penguinJsonData.put("game_id", mPPSAppName);

			resultForPenguin = beginJsonEvent("mtu", null, st1, st2, st3, cents, null, penguinJsonData, LOG_EVENT_SOURCE_SDK);

			sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT_TO_PENGUIN, resultForPenguin));
		}
	}

	/**
	 * Without a GCS user id the request id is also forwarded to mCallback. With one, it is only
	 * computed. The user id passed here may be empty, and the handler then falls back to
	 * mut_userId.
	 */
	@Override
	public void internal_updatePSValue(String userId, boolean isDeviceValue, String key, String mapKey, String type, String value, String operation, String gcsUserId)

	{
		String eventType = isDeviceValue ? "DPS" : "PPS";

		try {
			JSONStringer result = beginJsonEvent("p_eng", key, eventType, "UPDATE",
				mPPSAppName, value, type, null, LOG_EVENT_SOURCE_SDK);

			String reqId = TextUtils.isEmpty(gcsUserId) ? createReqIdAndForwardToGCS(eventType, userId, key, mapKey, type, value, operation)
				: createReqId(eventType, userId, key, type, value);

			CollectionUtil.putIfNotEmpty(result, "su", operation);

			CollectionUtil.putIfNotEmpty(result, "c", mapKey);

			CollectionUtil.putIfNotEmpty(result, "req_id", reqId);

			sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE, new PSValueUpdate(result, userId, isDeviceValue)));

		} catch (JSONException exc) {
			throw Common.propagate(exc);
		}
	}

	/**
	 * Client events are dropped silently when usage sharing is off, unless the name is in the
	 * critical list.
	 */
	@Override
	public void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData)

	{
		if (mUsageSharing || (mCriticalEventList != null && mCriticalEventList.contains(name))) {
			JSONStringer result = beginJsonEvent("evt", name, st1, st2,
				st3, value, level, jsonData, LOG_EVENT_SOURCE_CLIENT);

			sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, result));
		}
	}

	/**
	 * STOP_SESSION goes to the back of the queue, so events posted before pause are saved within
	 * the session.
	 */
	@Override
	public void onPause()
	{
		mLog.i("LIFECYCLE.PAUSE");

		sendEmptyMessage(MESSAGE_STOP_SESSION);

		if (mPerformance != null) {
			mPerformance.onPause();
		}
	}

	@Override
	public void onResume()
	{
		mLog.i("LIFECYCLE.RESUME");

		// A resume skips identifier resolution, because arg1 is not ARG1_APP_START.
		sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME, 0));

		if (mPerformance != null) {
			mPerformance.onResume();
		}
	}

	@Override
	public PerfMeasure perfGetValues()

	{
		// With no performance module, default measures are returned and sampling reports false.
		if (mPerformance == null) {
			return new PerfMeasure();
		} else {
			return mPerformance.perfGetValues();
		}
	}

	@Override
	public boolean perfSampleAction(String placement, int action)

	{
		boolean wouldLog = false;

		if (mPerformance != null) {
			wouldLog = mPerformance.perfSampleAction(placement, action);
		}

		return wouldLog;
	}

	@Override
	public void perfSampleEnd(String placement, Map<String, ?> userData)

	{
		if (mPerformance != null) {
			mPerformance.perfSampleEnd(placement, userData);
		}
	}

	@Override
	public void perfSampleStart(String placement, int type, Map<String, ?> userData)

	{
		if (mPerformance != null) {
			mPerformance.perfSampleStart(placement, type, userData);
		}
	}

	/**
	 * Runs on the caller's thread. Each change is stored with apply and logged as a PRIVACY event
	 * through internal_logEvent, whose SDK source is not gated by usage sharing. A missing flag
	 * value falls back to true.
	 */
	@Override
	public void setCustomProperties(Map<String, Object> properties)
	{
		// set runtime configuration properties in the map which will take effect immediately (as early as possible)
		// currently allowed: usageSharing, internalTargetedAds
		boolean usageSharingVal = false;
		boolean targetedAdsVal = false;
		if (properties != null) {
			if(properties.containsKey(KEY_USAGE_SHARING)) {
				usageSharingVal = ConfigUtil.getBoolean(properties, KEY_USAGE_SHARING, true);
				mUsageSharing = usageSharingVal;

				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putBoolean(KEY_USAGE_SHARING, mUsageSharing);
				editor.apply();

				internal_logEvent(null, "PRIVACY", usageSharingVal?"USAGE_SHARING_ENABLED":"USAGE_SHARING_DISABLED", null, null, null, null);
			}

			// Ignored once short-circuited. The callback fires only when a value was stored before
			// and it changes: stored true then set false fires with false, while a first-ever set
			// does not fire.
			if (properties.containsKey(KEY_INTERNAL_TARGETED_ADS) && !mShortcircuitEATargetedMarketing) {
				boolean previousExists = mSharedPrefs.contains(KEY_INTERNAL_TARGETED_ADS);
				boolean previousValue = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);

				targetedAdsVal = ConfigUtil.getBoolean(properties, KEY_INTERNAL_TARGETED_ADS, true);
				mInternalTargetedAds = targetedAdsVal;

				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putBoolean(KEY_INTERNAL_TARGETED_ADS, mInternalTargetedAds);
				editor.apply();

				// Saved straight to the PPS stream from this thread, with a null user id, as a
				// device value.
				unsync_doUpdatePSValue(null, true, KEY_INTERNAL_TARGETED_ADS, null, "bool", mInternalTargetedAds ? "true" : "false", "upsert");

				internal_logEvent(null, "PRIVACY", targetedAdsVal?"INTERNAL_TARGETED_ADS_ENABLED":"INTERNAL_TARGETED_ADS_DISABLED", null, null, null, null);

				if (previousExists && previousValue != mInternalTargetedAds) {
					mCallback.internalTargetedAdsChanged(mInternalTargetedAds);
				}
			}
		}
	}

	/**
	 * Goes through setCustomProperties, so the short-circuit flag still applies.
	 */
	@Override
	public void setEATargetedMarketing(boolean targetedMarketing) {
		Map<String, Object> changes = new HashMap<String, Object>();
		changes.put(GluAnalytics.KEY_INTERNAL_TARGETED_ADS, targetedMarketing);

		this.setCustomProperties(changes);
	}

	/**
	 * Stored as seconds. Read back by unsync_getLastLaunchTime.
	 */
	private void unsync_cacheLaunchTime() {
		long ts = timestampSec();
		mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, ts).apply();
	}

	@Override
	public void setUserIdentifier(String userId)

	{
		mLog.i("ID.USER.SET", "userID", userId);
		sendMessage(obtainMessage(MESSAGE_SET_USER_ID, userId));
	}

	/**
	 * Nothing in this class clears the flag again.
	 */
	@Override
	public void shortcircuitEATargetedMarketingOff() {
		mShortcircuitEATargetedMarketing = true;
	}

	/**
	 * Logs apa once until the installed flag is stored, then a cpu event with identifiers and
	 * APP_START with the connection type. It starts the geo lookup if enabled and finally records
	 * the launch time. Because segmentation runs after this, deviceLastLaunchTimestamp reports the
	 * current launch.
	 */
	private void unsync_doAppStart() {
		boolean appInstalled = false;

		try {
			appInstalled = mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED, false);

		} catch (RuntimeException exc) {
			mLog.e("LIFECYCLE.INIT.ERROR", "m", "bad-boolean-property", "k", SPKEY_APP_INSTALLED, "e", exc);
		}

		if (appInstalled == false) {
			unsync_doLogEvent("apa", null, null, null, null, null, null, null);

			mSharedPrefs.edit().putBoolean(SPKEY_APP_INSTALLED, true).apply();
		}

		// Cloned so the shared partial map stays unchanged between launches.
		Map<String, Object> cpuMap = CollectionUtil.shallowClone(mPartialCpuData);

		CollectionUtil.putIfNotEmpty(cpuMap, "idfa", mGoogleAdvertisingId);
		CollectionUtil.putIfNotEmpty(cpuMap, "android_id", mAndroidId);
		CollectionUtil.putIfNotEmpty(cpuMap, "asid", mAppSetId);

		Map<String, Object> jsonDataMap = CollectionUtil.createMap();

		CollectionUtil.putIfNotEmpty(jsonDataMap, "conn_type", mNetworkReachability.getNetworkType());

		unsync_doLogEvent("cpu", null, null, null, null, null, null, cpuMap);
		unsync_doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, jsonDataMap);

		if (mSendGeoEvent){
			unsync_logGeoInfoAsync(mGeoLookUpUrl);
		}
		unsync_cacheLaunchTime();
	}

	/**
	 * Builds and finishes the event at once with the current mut_userId and the SDK source. It
	 * does not flush.
	 */
	private void unsync_doLogEvent(String eventType, String eventName, String source, String eventAction, String eventLocation, Long value, Long level, Map<String, ?> jsonData)

	{
		JSONStringer result = beginJsonEvent(eventType, eventName, source, eventAction, eventLocation, value, level, jsonData, LOG_EVENT_SOURCE_SDK);

		unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, result);
	}

	/**
	 * Removing both pending timers stops heartbeats and session requests while paused.
	 */
	private void unsync_doStopSession() {
		unsync_doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);

		removeMessages(MESSAGE_HEARTBEAT);
		removeMessages(MESSAGE_SESSION_ID);
	}

	/**
	 * Builds the PS update, which also forwards its request id to mCallback, then saves it to the
	 * PPS stream with the given user id.
	 */
	private void unsync_doUpdatePSValue(String userId, boolean isDeviceValue, String key, String mapKey, String type, String value, String operation)

	{
		JSONStringer result = beginUpdatePSValue(isDeviceValue, key, mapKey, type, value, operation);

		unsync_assertCanUpdatePSValue(userId, isDeviceValue, result);
		unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, result, userId);
	}

	/**
	 * Adds the identifiers current at this moment and closes the object. It must run exactly once
	 * per event, because no key can be added after endObject.
	 */
	private void unsync_endJsonEvent(JSONStringer js, String userIdValue)

	throws JSONException {
		CollectionUtil.putIfNotEmpty(js, "s", getAnalyticsDeviceIdentifier());
		CollectionUtil.putIfNotEmpty(js, "revid", getRevenueIdentifier());
		CollectionUtil.putIfNotEmpty(js, "uid", userIdValue);
		CollectionUtil.putIfNotEmpty(js, "sess_id", getSessionIdentifier());
		js.endObject();
	}

	private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer streamJson)

	{
		// Uses mut_userId at handling time as the uid.
		unsync_endJsonEventAndLog(recordStream, streamName, streamJson, mut_userId);
	}

	private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer streamJson, String userId) {
		String json;

		try {
			unsync_endJsonEvent(streamJson, userId);

			json = streamJson.toString();

		} catch (JSONException exc) {
			throw Common.propagate(exc);
		}

		recordStream.saveRecord(streamName, json);
	}

	private void unsync_flushNow() {
		mPPSRecordStream.flush();
		mAnalyticsRecordStream.flush();
	}

	/**
	 * Returns null when no launch was ever stored, which is different from 0.
	 */
	private Long unsync_getLastLaunchTime() {
		Long result = null;
		if (mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP)) {
			result = mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0);
		}

		return result;
	}

	private void unsync_heartbeat() {
		unsync_doLogEvent("pgr", null, null, null, null, null, null, null);

		unsync_scheduleHeartbeat();

		unsync_flushNow();
	}

	/**
	 * Player values are logged only when userId is non-empty. Device values are logged only when
	 * addDevice is set, and also carry userId. Install timestamps are skipped when the package
	 * lookup failed. The PPS stream is flushed at the end.
	 */
	private void unsync_logDefaultSegmentationValues(String userId, Map<String, Object> runtimeConfig, boolean addDevice) {

		boolean isPlayerLoggedIn = !TextUtils.isEmpty(userId);
		Long firstInstallTime = getFirstInstallTime();

		if (isPlayerLoggedIn) {
			unsync_doUpdatePSValue(userId, false, "AndroidPlayer", null, "bool", "true", "insert");

			unsync_doUpdatePSValue(userId, false, "AppVersion", null, "version", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");

			if (firstInstallTime != null) {
				unsync_doUpdatePSValue(userId, false, "installTimestamp", null, "timestamp", String.valueOf(firstInstallTime), "insert");
			}
		}

		if (addDevice) {
			unsync_doUpdatePSValue(userId, true, "deviceMake", null, "string", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"), "upsert");

			unsync_doUpdatePSValue(userId, true, "deviceModel", null, "string", ConfigUtil.getString(runtimeConfig, "deviceModel"), "upsert");

			unsync_doUpdatePSValue(userId, true, "deviceOS", null, "string", ConfigUtil.getString(runtimeConfig, "osVersion"), "upsert");
			unsync_doUpdatePSValue(userId, true, "deviceCarrier", null, "string", ConfigUtil.getString(runtimeConfig, "carrierName"), "upsert");
			unsync_doUpdatePSValue(userId, true, "deviceAppVersion", null, "version", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");

			unsync_doUpdatePSValue(userId, true, "devicePlatform", null, "string", "ANDROID", "upsert");

			if (firstInstallTime != null) {
				unsync_doUpdatePSValue(userId, true, "deviceInstallTimestamp", null, "timestamp", String.valueOf(firstInstallTime), "insert");
			}

			Long lastLaunchTimestamp = unsync_getLastLaunchTime();

			if (lastLaunchTimestamp != null) {
				unsync_doUpdatePSValue(userId, true, "deviceLastLaunchTimestamp", null, "timestamp", String.valueOf(lastLaunchTimestamp), "upsert");
			}

		}

		mPPSRecordStream.flush();
	}

	/**
	 * The query is built on the handler thread from the identifiers at this moment. The request
	 * runs on the executor. A response missing ipaddress or isocode throws and is logged by the
	 * catch-all.
	 */
	private void unsync_logGeoInfoAsync(final URL geoLookUpUrl)
	{
		// the lookup request runs asynchronously on the executor

		final String analyticsDeviceIdentifier = getAnalyticsDeviceIdentifier();
		final String analyticsRevenueIdentifier = getRevenueIdentifier();

		// Parameters with an empty value are left out of the query.
		Uri.Builder builder = Uri.parse(geoLookUpUrl.toString()).buildUpon();

		if(!TextUtils.isEmpty(analyticsDeviceIdentifier)){
			builder.appendQueryParameter("s", analyticsDeviceIdentifier);
		}

		if(!TextUtils.isEmpty(mut_userId)){
			builder.appendQueryParameter("playerId", mut_userId);
		}

		if(!TextUtils.isEmpty(mAppName)) {
			builder.appendQueryParameter("gameName", mAppName);
		}

		if(!TextUtils.isEmpty(analyticsRevenueIdentifier)) {
			builder.appendQueryParameter("revId",analyticsRevenueIdentifier);
		}

		if(!TextUtils.isEmpty(mPPSAppName)) {
			builder.appendQueryParameter("gameId",mPPSAppName);
		}

		final URL url;

		try {
			url = new URL(builder.build().toString());

		} catch (MalformedURLException exc) {
			throw Common.propagate(exc);
		}

		mExecutor.execute(new Runnable() {
			public void run() {
				HttpsURLConnection conn = null;

				try {
					conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

					configureConnection(conn);
					conn.connect();

					String body = readBodyAsString(conn);

					Map<String, Object> resultMap = CollectionUtil.parseJsonObject(body);

					String ipAddress = resultMap.get("ipaddress").toString();
					String isoCode = resultMap.get("isocode").toString();

					StringStore.set(StringStore.Key.LOCATION_IP_ADDRESS,ipAddress);
					StringStore.set(StringStore.Key.LOCATION_ISO_CODE,isoCode);

					mGeoLocation.set(new GeoLocation(ipAddress,isoCode));
					mLog.i("GeoLocation", "IP", ipAddress, "Country", isoCode);
					mLog.i("HTTP.GEO_PUBLISH.OK", "url", url);

				} catch (IOException exc) {
					// Host-resolution failures are logged at info level and other I/O errors at
					// error level.
					Throwable cause = Common.unknownHostCause(exc);

					if (cause != null) {
						mLog.i("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", cause.getMessage());

					} else {
						mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", exc);
					}

				} catch (Exception exc) {
					mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", exc);

				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private void unsync_scheduleHeartbeat()

	{
		// Removed first so at most one heartbeat is pending.
		removeMessages(MESSAGE_HEARTBEAT);

		sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
	}

	/**
	 * A session id is accepted only when the HTTP status is 200 and the body's status.code is
	 * 2000. It is posted back rather than set here, so the foreground check and session counting
	 * run on the handler thread.
	 */
	private void unsync_sessionID(final String deviceID, final boolean discardResults)

	{
		mExecutor.execute(new Runnable() {
			public void run() {
				HttpsURLConnection conn = null;

				URL url = null;

				try {
					url = buildSessionIDURL(deviceID);

					conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

					configureConnection(conn);

					conn.connect();

					int status = conn.getResponseCode();

					if (status != HttpURLConnection.HTTP_OK) {
						mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", "status: " + status);
					} else {
						String body = readBodyAsString(conn);

						Map<String, Object> resultMap = CollectionUtil.parseJsonObject(body);

						long statusCode = ConfigUtil.getLong(resultMap, "status.code");

						if (statusCode != 2000) {
							String errorMessage = ConfigUtil.getString(resultMap, "status.errorMessage");

							mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "status.code", statusCode, "e", errorMessage);

						} else {
							mLog.v("HTTP.GET_SESSION.OK", "url", url);

							if (!discardResults) {
								String sessionID = ConfigUtil.getString(resultMap, "data.sessionId");

								sendMessage(obtainMessage(MESSAGE_SET_SESSION_ID, sessionID));
							}
						}
					}

				} catch (IOException exc) {
					Throwable cause = Common.unknownHostCause(exc);

					if (cause != null) {
						mLog.i("HTTP.GET_SESSION.ERROR", "url", url, "e", cause.getMessage());

					} else {
						mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", exc);
					}

				} catch (Exception exc) {
					mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", exc);

				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private void unsync_sessionIDStart(String deviceID)

	{
		// kicks off a session request, requests another later, and caches it on successful request
		unsync_sessionID(deviceID, false);
		// Removing first avoids a second timer when this is reached from both START_SESSION_REAL
		// and the periodic message.
		removeMessages(MESSAGE_SESSION_ID);

		sendEmptyMessageDelayed(MESSAGE_SESSION_ID, SESSION_ID_PERIOD_MS);
	}

	private static String upperCase(String input)

	{
		// Locale.ENGLISH keeps the result independent of the device locale.
		return (input != null ? input.toUpperCase(Locale.ENGLISH) : null);
	}

	/**
	 * A null value removes both keys. Otherwise the id and its checksum, tied to the android id,
	 * are written together.
	 */
	private static void writeAnalyticsDeviceIdentifier(SharedPreferences sharedPrefs, String value, String androidId)

	{
		SharedPreferences.Editor editor = sharedPrefs.edit();

		if (value == null) {
			editor.remove(SPKEY_DEVICE_ID).remove(SPKEY_DEVICE_ID_CHECKSUM);
		} else {
			String verifyStr = analyticsDeviceIdentifierVerifyString(value, androidId);

			String encryptedValue = hmacSHA256(verifyStr, PWD_CRYPTO_CHECKSUM);

			editor.putString(SPKEY_DEVICE_ID, value).putString(SPKEY_DEVICE_ID_CHECKSUM, encryptedValue);
		}

		editor.apply();
	}

	public static void writeLastSessionID(SharedPreferences sharedPrefs, String sessionID)

	{
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString(SPKEY_SESSION_ID, sessionID);

		editor.apply();
	}

	/**
	 * A null revID removes all three keys. Otherwise the id, the flag and a checksum over both
	 * plus the android id are written together.
	 */
	private static void writeRevID(SharedPreferences sharedPrefs, String revID, boolean syncedValue, String androidId)

	{
		SharedPreferences.Editor editor = sharedPrefs.edit();

		if (revID == null) {
			editor.remove(SPKEY_REVID).remove(SPKEY_REVID_CHECKSUM).remove(SPKEY_REVID_SYNCED);

		} else {
			String verifyStr = revIDVerifyString(revID, syncedValue, androidId);

			String encryptedValue = hmacSHA256(verifyStr, PWD_CRYPTO_CHECKSUM);

			editor.putString(SPKEY_REVID, revID).putBoolean(SPKEY_REVID_SYNCED, syncedValue).putString(SPKEY_REVID_CHECKSUM, encryptedValue);
		}

		editor.apply();
	}

	private static void writeSessionCount(SharedPreferences sharedPrefs, long count)

	{
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putLong(SPKEY_SESSION_COUNT, count);

		editor.apply();
	}

	/**
	 * Sets targeted ads back to true through setCustomProperties, so it has no effect once
	 * short-circuited.
	 */
	@Override
	public void userAgedUp() {
		Map<String,Object> changes = new HashMap<String, Object>();
		changes.put(GluAnalytics.KEY_INTERNAL_TARGETED_ADS, true);
		this.setCustomProperties(changes);
	}

	// -------------- INNER CLASSES --------------

	private static class DeviceIdInfo {
		public final String deviceId;
		/**
		 * A label for where the id came from, such as "sharedPreferences" or "uuid". It is logged
		 * and passed to onInit.
		 */
		public final String source;

		public DeviceIdInfo(String deviceId, String source)

		{
			this.deviceId = deviceId;
			this.source = source;
		}
	}

	/**
	 * Carries a finished-to-be event together with the GCS user id that replaces mut_userId as its
	 * uid.
	 */
	private static class LogEventWithGCSUser {
		public final JSONStringer json;
		public final String userID;

		public LogEventWithGCSUser(JSONStringer json, String userID)

		{
			this.json = json;
			this.userID = userID;
		}
	}

	/**
	 * Payload for the PS and pinpoint messages. userID may be empty or null, and isDeviceValue
	 * picks which identifier the handler checks.
	 */
	private static class PSValueUpdate {
		public final JSONStringer json;

		public final String userID;
		public final boolean isDeviceValue;

		public PSValueUpdate(JSONStringer json, String userID, boolean isDeviceValue)

		{
			this.json = json;
			this.userID = userID;
			this.isDeviceValue = isDeviceValue;
		}
	}

	/**
	 * Immutable pair replaced as a whole through mRevID, so readers always see an id and a synced
	 * flag that belong together.
	 */
	private static class RevIDInfo {
		public final String id;
		public final boolean synced;

		public RevIDInfo(String id, boolean synced)

		{
			this.id = id;
			this.synced = synced;
		}
	}
}
