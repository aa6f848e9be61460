/*
 * Stand-in for the ironSource (LevelPlay) SDK (not served here): a plain ad service. init answers on the main looper
 * and starts a session (no ad ready; the rewarded video then loads by itself). Interstitial loads answer on the main
 * looper: ready, or the error the ad unit ("interstitial", "rewarded_video") is told to fail with (failLoads). A show of
 * a ready ad answers opened, the impression (network and revenue the ad unit is told to fill with, else "ironSource"
 * and 0), the reward of the rewarded-video placement set up for it (addRewardedVideoPlacement), and closed; the
 * rewarded video then loads again. Calls worth seeing are logged under "IronSource".
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IronSource {
    private static final Map<String, Object[]> FILLS = new ConcurrentHashMap<>();
    private static final Map<String, IronSourceError> FAILURES = new ConcurrentHashMap<>();
    private static final Map<String, Placement> PLACEMENTS = new ConcurrentHashMap<>();
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static volatile LevelPlayInterstitialListener interstitialListener;
    private static volatile LevelPlayRewardedVideoListener rewardedVideoListener;
    private static volatile boolean initialized;
    private static volatile boolean interstitialReady;
    private static volatile boolean rewardedVideoAvailable;

    /** The network that fills this ad unit from now on, and the revenue of each impression. */
    public static void fill(String adUnit, String networkName, double revenue) {
        FILLS.put(adUnit, new Object[] { networkName, revenue });
    }

    /** Loads of this ad unit fail from now on with this error. */
    public static void failLoads(String adUnit, int code, String message) {
        FAILURES.put(adUnit, new IronSourceError(code, message));
    }

    /** A rewarded-video placement as set up at the service, with its reward. */
    public static void addRewardedVideoPlacement(String name, final String rewardName, final int rewardAmount) {
        PLACEMENTS.put(name, new Placement() {
            public String getRewardName() { return rewardName; }
            public int getRewardAmount() { return rewardAmount; }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setMetaData(String key, String value) {
        // Only logs, whereas the SDK applies meta data and consent to its ad requests and mediated
        // networks.
        Log.i("IronSource", "setMetaData(" + key + ", " + value + ")");
    }

    public static void setConsent(boolean consent) {
        Log.i("IronSource", "setConsent(" + consent + ")");
    }

    public static void init(Activity activity, String appKey, final InitializationListener listener) {
        Log.i("IronSource", "init(" + appKey + ")");
        initialized = false;
        interstitialReady = false;
        rewardedVideoAvailable = false;
        post(() -> {
            initialized = true;
            listener.onInitializationComplete();
            loadRewardedVideo();
        });
    }

    private static void loadRewardedVideo() {
        LevelPlayRewardedVideoListener listener = rewardedVideoListener;
        rewardedVideoAvailable = FAILURES.get("rewarded_video") == null;
        if (listener != null && rewardedVideoAvailable) {
            listener.onAdAvailable(new AdInfo());
        } else if (listener != null) {
            listener.onAdUnavailable();
        }
    }

    public static void onPause(Activity activity) {
        // Only logs, whereas the SDK uses these calls to follow the activity's lifecycle.
        Log.i("IronSource", "onPause(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onResume(Activity activity) {
        Log.i("IronSource", "onResume(" + activity.getClass().getSimpleName() + ")");
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.remove(listener);
    }

    private static void impression(String adUnit, String placement) {
        Object[] fill = FILLS.get(adUnit);
        String network = fill != null ? (String) fill[0] : "ironSource";
        Double revenue = fill != null ? (Double) fill[1] : 0.0;
        String auctionId = UUID.randomUUID().toString();
        JSONObject all = new JSONObject();
        try {
            all.put("adUnit", adUnit).put("placement", placement).put("adNetwork", network).put("revenue", revenue)
                    .put("auctionId", auctionId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ImpressionData data = new ImpressionData() {
            public JSONObject getAllData() { return all; }
            public Double getRevenue() { return revenue; }
            public String getPlacement() { return placement; }
            public String getInstanceId() { return network; }
            public String getInstanceName() { return network; }
            public String getAuctionId() { return auctionId; }
            public String getAdNetwork() { return network; }
            public String getAdUnit() { return adUnit; }
        };
        for (ImpressionDataListener listener : impressionListeners) {
            listener.onImpressionSuccess(data);
        }
    }

    public static void launchTestSuite(Context context) {
        // Only logs, whereas the SDK opens its test suite screen.
        Log.i("IronSource", "launchTestSuite()");
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isInterstitialPlacementCapped(String placement) {
        // Never capped here, whereas the SDK answers from the placement's capping and pacing
        // setup.
        return false;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void loadInterstitial() {
        post(() -> {
            IronSourceError error = initialized ? FAILURES.get("interstitial") : new IronSourceError(510, "init not called");
            if (error != null) {
                interstitialListener.onAdLoadFailed(error);
            } else {
                interstitialReady = true;
                interstitialListener.onAdReady(new AdInfo());
            }
        });
    }

    public static void showInterstitial(String placement) {
        final LevelPlayInterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            post(() -> listener.onAdShowFailed(new IronSourceError(509, "no ads to show"), new AdInfo()));
            return;
        }
        interstitialReady = false;
        post(() -> {
            AdInfo info = new AdInfo();
            listener.onAdOpened(info);
            impression("interstitial", placement);
            listener.onAdShowSucceeded(info);
            listener.onAdClosed(info);
        });
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static boolean isRewardedVideoPlacementCapped(String placement) {
        // Never capped here either, whatever the placement.
        return false;
    }

    /**
     * Does nothing, and the parameters set below are only logged, whereas the SDK keeps them for
     * its server-to-server reward callbacks.
     */
    public static void clearRewardedVideoServerParameters() {
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        Log.i("IronSource", "setRewardedVideoServerParameters(" + parameters + ")");
    }

    public static void setDynamicUserId(String userId) {
        Log.i("IronSource", "setDynamicUserId(" + userId + ")");
    }

    public static Placement getRewardedVideoPlacementInfo(String placement) {
        return PLACEMENTS.get(placement);
    }

    public static void showRewardedVideo(String placement) {
        final LevelPlayRewardedVideoListener listener = rewardedVideoListener;
        if (!rewardedVideoAvailable) {
            post(() -> listener.onAdShowFailed(new IronSourceError(509, "no ads to show"), new AdInfo()));
            return;
        }
        rewardedVideoAvailable = false;
        post(() -> {
            AdInfo info = new AdInfo();
            listener.onAdOpened(info);
            impression("rewarded_video", placement);
            listener.onAdRewarded(PLACEMENTS.get(placement), info);
            listener.onAdClosed(info);
            loadRewardedVideo();
        });
    }
}
