/*
 * Stand-in for the AppLovin MAX SDK (not served here): the rewarded ad of one ad unit (one per ad unit and SDK
 * instance), acting as StandInAd says.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MaxRewardedAd {
    private static final Map<AppLovinSdk, Map<String, MaxRewardedAd>> INSTANCES = new WeakHashMap<>();

    private final StandInAd ad;

    private MaxRewardedAd(String adUnitId) {
        ad = new StandInAd(adUnitId, MaxAdFormat.REWARDED);
    }

    /**
     * The activity is ignored in this stub; only the SDK object and the ad unit pick the instance.
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        Map<String, MaxRewardedAd> ads = INSTANCES.get(sdk);
        if (ads == null) {
            ads = new HashMap<>();
            INSTANCES.put(sdk, ads);
        }
        MaxRewardedAd instance = ads.get(adUnitId);
        if (instance == null) {
            instance = new MaxRewardedAd(adUnitId);
            ads.put(adUnitId, instance);
        }
        return instance;
    }

    public void setListener(MaxRewardedAdListener listener) {
        ad.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        ad.setRevenueListener(listener);
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void loadAd() {
        ad.loadAd();
    }

    /**
     * customData is only logged in this stub, while AppLovin passes it on with the reward.
     */
    public void showAd(String placement, String customData) {
        Log.i("AppLovinSdk", "showAd(" + placement + ", " + customData + ")");
        ad.showAd(placement);
    }
}
