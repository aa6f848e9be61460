/*
 * Stand-in for the AppLovin MAX SDK (not served here): what its interstitial and rewarded ads share. A load answers
 * on the main looper: loaded, or the error the ad unit is told to fail with; a show of a loaded ad answers displayed,
 * revenue, the reward (rewarded ads: none set at the service, label "" and amount 0) and hidden, with the ad unit and
 * the placement given.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

class StandInAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile boolean ready;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    boolean isReady() {
        return ready;
    }

    void loadAd() {
        post(() -> {
            MaxError error = AppLovinSdk.loadError(adUnitId);
            if (error != null) {
                listener.onAdLoadFailed(adUnitId, error);
            } else {
                ready = true;
                listener.onAdLoaded(AppLovinSdk.servedAd(adUnitId, format, null));
            }
        });
    }

    void showAd(String placement) {
        final MaxAd ad = AppLovinSdk.servedAd(adUnitId, format, placement);
        if (!ready) {
            post(() -> listener.onAdDisplayFailed(ad, new MaxError() {
                public int getCode() { return -24; }
                public String getMessage() { return "Ad not ready"; }
                public Object getWaterfall() { return null; }
            }));
            return;
        }
        ready = false;
        final MaxAdRevenueListener revenue = revenueListener;
        post(() -> {
            listener.onAdDisplayed(ad);
            if (revenue != null) {
                revenue.onAdRevenuePaid(ad);
            }
            // Every shown rewarded ad rewards at once in this stub, with no playback; AppLovin
            // rewards only when the ad has been watched.
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                    public String getLabel() { return ""; }
                    public int getAmount() { return 0; }
                });
            }
            listener.onAdHidden(ad);
        });
    }
}
