/* Stand-in for the AppLovin MAX SDK (not served here): the members the ads code calls, doing nothing. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxRewardedAd {
    private MaxRewardedAd() {
    }

    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return new MaxRewardedAd();
    }

    public void setListener(MaxRewardedAdListener listener) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
    }

    public void showAd(String placement, String customData) {
    }
}
