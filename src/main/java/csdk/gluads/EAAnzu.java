/*
 * Static entry points that wire the Anzu SDK to the ad configuration. createAnzu checks the
 * disabled flag and app key, then registers a privacy callback that hands the application context
 * to Anzu by reflection and starts the native SDK with the consent flags. createNativeAdManager
 * builds an EAAnzuNativeAdManager, and destroyAnzu tears the native SDK down. Two static fields
 * carry state between these calls: the last context passed to Anzu, and whether a callback has got
 * past the context step.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pritatra.sdk.Anzu;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class EAAnzu {
    /**
     * Set only once a privacy callback has got past the context step and never set back to false,
     * so destroyAnzu calls the native destroy from then on.
     */
    private static boolean isAnzuAvailable;
    /**
     * Compared by reference, so SetContext is invoked only when a different context object turns
     * up.
     */
    private static Context currentContext;

    public static Future<?> createAnzu(
            @NonNull final Callable<Activity> activityProvider,
            @NonNull final Map<String, Object> config,
            @NonNull final CustomSettings customSettings,
            final boolean isDebug,
            final PrivacyStatus status,
            @NonNull final AdvertisingImpl impl) {

        final Map<String, Object> configDisabled = GluAdsFactory.configDisabled(config);
        final Map<String, Object> configSdk = ConfigUtil.configSdk(config);

        // A null or empty value both fail the TextUtils.isEmpty check below and take the disabled
        // path.
        String anzuAppKey = ConfigUtil.getString(configSdk, "anzu.appKey");

        final Activity activity = Common.call(activityProvider);

        if (ConfigUtil.getBoolean(configDisabled, "anzu")
                || TextUtils.isEmpty(anzuAppKey)) {
            log("createAnzu failed: disabled or app key is missing");
            // The disabled path still broadcasts a privacy status of "disabled", with no callback,
            // before returning the disabled future.
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "disabled", null, impl);
            return GluAdsFactory.disabledFuture();
        }

        // SDK startup happens inside this callback, which receives the PrivacyStatus whose GDPR,
        // consent, under-age and CCPA flags go to initAnzuSDK; the future returned below is
        // successful whether or not this callback has run or failed.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "added", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus param) {

                try {

                    Context newContext = activity.getApplicationContext();

                    if (currentContext != newContext) {
                        // reading a static field loads and initializes the Anzu class
                        int fieldValue = Anzu.a;
                        Class<?>[] parameterTypes = new Class<?>[] { Context.class };
                        // Looking SetContext up by reflection means a missing method lands in the
                        // NoSuchMethodException branch and only logs the missing-class message.
                        Method setContextMethod = Anzu.class.getMethod("SetContext", parameterTypes);

                        // SetContext is static, hence the null receiver.
                        setContextMethod.invoke(null, newContext);

                        // Recorded only after invoke returns, so a call that throws is attempted
                        // again on the next callback.
                        currentContext = newContext;
                    }

                    isAnzuAvailable = true;

                    String appId = activity.getApplicationContext().getPackageName();
                    log("createAnzu: initializing Anzu SDK with appId: " + appId + " and appKey: ***");

                    GluAdsNativeBridge.initAnzuSDK(appId,
                            anzuAppKey,
                            isDebug,
                            param.gdprApplies,
                            param.hasConsent,
                            param.underAgeUser,
                            param.ccpaApplies,
                            param.ccpaOptOut);
                }
                catch (NoSuchMethodException e) {
                    logNoImpl();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, impl);

        return Futures.successful("anzu");
    }

    public static IAdvertising createNativeAdManager(@NonNull final Callable<Activity> activityProvider,
                                                     @NonNull final Map<String, Object> config,
                                                     boolean isDebug) {
        final Map<String, Object> configDisabled = ConfigUtil.configDisabled(config);
        final Map<String, Object> configSdk = ConfigUtil.configSdk(config);

        // Only the disabled flag is checked here, with no app key required, and the caller gets a
        // DummyAdvertising rather than null.
        if (ConfigUtil.getBoolean(configDisabled, "anzu")) {
            log("createNativeAdManager failed: Anzu is disabled");
            return new DummyAdvertising();
        }

        final String defaultScheme = "anzu.electronicarts";
        String urlSchemaName = ConfigUtil.getString(configSdk, "anzu.urlScheme", defaultScheme);

        // A true argument is kept; otherwise the debug.anzu setting, defaulting to false, decides.
        if (!isDebug) {
            isDebug = ConfigUtil.getBoolean(configSdk, "debug.anzu", false);
        }

        try {
            return new EAAnzuNativeAdManager(activityProvider, isDebug, urlSchemaName);
        } catch (Exception e) {
            // Any constructor failure, such as the bridge class or initNativeAdImpl failing to
            // resolve, yields null, so callers must handle a null manager.
            return null;
        }
    }

    public static void destroyAnzu() {
        log("destroy");
        // The native destroy runs only after some createAnzu callback has passed the context step.
        if (isAnzuAvailable) {
            GluAdsNativeBridge.destroyAnzuSDK();
        }
        else {
            logNoImpl();
        }
    }

    private static void log(final String message) {
        Log.d("GluAds: EAAnzu: ", message);
    }

    private static void logNoImpl() {
        log("Can't find com.pritatra.sdk.Anzu");
    }
}
