/*
 * Builds the advertising object the app uses, which starts empty and is filled in from a JSON
 * configuration on a background thread. createAdvertising parses the config, returns a
 * QueuingAdvertising at once, and later calls doCreateQueuingAdvertising, either directly or each
 * time the event-bus config getter delivers an updated config. doCreateAdvertising picks the ad
 * SDKs from the "components" section and the privacy flags, builds the per-component managers
 * (interstitial, rewarded interstitial, offer wall, native ad) and installs them on an
 * AdvertisingImpl. The result is wrapped in a proxy chain that the instance keeps in mProxies and
 * reuses across reconfigurations.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.max.EAMax;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * One factory instance keeps the proxy chain in mProxies, so the factory holds state shared by
 * every reconfiguration started from its latest createAdvertising call.
 */
public class GluAdsFactory {
    private static final String CONSENT_NO = "0";
    private static final String CONSENT_YES = "1";

    /**
     * Logger shared by every creation step, including callbacks that run later on other threads.
     */
    private final YLogger log = YLoggerFactory.getLogger(getClass());
    /**
     * Proxy chain reused across reconfigurations of one createAdvertising call. createAdvertising
     * resets it to null, and the first doCreateAdvertising run (or its privacy action) fills it
     * through createProxies.
     */
    private List<AdvertisingProxy> mProxies = null;

    /**
     * Builds a new list on each call, in the order the privacy action scans it to decide which
     * mediation SDK is needed. That order matters because the scan stops at its first decisive
     * match.
     */
    private static List<String> componentTypes() {
        List<String> componentTypes = new ArrayList<>();
        componentTypes.add("rewardedInterstitial");
        componentTypes.add("interstitial");
        componentTypes.add("offerWall");
        componentTypes.add("banner");
        return componentTypes;
    }

    /**
     * Thin wrappers over ConfigUtil that return the "components", "disabled" and "sdk" sub-maps of
     * the parsed config, or null when a section is absent.
     */
    @Nullable
    private static Map<String, Object> configComponents(@NonNull final Map<String, Object> config) {
        return ConfigUtil.configComponents(config);
    }

    @Nullable
    public static Map<String, Object> configDisabled(@NonNull final Map<String, Object> config) {
        return ConfigUtil.configDisabled(config);
    }

    @Nullable
    private static Map<String, Object> configSdk(@NonNull final Map<String, Object> config) {
        return ConfigUtil.configSdk(config);
    }

