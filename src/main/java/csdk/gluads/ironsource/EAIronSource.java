/*
 * Configures ironSource mediation through static factory methods and static shared state.
 * createIronSource checks, in order, the disabled flag, API availability and the app key, and
 * returns a disabled future on the first failure after broadcasting "disabled". Otherwise it
 * rebuilds the set of disabled adapter class names and registers a privacy-update action for each
 * network through AdvertisingUtil.updatePrivacyInfoAndBroadcast. Only the ironSource action pushes
 * privacy metadata to ironSource, Facebook and Mintegral and initializes ironSource. The two
 * manager factories read placement mapping and capping settings and return a manager, or
 * DummyAdvertising when ironSource is disabled. adapterDisabled relies on createIronSource having
 * created the set first; onAdMobLoadRequest reads the test device id that the ironSource action
 * stores.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.RequestConfiguration;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;

import csdk.gluads.Consts;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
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
import java.util.concurrent.atomic.AtomicBoolean;

public class EAIronSource {
    private static final YLogger log = YLoggerFactory.getLogger(EAIronSource.class);

    /**
     * Empty until the ironSource action runs in debug or Google test-ads mode.
     */
    private static String mAdMobTestDeviceID = "";

    /**
     * Holds adapter class names, not network names; null until createIronSource has run.
     */
    private static Set<String> mDisabledAdapters;

    /**
     * Expects a full class name, e.g. "com.ironsource.adapters.applovin.AppLovinAdapter", not
     * "appLovin".
     */
    public static boolean adapterDisabled(String adapterName) {
        return mDisabledAdapters.contains(adapterName);
    }

    // Define a Map to map network names to their corresponding adapter class names
    private static Map<String, String> mAdapterNames = new HashMap<>();

    static {
        // Only these five networks have entries; getAdapterClassName gives null for any other
        // network name.
        mAdapterNames.put("appLovin", "com.ironsource.adapters.applovin.AppLovinAdapter");
        mAdapterNames.put("facebookAudienceNetwork", "com.ironsource.adapters.facebook.FacebookAdapter");
        mAdapterNames.put("adMob", "com.ironsource.adapters.admob.AdMobAdapter");
        mAdapterNames.put("unityAds", "com.ironsource.adapters.unityads.UnityAdsAdapter");
        mAdapterNames.put("vungle", "com.ironsource.adapters.vungle.VungleAdapter");
    }

    @NonNull
    public static Future<?> createIronSource(
            @NonNull final Callable<Activity> getActivity,
            @NonNull final Map<String, Object> config,
            final boolean isDebug,
            final PrivacyStatus privacyStatus,
            @NonNull AdvertisingImpl advertising,
            boolean isPeriodicalCheck) {
        // A fresh set on each call, so exclusions from an earlier call do not carry over.
        mDisabledAdapters = new HashSet<>();
        // Under-age or teen users always get the AppLovin adapter excluded, whatever the config
        // says.
        if (privacyStatus != null && (privacyStatus.underAgeUser || privacyStatus.teenUser)) {
            mDisabledAdapters.add(getAdapterClassName("appLovin"));
        }

        Map<String, Object> configDisabled = ConfigUtil.configDisabled(config);
        final Activity activity = Common.call(getActivity);

        if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, advertising);
            return GluAdsFactory.disabledFuture();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            // During a periodical check every listed network is marked disabled; otherwise only
            // ironSource is.
            if (isPeriodicalCheck) {
                for (String adNetwork : Consts.SDK_ARRAY_AD_NETWORKS) {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, adNetwork, "disabled", null, advertising);
                }
            } else {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, advertising);
            }
            return GluAdsFactory.disabledFuture();
        }

        // Marked "started" before the app key check, so a missing key still goes from started to
        // disabled.
        advertising.updatePrivacyStage("ironSource", "started");

        Map<String, Object> configSDK = ConfigUtil.configSdk(config);

        final String appKey = ConfigUtil.getString(configSDK, "ironSource.appKey");
        if (TextUtils.isEmpty(appKey)) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, advertising);
            return GluAdsFactory.disabledFuture();
        }

        // Defaults to false when the key is absent.
        final boolean isGoogleTestAdsModeEnabled = ConfigUtil.getBoolean(configSDK, "ironSource.enableGoogleTestAds", false);

        // Shared by every run of updatePrivacyInfo, so IronSource.init is requested at most once
        // even when privacy updates repeat.
        final AtomicBoolean ironSourceInitialized = new AtomicBoolean(false);

        // Runs with the privacy status it is given; metadata is set on every run and before init
        // on the first run.
        final IAction1<PrivacyStatus> updatePrivacyInfo = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                if (isDebug) {
                    IntegrationHelper.validateIntegration(activity);
                    IronSource.setAdaptersDebug(true);
                }

                // underAgeUser alone drives these child flags, written as "true" or "false".
                IronSource.setMetaData("AdMob_TFCD", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("AdMob_TFUA", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("AppLovin_AgeRestrictedUser", privacyStatus.underAgeUser ? "true" : "false");
                // These two flags are only ever set to "true" and are not reset when underAgeUser
                // is false.
                if (privacyStatus.underAgeUser) {
                    IronSource.setMetaData("DT_IsChild", "true");
                    IronSource.setMetaData("DT_COPPA", "true");
                }
                // Consent is passed only when GDPR applies; otherwise ironSource is not told
                // anything about consent.
                if (privacyStatus.gdprApplies) {
                    IronSource.setConsent(privacyStatus.hasConsent);
                }

                if (privacyStatus.ccpaApplies) {
                    IronSource.setMetaData("do_not_sell", Boolean.toString(privacyStatus.ccpaOptOut));
                }

                // Both Facebook flags follow underAgeUser, e.g. an under-age user gives "true" for
                // each.
                String fbConfig = Boolean.toString(privacyStatus.underAgeUser);
                IronSource.setMetaData("is_deviceid_optout", fbConfig);
                IronSource.setMetaData("is_child_directed", fbConfig);

                // Limited Data Use for Facebook Audience Network when the user opted out under CCPA
                if (privacyStatus.ccpaOptOut == true) {
                    AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);
                } else {
                    AdSettings.setDataProcessingOptions(new String[] {});
                }

                //Other configs
                IronSource.setMetaData("META_Mixed_Audience", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("Mintegral_COPPA", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("tapjoy_coppa", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("Tapjoy_optOutAdvertisingID", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("UnityAds_coppa", privacyStatus.underAgeUser ? "true" : "false");
                IronSource.setMetaData("Vungle_coppa", privacyStatus.underAgeUser ? "true" : "false");

                // The flag is set before init is requested, so a later run skips this block.
                if (!ironSourceInitialized.get()) {
                    ironSourceInitialized.set(true);
                    // The listener keeps the privacy status of the first run, so Mintegral
                    // receives only those values.
                    IronSource.init(activity, appKey, new InitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                            // Honour GDPR Consent and Age Tag:
                            MBridgeSDK sdkInstance = MBridgeSDKFactory.getMBridgeSDK();
                            Context context = activity.getApplicationContext();
                            // hasConsent maps to 1, otherwise 0, and the same number is used for
                            // both Mintegral calls.
                            int status = privacyStatus.hasConsent ? 1 : 0;
                            sdkInstance.setUserPrivateInfoType(context, "authority_all_info", status);
                            sdkInstance.setConsentStatus(context, status);

                            // Do-not-track is only switched on here, never off.
                            if (privacyStatus.ccpaOptOut == true) {
                                sdkInstance.setDoNotTrackStatus(context, true);
                            }

                            sdkInstance.setCoppaStatus(context, privacyStatus.underAgeUser);
                        }
                    });

                    // Logged as soon as init is requested, not when it completes.
                    log.d("SDK.VERSION", "ironSource", IronSourceUtils.getSDKVersion(), "m", "onSdkInitialized");
                }
                // Either flag enables the ironSource test suite and stores the AdMob test device
                // id on each run.
                if (isDebug || isGoogleTestAdsModeEnabled) {
                    mAdMobTestDeviceID = Common.getAdMobTestDeviceID(activity);
                    IronSource.setMetaData("is_test_suite", "enable");
                }
            }
        };

        // No-op action for every network other than ironSource, so only the ironSource entry does
        // SDK work.
        IAction1<PrivacyStatus> mockUpdatePrivacyInfo = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
            }
        };

        // Each network is broadcast as "added", even when its adapter was just excluded as
        // disabled.
        for (String adNetwork : Consts.SDK_ARRAY_AD_NETWORKS) {
            if (ConfigUtil.getBoolean(configDisabled, adNetwork)) {
                // Disable the adapter
                mDisabledAdapters.add(getAdapterClassName(adNetwork));
            }
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, adNetwork, "added", TextUtils.equals(adNetwork, "ironSource") ? updatePrivacyInfo : mockUpdatePrivacyInfo, advertising);
        }

        // IronSource.init is not called here but inside updatePrivacyInfo; the returned future
        // already holds "ironSource".
        log.d("SDK.VERSION", "ironSource", IronSourceUtils.getSDKVersion(), "m", "Initialization delayed");
        YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true);
        return Futures.successful("ironSource");
    }

    @NonNull
    public static IAdvertising createIronSourceInterstitialManager(
            @NonNull final Callable<Activity> getActivity,
            @NonNull final Map<String, Object> adapterConfig,
            boolean isOnDemandOnlyEnabled) {

        // Same ironSource disabled check as createIronSource, but the result is a no-op
        // DummyAdvertising.
        Map<String, Object> configDisabled = ConfigUtil.configDisabled(adapterConfig);

        if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> configSDK = ConfigUtil.configSdk(adapterConfig);
        // isOnDemandOnlyEnabled selects which variant of the placement mapping is read from the
        // SDK config.
        Map<String, String> placementToAdUnitId = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(configSDK, "ironSource.interstitialPlacementMapping", isOnDemandOnlyEnabled, null));
        Map<String, Object> frequencyCapping = ConfigUtil.getMap(configSDK, "frequency", null);
        // Read from the disabled section of the config and defaults to false.
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(configDisabled, "isLoadedIgnoreFrequencyCapping", false);
        boolean sendImpressionData = ConfigUtil.shouldSendImpressionData(configDisabled);

        return new EAIronSourceInterstitialManager(getActivity, placementToAdUnitId, frequencyCapping, sendImpressionData, isLoadedIgnoreFrequencyCapping);
    }

    @NonNull
    public static IAdvertising createIronSourceRewardedInterstitialManager(
            @NonNull final Callable<Activity> getActivity,
            @NonNull final Map<String, Object> adapterConfig,
            boolean isOnDemandOnlyEnabled) {


        Map<String, Object> configDisabled = ConfigUtil.configDisabled(adapterConfig);

        if (ConfigUtil.getBoolean(configDisabled, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            return  new DummyAdvertising();
        }

        Map<String, Object> configSDK = ConfigUtil.configSdk(adapterConfig);
        // Reads the rewarded mapping key, chosen by the same on-demand variant rule as the
        // interstitial factory.
        Map<String, String> placementToAdUnitId = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(configSDK, "ironSource.rewardedInterstitialPlacementMapping", isOnDemandOnlyEnabled, null));
        Map<String, Object> frequencyCapping = ConfigUtil.getMap(configSDK, "frequency", null);
        // Defaults to "," when not configured.
        String placementRewardSeparator = ConfigUtil.getString(configSDK, "ironSource.placementRewardSeparator", ",");
        Map<String, Object> rewards = ConfigUtil.getMap(configSDK, "ironSource.rewards");
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(configDisabled, "isLoadedIgnoreFrequencyCapping", false);
        // Also read from the disabled section; defaults to false.
        boolean isGlobalFrequencyCappingEnabled = ConfigUtil.getBoolean(configDisabled, "globalFrequencyCapping", false);
        boolean sendImpressionData = ConfigUtil.shouldSendImpressionData(configDisabled);

        return new EAIronSourceRVManager(getActivity, placementToAdUnitId, frequencyCapping, placementRewardSeparator, rewards, sendImpressionData, isLoadedIgnoreFrequencyCapping, isGlobalFrequencyCappingEnabled);
    }

    /**
     * Returns null for a network without an entry in mAdapterNames.
     */
    private static String getAdapterClassName(String adNetwork) {
        // Use the Map to get the corresponding adapter class name from the network name
        return mAdapterNames.get(adNetwork);
    }

    /**
     * Adds the stored test device only when one was set; the same builder is returned for
     * chaining.
     */
    public static RequestConfiguration.Builder onAdMobLoadRequest(RequestConfiguration.Builder builder) {
        if (!TextUtils.isEmpty(mAdMobTestDeviceID))
            builder.setTestDeviceIds(Arrays.asList(mAdMobTestDeviceID));
        return builder;
    }

    public static void setAdQualityUserID(String userId) {
        // Null or empty ids are ignored and nothing is logged.
        if (userId != null && userId.length() > 0) {
            IronSourceAdQuality.getInstance().changeUserId(userId);
            log.d("AdQuality setUserID", "ironSource", userId);
        }
    }
}
