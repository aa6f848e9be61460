/* Stand-in for the ironSource (LevelPlay) SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.Map;

public class IronSource {
    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void init(Activity activity, String appKey, InitializationListener listener) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void launchTestSuite(Context context) {
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
    }

    public static boolean isInterstitialPlacementCapped(String placement) {
        return false;
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void loadInterstitial() {
    }

    public static void showInterstitial(String placement) {
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static boolean isRewardedVideoPlacementCapped(String placement) {
        return false;
    }

    public static void clearRewardedVideoServerParameters() {
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
    }

    public static void setDynamicUserId(String userId) {
    }

    public static Placement getRewardedVideoPlacementInfo(String placement) {
        return null;
    }

    public static void showRewardedVideo(String placement) {
    }
}