    /**
     * Reads the "banner" component type and logs it as disabled when it is empty, or as an
     * unsupported type otherwise. In both cases it returns null, so no banner handler is ever
     * installed.
     */
    @Nullable
    private IAdvertising createBannerOrDie(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, @NonNull final KillSwitch killSwitch, @NonNull final DebugSettings debugSettings, final boolean isTablet, @NonNull final CustomSettings customSettings) {
        String type = ConfigUtil.getString(configComponents(config), "banner");
        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, "banner", "enabled", false);
            return null;
        }

        YLoggers.componentConfiguration(log, "banner", "l", "gluAds", "i", "unsupportedType", "v", type);

        return null;
    }

    /**
     * Chooses the interstitial manager from the "interstitial" component type and the privacy
     * status. It returns null when there is no privacy status or no type, and for any unknown
     * type. It throws IllegalConfigurationException when the chosen SDK is disabled in config, and
     * doCreateQueuingAdvertising turns that into a destroyed QueuingAdvertising.
     */
    @Nullable
    private IAdvertising createInterstitialOrDie(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @NonNull final KillSwitch killSwitch, @NonNull final DebugSettings debugSettings, final boolean isTablet, @Nullable final CustomSettings customSettings, final PrivacyStatus privacyStatus) {
        // privacyStatus is null whenever privacy flags are not taken from the runtime config (see
        // privacyStatusInRTConfig), so in that mode no interstitial is created here.
        if (privacyStatus == null) {
            log.d("Can't create Interstitial component since the privacy status is null");
            return null;
        }

        String type = ConfigUtil.getString(configComponents(config), "interstitial");
        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, "interstitial", "enabled", false);
            return null;
        }

        // Under-age and teen users always get the ironSource manager, even when the type is "max".
        // For example, type "max" with teenUser=true still takes this branch and checks the
        // "ironSource" and "ironSourceInterstitial" disabled keys.
        if (TextUtils.equals(type, "ironSource") || privacyStatus.underAgeUser || privacyStatus.teenUser){
            if (isComponentDisabled(config, "ironSource", "interstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            return EAIronSource.createIronSourceInterstitialManager(activityGetter, config, isTablet);
        }else if (TextUtils.equals(type, "max") || TextUtils.equals(type, "appLovin") || TextUtils.equals(type, "moPub")) {
            // "max", "appLovin" and "moPub" are all served by the MAX manager. Only the "max" and
            // "maxInterstitial" disabled keys are checked here.
            if (isComponentDisabled(config, "max", "interstitial")) {
                throw new IllegalConfigurationException("max is disabled.");
            }
            // The MAX manager gets an event bus only when the bus is connected and
            // "rewardedInterstitialCrossPromoBlocked" is not set under "disabled". Otherwise it
            // gets null.
            GluEventBus eventBus = eventBus(config);
            if (eventBus != GluEventBus.DISCONNECTED && !ConfigUtil.getBoolean(configDisabled(config), "rewardedInterstitialCrossPromoBlocked", false)) {
                eventBus = eventBus;
            } else {
                eventBus = null;
            }
            return EAMax.createInterstitialManager(activityGetter, config, isTablet, eventBus);
        }

        YLoggers.componentConfiguration(log, "interstitial", "l", "gluAds", "i", "unsupportedType", "v", type);
        return null;
    }

    /**
     * Builds the offer wall, which is always backed by Tapjoy. Returns null when no type is set or
     * Tapjoy is disabled, and throws for any type outside the three accepted names.
     */
    @Nullable
    private IAdvertising createOfferWallOrDie(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, @NonNull final KillSwitch killSwitch, @NonNull final DebugSettings debugSettings, final boolean isTablet, final LoadingScreen loadingScreen, @Nullable final CustomSettings customSettings) {
        // Disabling is checked with the keys "tapjoy" and "tapjoyOfferWall" in the "disabled" map,
        // whatever the configured type is.
        String type = ConfigUtil.getString(configComponents(config), "offerWall");
        if (TextUtils.isEmpty(type) || isComponentDisabled(config, "tapjoy", "offerWall")) {
            YLoggers.componentConfiguration(log, "offerWall", "enabled", false);
            return null;
        }

        // "moPub" and "fyber" are accepted as offer-wall types but are routed to the same Tapjoy
        // manager as "tapjoy".
        if (TextUtils.equals(type, "tapjoy") || TextUtils.equals(type, "moPub") || TextUtils.equals(type, "fyber")) {
            YLoggers.componentConfiguration(log,"offerWall", "l", "gluAds", "v", type);
            return createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet, customSettings);
        }

        YLoggers.componentConfigurationError(log, "offerWall", "l", "gluAds", "e", "unsupportedType", "v", type);
        throw new IllegalConfigurationException("Unsupported offerWall type: " + type + ".");
    }

    /**
     * The chain currently holds one SuppressionRulesProxy, built with the initialization timestamp
     * of the createAdvertising call. wireProxies later points it at the advertising object it
     * should wrap.
     */
    private static List<AdvertisingProxy> createProxies(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, final @NonNull Long timestamp) {
        return Arrays.<AdvertisingProxy>asList(
                new SuppressionRulesProxy(activityGetter, config, timestamp)
        );
    }

    /**
     * Same routing as createInterstitialOrDie, for the "rewardedInterstitial" component. The MAX
     * path also checks the "appLovin" and "appLovinRewardedInterstitial" disabled keys, and the
     * result is the MAX RV manager.
     */
    @Nullable
    private IAdvertising createRewardedInterstitialOrDie(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, @NonNull final KillSwitch killSwitch, @NonNull final DebugSettings debugSettings, final boolean isTablet, @NonNull final CustomSettings customSettings, final PrivacyStatus privacyStatus) {
        if (privacyStatus == null) {
            log.d("Can't create rewarded interstitial component since the privacy status is null");
            return null;
        }

        String type = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "enabled", false);
            return null;
        }

        // Under-age or teen status forces ironSource here too, so a "max" configuration is served
        // by ironSource for those users.
        if (TextUtils.equals(type, "ironSource") || privacyStatus.underAgeUser || privacyStatus.teenUser){
            if (isComponentDisabled(config, "ironSource", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            return EAIronSource.createIronSourceRewardedInterstitialManager(activityGetter, config, isTablet);
        } else if (TextUtils.equals(type, "max") || TextUtils.equals(type, "appLovin") || TextUtils.equals(type, "moPub")) {
            // Two separate disabled checks run here. With config {"disabled":{"appLovin":true}}
            // the "max" check passes, and the second check throws "appLovin is disabled.".
            if (isComponentDisabled(config, "max", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("MAX is disabled.");
            }
            if (isComponentDisabled(config, "appLovin", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("appLovin is disabled.");
            }
            // The event bus rule is the same as for interstitials: null when the bus is
            // disconnected or cross promotion of rewarded interstitials is blocked.
            GluEventBus eventBus = eventBus(config);
            if (eventBus != GluEventBus.DISCONNECTED && !ConfigUtil.getBoolean(configDisabled(config), "rewardedInterstitialCrossPromoBlocked", false)) {
                eventBus = eventBus;
            } else {
                eventBus = null;
            }
            return EAMax.createRVManager(activityGetter, config, isTablet, eventBus);
        }

        YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "i", "unsupportedType", "v", type);
        return null;
    }

    /**
     * Starts the Tapjoy SDK and returns a Future that reports its state. The Future fails with
     * DisabledException when Tapjoy or the API is disabled. It completes with "tapjoy" right away
     * when no SDK key is configured, and otherwise completes or fails from the connect callback.
     * The caller stores it as killSwitch.tapjoyEnabled.
     */
    @NonNull
    private Future<?> createTapjoy(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, @NonNull final CustomSettings customSettings, final boolean isDebug, final PrivacyStatus privacyStatus, @NonNull final AdvertisingImpl advertisingImpl) {
        log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());

        Map<String, Object> disabled = configDisabled(config);
        String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        final Activity activity = Common.call(activityGetter);

        // A new TapjoyConnectState is assigned before any early return.
        // createTapjoyOfferWallManager sets its listener on this object, so createTapjoy must run
        // before createOfferWallOrDie.
        customSettings.tapjoyConnectState = new TapjoyConnectState();
        // When Tapjoy is disabled, its privacy entry is still broadcast as "disabled" with no
        // action, so privacy listeners see a final state for it.
        if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l","gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, advertisingImpl);
            return disabledFuture();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l","gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, advertisingImpl);
            return disabledFuture();
        }

        // The privacy stage is marked "started" before the privacy action is registered. The
        // action applies the consent flags to Tapjoy's privacy policy.
        advertisingImpl.updatePrivacyStage("tapjoy", "started");
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added",
                new IAction1<PrivacyStatus>() {
                    @Override
                    public void apply(PrivacyStatus privacyStatus) {
                        TJPrivacyPolicy tjPrivacyPolicy = Tapjoy.getPrivacyPolicy();
                        // GDPR consent is pushed only when GDPR applies. Consent becomes
                        // TJStatus.TRUE or FALSE, and the subject-to-GDPR flag is set to TRUE.
                        if (privacyStatus.gdprApplies) {
                            log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                            log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");

                            tjPrivacyPolicy.setUserConsent(privacyStatus.hasConsent ? TJStatus.TRUE : TJStatus.FALSE);
                            tjPrivacyPolicy.setSubjectToGDPR(TJStatus.TRUE);
                        }

                        // These are IAB US Privacy strings: "1YY-" for opted out, "1YN-" for not
                        // opted out, and "1---" when CCPA does not apply.
                        if (privacyStatus.ccpaApplies) {
                            tjPrivacyPolicy.setUSPrivacy(privacyStatus.ccpaOptOut ? "1YY-" : "1YN-");

                            if (isDebug) {
                                log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                            }
                        } else {
                            tjPrivacyPolicy.setUSPrivacy("1---");
                        }

                        // The under-age flag drives both the below-consent-age flag and the
                        // opt-out of the advertising ID.
                        tjPrivacyPolicy.setBelowConsentAge(privacyStatus.underAgeUser ? TJStatus.TRUE : TJStatus.FALSE);
                        Tapjoy.optOutAdvertisingID(activity, privacyStatus.underAgeUser);
                    }
                }, advertisingImpl);

        // With an empty SDK key, Tapjoy.connect is never called. The Future still succeeds, so the
        // kill switch treats Tapjoy as available.
        final Futures.SettableFuture result = Futures.settable();
        if (TextUtils.isEmpty(sdkKey)) {
            result.set("tapjoy");
            return result;
        }

        // Logging in the SDK follows the debug flag, which the caller takes from the "debug.all"
        // sdk setting.
        final Hashtable<String, Object> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", isDebug);
        // connect runs on the UI thread. The connect state is set to true first, so the offer-wall
        // listener can see a connect in progress.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                customSettings.tapjoyConnectState.set(true);
                // Both callbacks complete the Future, set the connect state back to false and
                // clear its listener. After a connect attempt the offer-wall manager is no longer
                // notified through this state.
                Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
                    @Override
                    public void onConnectFailure(int code, String m) {
                        // The failure code and message are folded into the exception that fails
                        // the Future, so callers of killSwitch.tapjoyEnabled see them.
                        Exception exception = new Exception("Tapjoy SDK is not initialized. code=" + code + ", m=" + m);
                        YLoggers.sdkConfigurationError(log, "tapjoy", "l", "gluAds", "e", exception);
                        result.setException(exception);
                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false, "tj-c", code, "tj-m", m);
                        customSettings.tapjoyConnectState.set(false);
                        customSettings.tapjoyConnectState.setListener(null);
                    }

                    @Override
                    public void onConnectSuccess() {
                        YLoggers.sdkConfiguration(log, "tapjoy", "l","gluAds", "enabled", true);
                        // On success the Future completes before the session starts. Debug mode,
                        // the current activity and the session are then applied in that order.
                        result.set("tapjoy");
                        Tapjoy.setDebugEnabled(isDebug);
                        Tapjoy.setActivity(activity);
                        Tapjoy.startSession();
                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
                        customSettings.tapjoyConnectState.set(false);
                        customSettings.tapjoyConnectState.setListener(null);
                    }
                });
            }
        });
        return result;
    }

    /**
     * Builds the Tapjoy offer-wall manager from the "tapjoy.offerWallPlacementMapping" sdk map,
     * using its tablet variant when isTablet is true. Throws when the mapping is missing or empty.
     */
    @Nullable
    private IAdvertising createTapjoyOfferWallManager(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, @Nullable final LoadingScreen loadingScreen, final boolean isTablet, @Nullable final CustomSettings customSettings) {
        // When the API is not enabled, a DummyAdvertising is returned instead of a manager, and no
        // placements are read.
        if (!AdvertisingUtil.isAPIEnabled()) {
            return new DummyAdvertising();
        }

        Map<String, Object> offerWallPlacements = ConfigUtil.getConfigMapVariant(configSdk(config), "tapjoy.offerWallPlacementMapping", isTablet, null);
        if (Common.isEmpty(offerWallPlacements)) {
            throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
        }

        // The "*" entry is taken out as the default placement. For example,
        // {"*":"p0","store":"p1"} gives placements {"store":"p1"} with default "p0", and without
        // "*" the default is null.
        Map<String, String> placements = Common.mapSSFromConfig(offerWallPlacements);
        String defaultPlacement = placements.remove("*");
        TapjoyOfferWallManager offerWallManager = new TapjoyOfferWallManager(activityGetter, placements, defaultPlacement, loadingScreen);

        // This needs customSettings.tapjoyConnectState set by createTapjoy earlier in the same
        // pass. The manager is then told about connect state changes until the connect callback
        // clears the listener.
        customSettings.tapjoyConnectState.setListener(offerWallManager);
        return offerWallManager;
    }

    /**
     * Shared failed Future used to mark an SDK as disabled in the kill switch.
     */
    @NonNull
    public static Future<?> disabledFuture() {
        return Futures.failed(new DisabledException());
    }

    /**
     * Builds one complete advertising object for a parsed config. It returns DummyAdvertising when
     * the SDK or the API is disabled. Otherwise it returns the AdvertisingImpl wrapped by the
     * proxy chain, whose component handlers are installed later by the privacy action.
     */
    private IAdvertising doCreateAdvertising(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, final long initializationTimestamp) {
        // The top-level key "csdk.disabled.gluAds" switches everything off before any SDK, thread
        // or broadcast is touched.
        boolean sdkDisabled = ConfigUtil.getBoolean(config, "csdk.disabled.gluAds");
        if (sdkDisabled) {
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "gluAds", "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        }

        // The activity getter is called here, and again below for the broadcast manager. A getter
        // that fails or returns null stops creation with an exception, which
        // doCreateQueuingAdvertising reports by destroying the queue.
        final Context appContext = Common.call(activityGetter).getApplicationContext();
        final boolean isTablet = DeviceUtil.isTablet(appContext);
        final KillSwitch killSwitch = new KillSwitch();
        final DebugSettings debugSettings = new DebugSettings();
        // "debug.all" drives toasts and is also passed to every SDK as its debug flag.
        debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");

        boolean callTrackingDisabled = ConfigUtil.getBoolean(configSdk(config), "disabled.callTracking", false);
        if(callTrackingDisabled) {
            GluAdsNativeBridge.disableCallTracking();
        }

        final CustomSettings customSettings = new CustomSettings();
        // The broadcast manager falls back to the dummy instance where the platform does not
        // support GluBroadcastManager.
        IBroadcastManger broadcastManager = GluBroadcastManager.isSupported() ?
                GluBroadcastManager.getInstance(Common.call(activityGetter).getApplicationContext())
                : DummyBroadcastManger.INSTANCE;

        final AdvertisingImpl advertisingImpl = new AdvertisingImpl(broadcastManager, appContext);

        // The key is inverted and defaults to true. Privacy flags come from the runtime config
        // only when "disabled.privacyFlagsInRTConfig" is explicitly false, and otherwise
        // privacyStatus stays null.
        final boolean privacyStatusInRTConfig =
                !ConfigUtil.getBoolean(configSdk(config), "disabled.privacyFlagsInRTConfig", true);

        // Despite the "disabled." prefix, a true value here makes the ironSource branch below be
        // skipped. Control then falls through to the MAX or Tapjoy-only branch.
        final boolean ironSourceAsMediatorEnabled = ConfigUtil.getBoolean(configSdk(config), "disabled.ironSourceAsMediator", false);

        // Defaults are chosen for a missing runtime key: consent true, and every other flag false.
        PrivacyStatus privacyStatus = privacyStatusInRTConfig ?
                new PrivacyStatus(ConfigUtil.getBoolean(runtimeConfig, "gdprApplies", false),
                ConfigUtil.getBoolean(runtimeConfig, "hasConsent", true),
                ConfigUtil.getBoolean(runtimeConfig, "ccpaApplies", false),
                ConfigUtil.getBoolean(runtimeConfig, "ccpaOptOut", false),
                ConfigUtil.getBoolean(runtimeConfig, "underAgeUser", false),
                ConfigUtil.getBoolean(runtimeConfig, "teen", false)) : null;


        final LoadingScreen loadingScreen = new LoadingScreen();

        // Unless disabled, the loading screen is initialized on the UI thread through a
        // FutureTask. Nothing waits on that task, so an error is only logged, and the rethrow is
        // captured by the task.
        final boolean isOfferWallLoadingIndicatorDisabled = ConfigUtil.getBoolean(configSdk(config), "disabled.offerWallLoadingIndicator", false);
        if (!isOfferWallLoadingIndicatorDisabled) {
            FutureTask<Object> future = new FutureTask<>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        loadingScreen.initialize(activityGetter);
                    } catch (Throwable error) {
                        YLoggers.sdkConfigurationError(log, "offerWall", "l", "gluAds", "e", error);
                        throw error;
                    }

                    return null;
                }
            });

            Common.runOnUIThread(future);
        }

        // The in-app message indicator needs both the offer-wall indicator and the
        // "disabled.inAppMessageAdLoadingIndicator" key to be left enabled. When it is off, onInit
        // gets null instead of the loading screen.
        boolean showInAppMessageIndicator = !isOfferWallLoadingIndicatorDisabled &&
                !ConfigUtil.getBoolean(configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);

        final Map<String, Object> components = configComponents(config);
        // Action run with the current privacy status that chooses the mediation SDK, starts it
        // together with Tapjoy, builds the component managers, installs them on advertisingImpl
        // and rewires the proxy chain.
        IAction1<PrivacyStatus> actionAfterPrivacyStatusUpdate = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                // The scan goes in componentTypes order. An "ironSource" value stops it at once. A
                // MAX-family value stops it when the privacy status is known, choosing ironSource
                // for under-age or teen users and MAX otherwise. With a null status it sets
                // needsMax and keeps scanning, so a later "ironSource" entry still wins.
                boolean needsIronSource = false;
                boolean needsMax = false;
                for (String componentType : componentTypes()) {
                    String componentValue = ConfigUtil.getString(components, componentType);

                    if (TextUtils.equals(componentValue, "ironSource")) {
                        needsIronSource = true;
                        break;
                    }

                    if (TextUtils.equals(componentValue, "appLovin")
                            || TextUtils.equals(componentValue, "max")
                            || TextUtils.equals(componentValue, "moPub")) {

                        if (privacyStatus == null) {
                            needsMax = true;
                        } else if (privacyStatus.underAgeUser || privacyStatus.teenUser) {
                            needsIronSource = true;
                            break;
                        } else {
                            needsMax = true;
                            break;
                        }
                    }

                }

                // Only non-null managers are added. Component types with no manager are simply
                // missing from the map.
                Map<String, IAdvertising> handlers = Common.createMap();
                // Within each branch, SDK initialization comes before createTapjoy, which comes
                // before the component managers. The offer wall needs the connect state that
                // createTapjoy assigns.
                if (needsIronSource && !ironSourceAsMediatorEnabled) {
                    killSwitch.ironSourceEnabled = EAIronSource.createIronSource(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, advertisingImpl, true);
                    killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, advertisingImpl);

                    IAdvertising interstitial = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, isTablet, customSettings, privacyStatus);
                    IAdvertising rewardedInterstitial = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings, privacyStatus);
                    IAdvertising offerWall = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);

                    putIfNotNull(handlers, "interstitial", interstitial);
                    putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitial);
                    putIfNotNull(handlers, "offerWall", offerWall);
                }else if (needsMax) {
                    // The MAX kill switch is appLovinEnabled. Interstitials built here may still
                    // route to ironSource if the status passed in marks the user as under age or
                    // teen.
                    killSwitch.appLovinEnabled = EAMax.createMAX(activityGetter, config, customSettings, debugSettings.isToastEnabled, privacyStatus, advertisingImpl);
                    killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, advertisingImpl);

                    IAdvertising interstitial = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, isTablet, customSettings, privacyStatus);
                    IAdvertising rewardedInterstitial = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings, privacyStatus);

                    IAdvertising offerWall = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);

                    putIfNotNull(handlers, "interstitial", interstitial);
                    putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitial);
                    putIfNotNull(handlers, "offerWall", offerWall);
                } else if (TextUtils.equals(ConfigUtil.getString(components, "offerWall"), "tapjoy")) {
                    IAction1<PrivacyStatus> initNothingAction = new IAction1<PrivacyStatus>() {
                        @Override
                        public void apply(PrivacyStatus privacyStatus) {
                            //No initialization sdks here, we only need TAPJOY
                        }
                    };
                    // When only a Tapjoy offer wall is configured, every ad network entry is
                    // broadcast as "disabled" with a no-op action, and only Tapjoy and the offer
                    // wall are started.
                    for (String sdk : Consts.SDK_ARRAY_AD_NETWORKS) {
                        AdvertisingUtil.updatePrivacyInfoAndBroadcast(appContext, sdk, "disabled", initNothingAction, advertisingImpl);
                    }
                    //Only create Tapjoy SDK.
                    killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, advertisingImpl);
                    IAdvertising offerWall = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
                    putIfNotNull(handlers, "offerWall", offerWall);
                }

                // The native-ad component is handled apart from the branches above. It needs
                // "nativeAd" to be "anzu" and "anzu" not disabled, and it is added to the same
                // handler map.
                boolean isAnzuDisabled = ConfigUtil.getBoolean(configDisabled(config), "anzu");
                if (!isAnzuDisabled && TextUtils.equals(ConfigUtil.getString(components, "nativeAd"), "anzu")) {
                    EAAnzu.createAnzu(activityGetter, config, customSettings, debugSettings.isToastEnabled, privacyStatus, advertisingImpl);
                    IAdvertising nativeAd = EAAnzu.createNativeAdManager(activityGetter, config, debugSettings.isToastEnabled);

                    putIfNotNull(handlers, "nativeAd", nativeAd);
                }

                // Handlers are replaced as one map, and listeners are rewired so they attach to
                // the new managers.
                advertisingImpl.setComponentHandlers(handlers);
                advertisingImpl.rewireListeners();

                // The proxy chain is created once per createAdvertising call and reused.
                // wireProxies re-points the same proxies at this advertisingImpl.
                if (mProxies == null) {
                    mProxies = createProxies(activityGetter, config, initializationTimestamp);
                }

                wireProxies(advertisingImpl, mProxies);
            }
        };

        // The privacy action is registered with every ad network entry, each marked "disabled" at
        // first. The action is what later builds the component handlers.
        for (String sdkName : Consts.SDK_ARRAY_AD_NETWORKS) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(appContext, sdkName, "disabled", actionAfterPrivacyStatusUpdate, advertisingImpl);
        }

        // An empty handler map is installed here, so the handlers logged at this point are always
        // empty. The privacy action installs the real ones.
        Map<String, IAdvertising> defaultComponentHandlers = Common.createMap();
        advertisingImpl.setComponentHandlers(defaultComponentHandlers);
        YLoggers.sdkConfiguration(log, "gluAds", "handlers", defaultComponentHandlers.keySet());

        // Default rewards are read from "<rewarded type>.rewards" in the sdk section. For example,
        // a "max" rewarded component reads "max.rewards". Default frequency rules come from
        // "frequency".
        final String rewardName = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        final Map<String, Object> defaultRewards = ConfigUtil.getMap(configSdk(config), rewardName + ".rewards", Collections.<String, Object>emptyMap());
        final Map<String, Object> defaultFrequency = ConfigUtil.getMap(configSdk(config), "frequency", Collections.<String, Object>emptyMap());
        // The handler subscribes on the global token of the bus chosen by eventBus(config). With
        // the bus disabled, it gets the DISCONNECTED bus.
        final GluAdsEventHandler eventHandler = GluAdsEventHandler.subscribe(eventBus(config), GluEventBus.GLOBAL_TOKEN, advertisingImpl);

        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false)) {
            eventHandler.enableAutoRulesTagFetchOnShow();
        }

        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.xpv2ImpressionMapping", false)) {
            eventHandler.enableImpressionMapping();
        }

        // The first runnable sends the init event, the default reward config and the default rules
        // config through the event handler. The second runnable ends the handler's subscription
        // side when advertising is destroyed.
        advertisingImpl.initialize(new Runnable() {
            @Override
            public void run() {
                eventHandler.onInit("7.6.4-ec99fc8", showInAppMessageIndicator ? loadingScreen : null);
                eventHandler.requestRewardConfig(JsonUtil.toJson(defaultRewards));
                eventHandler.requestRulesConfig(JsonUtil.toJson(defaultFrequency), null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                eventHandler.onDestroy();
            }
        }, eventHandler);

        // The runtime privacy status is pushed into advertisingImpl only in runtime-config mode,
        // after initialize has been called.
        if (privacyStatusInRTConfig) {
            advertisingImpl.internal_updatePrivacyStatus(privacyStatus);
        }

        // This key defaults to true, so the user identifier from the runtime config is applied
        // only when "csdk.gluAds.disabled.setUIDFromRTConf" is false and the identifier is
        // present.
        boolean uidFromEventBus = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.setUIDFromRTConf", true);

        final String uid = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        if (!uidFromEventBus && uid != null) {
            advertisingImpl.setUserIdentifier(uid, null);
        }

        // If the privacy action has not yet created the chain, it is created here. Either way, the
        // returned object is the outermost proxy.
        if (mProxies == null) {
            mProxies = createProxies(activityGetter, config, initializationTimestamp);
        }

        return wireProxies(advertisingImpl, mProxies);
    }

    /**
     * Runs on a background thread and swaps the real advertising object into the queue. Any
     * RuntimeException destroys the queue first and is then rethrown on that thread.
     */
    private void doCreateQueuingAdvertising(@NonNull final QueuingAdvertising gluAds, @NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable final Map<String, Object> runtimeConfig, final long initializationTimestamp) {
        try {
            gluAds.delegateTo(doCreateAdvertising(activityGetter, config, runtimeConfig, initializationTimestamp));
        } catch (RuntimeException error) {
            gluAds.destroy();
            throw Common.propagate(error);
        }
    }

    /**
     * "csdk.gluAds.disabled.eventBus" selects the DISCONNECTED bus, and otherwise the SHARED one
     * is used. Both createAdvertising and the component builders call this, so they agree on the
     * bus.
     */
    private static GluEventBus eventBus(final Map<String, Object> config) {
        if (ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.eventBus", false)) {
            return GluEventBus.DISCONNECTED;
        }

        return GluEventBus.SHARED;
    }

    /**
     * A component counts as disabled when either the SDK key or the SDK key plus the capitalized
     * component type is true under "disabled".
     */
    private static boolean isComponentDisabled(@NonNull final Map<String, Object> config, @NonNull final String sdkName, @NonNull final String componentType) {
        // Only the first letter is upper-cased, with Locale.US. For example, "ironSource" with
        // "rewardedInterstitial" checks the keys "ironSource" and
        // "ironSourceRewardedInterstitial". An empty type checks only the SDK key.
        String capitalizedComponentType = componentType == null || componentType.length() <= 0
                ? ""
                : componentType.substring(0, 1).toUpperCase(Locale.US) + componentType.substring(1);

        String keyPlatform = sdkName;
        String keyPlatformComponent = sdkName + capitalizedComponentType;

        Map<String, Object> disabled = configDisabled(config);
        return ConfigUtil.getBoolean(disabled, keyPlatform) || ConfigUtil.getBoolean(disabled, keyPlatformComponent);
    }

    private static void putIfNotNull(final Map<String, IAdvertising> handlers, final String type, final IAdvertising handler) {
        if (handler != null) {
            handlers.put(type, handler);
        }
    }

    /**
     * Wraps from the end of the list backwards, so the first proxy ends up outermost. For a list
     * [A, B], B wraps gluAds and A wraps B, and A is returned. An empty list returns gluAds
     * unchanged.
     */
    private static IAdvertising wireProxies(final IAdvertising gluAds, final List<AdvertisingProxy> proxies) {
        AdvertisingProxy lastEncapsulated = null;
        for (int i = proxies.size() - 1; i >= 0; --i) {
            final AdvertisingProxy proxy = proxies.get(i);
            proxy.init(lastEncapsulated == null ? gluAds : lastEncapsulated);
            lastEncapsulated = proxy;
        }

        if (lastEncapsulated == null) {
            return gluAds;
        }else {
            return lastEncapsulated;
        }
    }

    /**
     * Entry point. It validates its arguments, parses the config and returns a QueuingAdvertising
     * at once, while the real object is built on a background thread. A config that is not valid
     * JSON throws here on the calling thread.
     */
    @NonNull
    public IAdvertising createAdvertising(@NonNull final Callable<Activity> activityGetter, @NonNull final String jsonConfig, @Nullable final Map<String, Object> runtimeConfig) {
        YLoggers.sdkVersion(log, "gluAds", "7.6.4-ec99fc8");

        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        // Resetting the chain makes each createAdvertising call build fresh proxies with its own
        // initialization timestamp.
        mProxies = null;
        final long initializationTimestamp = System.currentTimeMillis();
        // A shallow clone of the runtime config is used, so every reconfiguration pass sees the
        // same values from the time of this call.
        final Map<String, Object> actualRuntimeConfig = Common.shallowClone(runtimeConfig);
        final QueuingAdvertising queuingAdvertising = new QueuingAdvertising();

        // Each config update from the event bus parses the new JSON and rebuilds into the same
        // queue on a new thread. A parse failure is thrown on that thread.
        final IAction2<String, String> reconfigureCallback = new IAction2<String, String>() {
            @Override
            public void apply(final String updatedJsonConfig, final String source) {
                log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", source == null ? null : source.toUpperCase(Locale.US));
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> parsedConfig;
                        try {
                            parsedConfig = JsonUtil.parseJsonObject(updatedJsonConfig);
                        } catch (JSONException error) {
                            throw Common.propagate(error);
                        }

                        doCreateQueuingAdvertising(queuingAdvertising, activityGetter, parsedConfig, actualRuntimeConfig, initializationTimestamp);
                    }
                }.start();
            }
        };

        Map<String, Object> config;
        final String canonicalConfig;
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
            canonicalConfig = JsonUtil.toJson(config);
        } catch (JSONException error) {
            throw Common.propagate(error);
        }

        // The update timeout is given in seconds and defaults to 5.0. For example, 2.5 becomes
        // 2500 ms after the multiply and the cast, which truncates any fraction of a millisecond.
        final boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
        final double configUpdateTimeoutInSeconds = ConfigUtil.getDouble(config, "csdk.gluAds.configUpdate.timeoutInSec", 5.0d);
        final long timeoutMillis = (long) (configUpdateTimeoutInSeconds * DateUtils.SECOND_IN_MILLIS);
        final GluEventBus eventBus = eventBus(config);
        // With a connected bus and updates allowed, creation waits for the config getter. The
        // callback then builds the object from the config it receives, and the canonical config is
        // passed along to the getter.
        if (eventBus.isConnected() && !configUpdateDisabled) {
            final ConfigGetterEventHandler configGetterEventHandler = ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, reconfigureCallback, canonicalConfig);
            configGetterEventHandler.requestConfig(timeoutMillis);
        } else {
            // Without a bus, or with updates disabled, the parsed app config is used directly on a
            // new thread.
            log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");
            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAdvertising(queuingAdvertising, activityGetter, config, actualRuntimeConfig, initializationTimestamp);
                }
            }.start();
        }

        // The caller gets the queue before any SDK is started. What it does with calls made before
        // delegateTo depends on QueuingAdvertising.
        return queuingAdvertising;
    }
}
