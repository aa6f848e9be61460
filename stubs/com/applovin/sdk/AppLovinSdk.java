/*
 * Stand-in for the AppLovin MAX SDK (not served here): a plain ad service. Its ads load and show on the main looper
 * (see com.applovin.mediation.ads.StandInAd). The host tells it which network fills an ad unit at what revenue
 * (fill) and which ad units fail to load with what error (failLoads); calls worth seeing are logged under "AppLovinSdk".
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdk {
    public static final String VERSION = "stand-in";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static final Map<String, Object[]> FILLS = new ConcurrentHashMap<>();
    private static final Map<String, MaxError> FAILURES = new ConcurrentHashMap<>();

    private final AppLovinSdkSettings settings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    /** The network that fills this ad unit from now on, and the revenue of each impression. */
    public static void fill(String adUnitId, String networkName, double revenue) {
        FILLS.put(adUnitId, new Object[] { networkName, revenue });
    }

    /** Loads of this ad unit fail from now on with this error. */
    public static void failLoads(final String adUnitId, final int code, final String message) {
        FAILURES.put(adUnitId, new MaxError() {
            public int getCode() { return code; }
            public String getMessage() { return message; }
            public Object getWaterfall() { return null; }
            public String toString() { return "MaxError{code=" + code + ", message=" + message + "}"; }
        });
    }

    /** The error a load of this ad unit answers with, or null when it loads. */
    public static MaxError loadError(String adUnitId) {
        return FAILURES.get(adUnitId);
    }

    /** The ad this ad unit serves, shown at the placement given (null before a show). */
    public static MaxAd servedAd(final String adUnitId, final MaxAdFormat format, final String placement) {
        final Object[] fill = FILLS.get(adUnitId);
        return new MaxAd() {
            public String getNetworkName() { return fill != null ? (String) fill[0] : "AppLovin"; }
            public double getRevenue() { return fill != null ? (Double) fill[1] : 0; }
            public String getRevenuePrecision() { return fill != null ? "exact" : "undefined"; }
            public String getPlacement() { return placement; }
            public String getCreativeId() { return null; }
            public String getAdUnitId() { return adUnitId; }
            public MaxAdFormat getFormat() { return format; }
        };
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        Log.i("AppLovinSdk", "getInstance(" + sdkKey + ")");
        // Each call makes a new object in this stub, so MaxRewardedAd.getInstance keeps separate
        // ads per call, while AppLovin returns one instance per SDK key.
        return new AppLovinSdk(settings);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setMediationProvider(String provider) {
        Log.i("AppLovinSdk", "setMediationProvider(" + provider + ")");
    }

    public void initializeSdk(final SdkInitializationListener listener) {
        Log.i("AppLovinSdk", "initializeSdk()");
        // Answers at once on the main looper with an empty configuration, while the real SDK first
        // initializes its networks.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration() {
        }));
    }

    public void showMediationDebugger() {
        // Only logged in this stub, while AppLovin opens its debugger screen.
        Log.i("AppLovinSdk", "showMediationDebugger()");
    }

    public void setUserIdentifier(String userIdentifier) {
        Log.i("AppLovinSdk", "setUserIdentifier(" + userIdentifier + ")");
    }
}
