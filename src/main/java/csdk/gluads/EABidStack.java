/*
 * Decides whether the optional native ad SDK may run, then either registers its deferred start-up
 * with the advertising implementation or builds a native-ad manager. The static initializer sets
 * bidStackIsAvailable once, when the class loads. Both initBidStack and createNativeAdManager
 * check that flag first and then canInitBidstack, so each needs the shared library, an API key and
 * no disable flag. When initBidStack passes these checks, it broadcasts privacy state "added" with
 * a callback that copies privacy fields into native state. It also hands impl an init handler that
 * starts the SDK, instead of starting it here.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EABidStack {

    /**
     * Written only by the static block below; stays false when loading fails, which makes both
     * entry points return early.
     */
    static boolean bidStackIsAvailable = false;
    static {
        try {
            System.loadLibrary("bidstack-cpp-sdk");
            bidStackIsAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            log("Failed loading library bidstack-cpp-sdk");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when "bidStack.apiKey" is non-empty (TextUtils.isEmpty also treats null as empty)
     * and the disabled section does not set "bidStack" to true; for example, key "abc" with
     * disabled.bidStack true gives false.
     */
    private static boolean canInitBidstack(@NonNull final Map<String, Object> config) {
        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);

        String apiKey = ConfigUtil.getString(sdkConfig, "bidStack.apiKey");
        if (TextUtils.isEmpty(apiKey)) {
            return false;
        }
        Map<String, Object> disabledConfig = GluAdsFactory.configDisabled(config);
        return !ConfigUtil.getBoolean(disabledConfig, "bidStack");
    }

    /**
     * Returns null, never throws, when the library is absent, the checks in canInitBidstack fail
     * or the constructor throws, so callers must null-check the result.
     */
    public static IAdvertising createNativeAdManager(@NonNull final Callable<Activity> getActivity,
            @NonNull final Map<String, Object> config,
            boolean useBannerAdsRealTimeCallbacks) {
        if (!bidStackIsAvailable) {
            log("createNativeAdManager failed: BidStack is not available!");
            return null;
        }

        ConfigUtil.configDisabled(config);
        if (!canInitBidstack(config)) {
            log("createNativeAdManager failed: BidStack is disabled or missing apiKey");
            return null;
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        Map<String, String> placeMapping = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(sdkConfig, "bidStack.nativeAdsPlacementMapping", false, null));
        // Defaults when unset: logArgs 0, meshMaxQuads 10, and processor and logic both enabled
        // unless their disable flags are true.
        int logArgs = ConfigUtil.getInteger(sdkConfig, "bidStack.logArgs", 0);
        boolean processorEnabled = !ConfigUtil.getBoolean(sdkConfig, "bidStack.disableProcessor", false);
        boolean logicEnabled = !ConfigUtil.getBoolean(sdkConfig, "bidStack.disableLogic", false);
        int meshMaxQuads = ConfigUtil.getInteger(sdkConfig, "bidStack.meshMaxQuads", 10);
        // The constructor prints and rethrows; any exception here becomes the same null result as
        // a failed check.
        try {
            return new EABidStackNativeAdManager(getActivity, placeMapping,
                    useBannerAdsRealTimeCallbacks, logArgs, meshMaxQuads, processorEnabled, logicEnabled);
        } catch (Exception e) {
            return null;
        }
    }

    public static void destroyBidStack() {
        log("destroyBidStack");
        GluAdsNativeBridge.destroyBidStackSDK(GluAdsNativeBridge.getNativeData());
    }

    /**
     * After the checks it starts nothing itself: it registers a privacy callback and an init
     * handler under "bidStack" with impl, then at once returns Futures.successful("bidStack").
     */
    public static Future<?> initBidStack(@NonNull final Callable<Activity> getActivity,
            @NonNull final Map<String, Object> config,
            @NonNull final CustomSettings customSettings,
            boolean useBannerAdsRealTimeCallbacks,
            final PrivacyStatus privacyStatus,
            @NonNull final AdvertisingImpl impl) {

        // Resolved before the checks because both failure paths pass the activity to the privacy
        // broadcast.
        final Activity activity = Common.call(getActivity);

        if (!bidStackIsAvailable) {
            log("initBidStack failedL: BidStack is not available!");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidStack", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        GluAdsFactory.configDisabled(config);
        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);

        final String apiKey = ConfigUtil.getString(sdkConfig, "bidStack.apiKey");
        if (!canInitBidstack(config)) {
            log("createNativeAdManager failed: BidStack is disabled or missing apiKey");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidStack", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        // Registered before the init handler; each time it runs it copies the five privacy flags
        // from the given status into native state.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "bidStack", "added", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus status) {
                GluAdsNativeBridge.setPrivacyStatesBidStack(GluAdsNativeBridge.getNativeData(),
                        status.gdprApplies,
                        status.hasConsent,
                        status.underAgeUser,
                        status.ccpaApplies,
                        status.ccpaOptOut);
            }
        }, impl);

        // Default of 5 updates per second when the key is absent.
        final int updatesPerSecond = ConfigUtil.getInteger(sdkConfig, "bidStack.updatesPerSecond", 5);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final boolean sandboxModeEnabled = ConfigUtil.getBoolean(sdkConfig, "bidStack.enableSandBoxMode", false);
        // The handler captures apiKey, updatesPerSecond and sandboxModeEnabled as final locals, so
        // it uses the values read in this call however late it runs.
        impl.setInitHandler("bidStack", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus arg) {
                log("initBidStack: initializing BidStack SDK");
                GluAdsNativeBridge.initBidStackSDK(apiKey,
                        GluAdsNativeBridge.getNativeData(),
                        updatesPerSecond,
                        sandboxModeEnabled);
            }
        });

        return Futures.successful("bidStack");
    }

    private static void log(String msg) {
        Log.d("GluAds: EABidStack:", msg);
    }

}
