/*
 * Sets up AppLovin MAX mediation: it records which mediated network adapters the config switches
 * off, creates the AppLovin SDK once privacy info is delivered, and builds manager proxies for
 * interstitial and rewarded ads. createMAX rebuilds the static disabled-adapter set that every
 * adapterDisabled overload reads, so it has to run before them; until then the set is null.
 * createInterstitialManager and createRVManager return EAMaxManagerProxy objects. Inside
 * createMAX's privacy callback, each proxy held in the advertising component handlers is swapped
 * for proxy.createManager(sdk), and the SDK is initialized only if at least one swap happened.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;

import csdk.gluads.Consts;
import csdk.gluads.CustomSettings;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EAMax {
    private static final YLogger log = YLoggerFactory.getLogger(EAMax.class);
    /**
     * Maps config network keys to MAX adapter class names; a key with no entry makes
     * getAdapterClassName return null.
     */
    private static Map<String, String> mAdapterNames;
    /**
     * Holds adapter class names, not network keys, so callers of isAdapterDisabled pass the
     * adapter's class name; replaced on every createMAX call.
     */
    private static Set<String> mDisabledAdapters;

    static {
        mAdapterNames = new HashMap<>();
        mAdapterNames.put("facebookAudienceNetwork", "com.applovin.mediation.adapters.FacebookMediationAdapter");
        mAdapterNames.put("fyber", "com.applovin.mediation.adapters.InneractiveMediationAdapter");
        mAdapterNames.put("adMob", "com.applovin.mediation.adapters.GoogleMediationAdapter");
        mAdapterNames.put("gam", "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter");
        mAdapterNames.put("ironSource", "com.applovin.mediation.adapters.IronSourceMediationAdapter");
        mAdapterNames.put("mintegral", "com.applovin.mediation.adapters.MintegralMediationAdapter");
        mAdapterNames.put("tapjoy", "com.applovin.mediation.adapters.TapjoyMediationAdapter");
        mAdapterNames.put("unityAds", "com.applovin.mediation.adapters.UnityAdsMediationAdapter");
        mAdapterNames.put("vungle", "com.applovin.mediation.adapters.VungleMediationAdapter");
    }

    private static String getAdapterClassName(String adapter) {
        return mAdapterNames.get(adapter);
    }

    public static boolean isAdapterDisabled(String adapter) {
        return mDisabledAdapters.contains(adapter);
    }

    /**
     * Each overload reports failure through its own listener type and returns true so the calling
     * adapter can stop; a null listener is skipped but true is still returned, and false means
     * carry on normally.
     */
    public static boolean adapterDisabled(String adapter, MaxAdapter.OnCompletionListener listener) {
        if (isAdapterDisabled(adapter)) {
            if (listener != null) {
                listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, null);
            }
            return true;
        }
        return false;
    }

    public static boolean adapterDisabled(String adapter, MaxInterstitialAdapterListener listener) {
        if (isAdapterDisabled(adapter)) {
            if (listener != null) {
                listener.onInterstitialAdLoadFailed(null);
            }
            return true;
        }
        return false;
    }

    public static boolean adapterDisabled(String adapter, MaxRewardedAdapterListener listener) {
        if (isAdapterDisabled(adapter)) {
            if (listener != null) {
                listener.onRewardedAdLoadFailed(null);
            }
            return true;
        }
        return false;
    }

    public static boolean adapterDisabled(String adapter, MaxRewardedInterstitialAdapterListener listener) {
        if (isAdapterDisabled(adapter)) {
            if (listener != null) {
                listener.onRewardedInterstitialAdLoadFailed(null);
            }
            return true;
        }
        return false;
    }

    public static boolean adapterDisabled(String adapter, MaxSignalCollectionListener listener) {
        if (isAdapterDisabled(adapter)) {
            if (listener != null) {
                // Only this overload passes a reason, e.g.
                // "com.applovin.mediation.adapters.VungleMediationAdapter is disabled"; the others
                // pass null.
                listener.onSignalCollectionFailed(adapter + " is disabled");
            }
            return true;
        }
        return false;
    }

    // MAX SDK
    public static Future<?> createMAX(@NonNull final Callable<Activity> activityCallable, @NonNull Map<String, Object> config, @NonNull final CustomSettings customSettings, final boolean enableLogging, PrivacyStatus curPrivacy, @NonNull final AdvertisingImpl advertising) {
        // A fresh set, so a repeated createMAX call does not keep entries disabled by an earlier
        // config.
        mDisabledAdapters = new HashSet<>();
        Map<String, Object> disabledConfig = GluAdsFactory.configDisabled(config);
        final Activity activity = Common.call(activityCallable);

        // The loop's networks only get their privacy state broadcast with status "added"; nothing
        // runs when the callback fires.
        IAction1<PrivacyStatus> nullAction = privacy -> {
        };
        for (String networkKey : Consts.SDK_ARRAY_AD_NETWORKS) {
            if (ConfigUtil.getBoolean(disabledConfig, networkKey)) {
                mDisabledAdapters.add(getAdapterClassName(networkKey));
            }

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, networkKey, "added", nullAction, advertising);
        }

        //////////// APPLOVIN ////////////
        if (ConfigUtil.getBoolean(disabledConfig, "gam")) {
            // gam is checked on its own as well as in the loop; adding a name already in the set
            // leaves the set unchanged.
            mDisabledAdapters.add(getAdapterClassName("gam"));
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        // A missing or empty key broadcasts appLovin as "disabled" and returns the disabled
        // future, so no SDK is created and the proxies are never replaced.
        final String sdkKey = ConfigUtil.getString(sdkConfig, "appLovin.sdkKey");
        if (TextUtils.isEmpty(sdkKey)) {
            YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false, "v", "AppLovin SDK key is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "disabled", null, advertising);
            return GluAdsFactory.disabledFuture();
        }

        // Built before the privacy callback and captured by it, so the consent parameters set
        // there land on the same settings object later passed to getInstance.
        final AppLovinSdkSettings settings = new AppLovinSdkSettings(activity);
        settings.setVerboseLogging(enableLogging);
        if (!enableLogging) settings.setCreativeDebuggerEnabled(false);
        // With maxTestMode on, this device's advertising ID becomes a test device; an empty ID
        // skips it.
        if (ConfigUtil.getBoolean(ConfigUtil.configSdk(config), "debug.maxTestMode")) {
            final String gaid = Common.getGAID(activity);
            if (!TextUtils.isEmpty(gaid)) settings.setTestDeviceAdvertisingIds(Arrays.asList(gaid));
        }

        // Creating and initializing the SDK happens only inside this callback, so the "max" future
        // returned below does not mean the SDK is ready.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "added", privacy -> {
            if (privacy.gdprApplies) {
                settings.setExtraParameter("consent_dialog_state", "applies");
                settings.setExtraParameter("huc", Boolean.toString(privacy.hasConsent));
                AppLovinPrivacySettings.setHasUserConsent(privacy.hasConsent, activity);
            }
            if (privacy.ccpaApplies) {
                settings.setExtraParameter("dns", Boolean.toString(privacy.ccpaOptOut));
                AppLovinPrivacySettings.setDoNotSell(privacy.ccpaOptOut, activity);
            }
            // Facebook Audience Network gets "LDU" with country and state 0 when the user opted
            // out of sale; otherwise the options are cleared.
            if (privacy.ccpaOptOut) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
            // A non-null additional consent status for id 89 sets "LDU" again, overriding the
            // cleared options from the else branch.
            if (AppLovinPrivacySettings.getAdditionalConsentStatus(89) != null) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            }

            // A null SDK broadcasts appLovin as "disabled" and returns, so no manager is created.
            AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, activity);
            if (sdk == null) {
                log.e("max", "Cannot acces AppLovinSdk instance");
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "appLovin", "disabled", null, advertising);
                return;
            }

            // Each non-null handler that is an EAMaxManagerProxy is replaced in the same map by
            // the manager it builds; any other handler type throws ClassCastException and is left
            // as it is.
            Map<String, IAdvertising> managerProxies = advertising.getComponentHandlers();
            boolean noManagerCreated = true;
            for (Map.Entry<String, IAdvertising> entry : managerProxies.entrySet()) {
                IAdvertising managerProxy = entry.getValue();
                if (managerProxy == null) {
                    continue;
                }

                try {
                    EAMaxManagerProxy proxy = (EAMaxManagerProxy) managerProxy;
                    managerProxies.put(entry.getKey(), proxy.createManager(sdk));
                    noManagerCreated = false; // at least one manager so we can call initialise
                } catch (ClassCastException ignore) {
                }
            }

            // With no manager created, the SDK instance exists but is never initialized and mSdk
            // stays unset.
            if (!noManagerCreated) {
                sdk.setMediationProvider("max");
                mSdk = sdk;
                log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION, "m", "sdkInitialize begin");

                mSdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                        log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION, "m", "onSdkInitialized");
                        // SDK is now initialized
                    }
                });
            }
        }, advertising);

        // Reported as enabled and completed right away, even though the privacy callback may still
        // disable appLovin later.
        YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", true);
        return Futures.successful("max");
    }

    /**
     * Set only after at least one manager was created; holds the SDK that initializeSdk was called
     * on.
     */
    private static AppLovinSdk mSdk;

    // MAX Interstitial
    @NonNull
    public static IAdvertising createInterstitialManager(@NonNull Callable<Activity> activityCallable, @NonNull Map<String, Object> config, boolean isSAMode, GluEventBus eventBus) {
        // The disabled section is read from the full config before config is narrowed to the sdk
        // section below.
        Map<String, Object> disabledConfig = ConfigUtil.configDisabled(config);
        if (ConfigUtil.getBoolean(disabledConfig, "max")) {
            YLoggers.sdkConfiguration(log, "max", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        config = ConfigUtil.configSdk(config);
        // isSAMode picks which variant of the placement mapping is read.
        Map<String, String> placementToAdUnit = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(config, "max.interstitialPlacementMapping", isSAMode, null));
        Map<String, Object> frequencyCapping = ConfigUtil.getMap(config, "frequency", null);
        // Read from the disabled section, not the sdk section; when true, managers may report a
        // capped placement as loaded.
        boolean ignoreFrequencyCapping = ConfigUtil.getBoolean(disabledConfig, "isLoadedIgnoreFrequencyCapping", false);
        boolean isDebug = ConfigUtil.getBoolean(config, "debug.all", false);

        return new EAMaxManagerProxy("interstitial", activityCallable, placementToAdUnit, frequencyCapping, ConfigUtil.shouldSendImpressionData(disabledConfig),
                ignoreFrequencyCapping, isDebug, eventBus);
    }

    // MAX Rewarded Video

    @NonNull
    public static IAdvertising createRVManager(@NonNull Callable<Activity> activityCallable, @NonNull Map<String, Object> config, boolean isSAMode, GluEventBus eventBus) {
        Map<String, Object> disabledConfig = ConfigUtil.configDisabled(config);
        if (ConfigUtil.getBoolean(disabledConfig, "max")) {
            YLoggers.sdkConfiguration(log, "max", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        config = ConfigUtil.configSdk(config);
        // The rewarded-video proxy reads max.rewardedInterstitialPlacementMapping and is created
        // with type "rewardedInterstitial".
        Map<String, String> placementToAdUnit = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(config, "max.rewardedInterstitialPlacementMapping", isSAMode, null));

        Map<String, Object> frequencyCapping = ConfigUtil.getMap(config, "frequency", null);
        // Separator defaults to "," when the config has none.
        String placementRewardSeparator = ConfigUtil.getString(config, "max.placementRewardSeparator", ",");
        Map<String, Object> rewards = ConfigUtil.getMap(config, "max.rewards");
        boolean ignoreFrequencyCapping = ConfigUtil.getBoolean(disabledConfig, "isLoadedIgnoreFrequencyCapping", false);
        boolean globalFrequencyCapping = ConfigUtil.getBoolean(disabledConfig, "globalFrequencyCapping", false);
        boolean isDebug = ConfigUtil.getBoolean(config, "debug.all", false);

        return new EAMaxManagerProxy("rewardedInterstitial", activityCallable, placementToAdUnit, frequencyCapping, placementRewardSeparator, rewards,
                ConfigUtil.shouldSendImpressionData(disabledConfig), ignoreFrequencyCapping, globalFrequencyCapping, isDebug, eventBus);
    }
}
