/*
 * Gates interstitial and banner load and show requests through a JavaScript rules evaluator before
 * passing them to the next advertising proxy in the chain. The constructor reads the rules JSON
 * from config, reads the evaluator script from the app assets and creates the evaluator on the UI
 * thread. Each gated load or show builds a JSON parameter set from timestamps and accumulated
 * custom properties, then calls canLoadAd or canShowAd. A "true" result forwards the call and any
 * other result reports a suppressed placement event. An evaluator error forwards the call anyway.
 * Each allowed non-banner show records a timestamp that later checks receive.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.jsevaluator.JsEvaluator;
import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SuppressionRulesProxy extends AdvertisingProxy {
    /**
     * Only these types are evaluated; any other type goes straight to the next proxy.
     */
    private static final List<String> SUPPORTED_AD_TYPES = Arrays.asList("interstitial", "banner");
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    /**
     * Guards only the putAll in setCustomProperties; buildSuppressionRulesParameters reads
     * mCustomData without it and relies on the concurrent map.
     */
    private final Object lock = new Object();
    /**
     * Passed as the script text on every evaluator call; stays null when suppression rules are
     * disabled.
     */
    private String mSuppressionRulesEvaluatorJsScript;

    private final String mSuppressionRules;
    private final Long mInstallTimestamp;
    private final long mInitializationTimestamp;
    private final boolean mDebug;
    private final boolean mSuppressionRulesDisabled;
    /**
     * Wall-clock ms of the last allowed non-banner show, 0 until one happens; sent to the script
     * as lastAdDismissedTimeInMs.
     */
    private AtomicLong mLastAdShownTimestamp;
    /**
     * Accumulates every map given to setCustomProperties; a repeated key keeps the latest value.
     */
    private ConcurrentHashMap<String, Object> mCustomData;

    /**
     * Assigned inside a UI-thread task; load, show and destroy use it only from tasks sent through
     * Common.runOnUIThread as well.
     */
    private JsEvaluator mJsEvaluator;

    public SuppressionRulesProxy(Callable<Activity> getActivity, Map<String, Object> config, long initTimestamp) {
        Context context = Common.call(getActivity);

        // When true, no script is read and no evaluator is created, so every call is forwarded
        // unchanged. Read first, as the rules below depend on it.
        mSuppressionRulesDisabled = ConfigUtil.getBoolean(ConfigUtil.getMap(config, "csdk.gluAds.disabled"), "suppressionRules");

        mSuppressionRules = getSuppressionRulesFromConfig(config);
        mDebug = ConfigUtil.getBoolean(config, "csdk.gluAds.debug.all");
        mLastAdShownTimestamp = new AtomicLong(0);
        mInitializationTimestamp = initTimestamp;
        // Null when the package lookup fails, which makes appInstallTimeInMs null in the
        // parameters.
        mInstallTimestamp = getFirstInstallTime(context);
        mCustomData = new ConcurrentHashMap<>();

        if (!mSuppressionRulesDisabled) {
            mSuppressionRulesEvaluatorJsScript = getSuppressionRulesJsScriptAsString(context);
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator = new JsEvaluator(context);
                }
            });
        }
    }

    /**
     * Custom data is added after the fixed keys, so a custom property named e.g. "currentTimeInMs"
     * replaces the computed value.
     */
    private String buildSuppressionRulesParameters() {
        Map<String, Object> parameters = Common.createMap();
        parameters.put("appInstallTimeInMs", mInstallTimestamp);
        parameters.put("currentLaunchTimeInMs", mInitializationTimestamp);
        parameters.put("currentTimeInMs", System.currentTimeMillis());
        parameters.put("lastAdDismissedTimeInMs", mLastAdShownTimestamp.get());

        parameters.putAll(mCustomData);
        return JsonUtil.toJson(parameters);
    }

    private Long getFirstInstallTime(Context context) {
        Long firstInstallTime;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            firstInstallTime = null;
        }

        return firstInstallTime;
    }

    /**
     * Returns null when disabled, "{}" when config has no rules map, else that map as JSON, e.g.
     * {"a":1} gives "{\"a\":1}".
     */
    private String getSuppressionRulesFromConfig(@NonNull Map<String, Object> config) {
        String suppressionRules = "{}";
        if (mSuppressionRulesDisabled) {
            YLoggers.sdkConfiguration(mLog, "suppressionRules", "l", "gluAds", "enabled", false);
            return null;
        }

        Map<String, Object> rulesConfig = ConfigUtil.getMap(config, "csdk.gluAds.suppressionRules");
        if (rulesConfig != null) {
            suppressionRules = JsonUtil.toJson(rulesConfig);
        }
        return suppressionRules;
    }

    /**
     * Buffer is sized from available() and decoded with the platform default charset; any
     * IOException leaves the result as "".
     */
    private static String getSuppressionRulesJsScriptAsString(Context context) {
        String jsScriptAsString = "";
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("js/SuppressionRulesEvaluator.js");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            jsScriptAsString = new String(buffer);
        } catch (IOException ignored) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) { }
        }

        return jsScriptAsString;
    }

    @Override
    public void destroy() {
        // The evaluator exists only when rules are enabled; the next proxy is destroyed in both
        // cases.
        if (!mSuppressionRulesDisabled) {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator.destroy();
                }
            });
        }

        super.next().destroy();
    }

    @Override
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        // Disabled rules or an unsupported type bypass evaluation entirely.
        if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(advertisementType)) {
            super.load(advertisementType, placement, extra);
            return;
        }

        // An already loaded ad reports loadFinished at once, without consulting the rules or
        // calling the next load.
        if (isLoaded(advertisementType, placement, extra)) {
            super.listener().onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadFinished", null, extra));
            return;
        }

        // Parameters are taken now on the caller's thread, so currentTimeInMs is the request time,
        // not the evaluation time.
        final String suppressionRulesParameters = buildSuppressionRulesParameters();
        // Next proxy and listener are captured before posting; the callbacks use these references.
        final IAdvertising advertising = super.next();
        final IAdvertisingListener listener = super.listener();

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Calls the script function canLoadAd with four strings: ad type, rules JSON,
                // parameters JSON and "true" or "false" for debug.
                mJsEvaluator.callFunction(mSuppressionRulesEvaluatorJsScript, new JsCallback() {
                    @Override
                    public void onResult(String result) {
                        // Boolean.valueOf is true only for "true" in any case; "false", "1" or
                        // null all suppress.
                        if (Boolean.valueOf(result)) {
                            advertising.load(advertisementType, placement, extra);
                        } else {
                            // Suppression surfaces as a loadStarted event carrying an error, and
                            // the next load is never called.
                            listener.onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadStarted", new Exception("Load suppressed"), extra));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // Evaluator failure fails open: it is logged and the load still goes
                        // ahead.
                        mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", ConfigUtil.getString(extra, "mediationNetwork"), "m", message);
                        advertising.load(advertisementType, placement, extra);
                    }
                }, "canLoadAd", advertisementType, mSuppressionRules, suppressionRulesParameters, String.valueOf(mDebug));
            }
        });
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> data) {
        // Null is ignored and not forwarded to the next proxy.
        if (data == null) return;
        synchronized (lock) {
            mCustomData.putAll(data);
        }
        super.setCustomProperties(data);
    }

    @Override
    public void show(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(advertisementType)) {
            super.show(advertisementType, placement, extra);
            return;
        }

        // Without a loaded ad, showStarted is reported with "Not ready" and the rules are not
        // evaluated.
        if (!isLoaded(advertisementType, placement, extra)) {
            final Exception exception = new IllegalStateException("Not ready");
            super.listener().onPlacementEvent(new PlacementEvent(advertisementType, placement, "showStarted", exception, extra));
            return;
        }

        final String suppressionRulesParameters = buildSuppressionRulesParameters();
        final IAdvertising advertising = super.next();
        final IAdvertisingListener listener = super.listener();

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Same call shape as in load, but the script function is canShowAd.
                mJsEvaluator.callFunction(mSuppressionRulesEvaluatorJsScript, new JsCallback() {
                    @Override
                    public void onResult(String result) {
                        if (Boolean.valueOf(result)) {
                            // Banners never move the timestamp; it is set before the show is
                            // forwarded, so later checks see it immediately.
                            if (!advertisementType.equals("banner")) {
                                mLastAdShownTimestamp.set(System.currentTimeMillis());
                            }
                            advertising.show(advertisementType, placement, extra);
                        } else {
                            listener.onPlacementEvent(new PlacementEvent(advertisementType, placement, "showStarted", new Exception("Show suppressed"), extra));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", ConfigUtil.getString(extra, "mediationNetwork"), "m", message);
                        // On evaluator failure the show is forwarded but the timestamp is not
                        // updated.
                        advertising.show(advertisementType, placement, extra);
                    }
                }, "canShowAd", advertisementType, mSuppressionRules, suppressionRulesParameters, String.valueOf(mDebug));
            }
        });
    }
}
