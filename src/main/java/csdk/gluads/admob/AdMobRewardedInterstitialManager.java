/*
 * Loads and shows AdMob rewarded ads for named placements and reports each step to an
 * IAdvertisingListener as "rewardedInterstitial" placement events. Each placement resolves to an
 * ad unit id, with mDefaultAdUnitId passed as the fallback. Loaded ads are tracked per ad unit in
 * mAdUnitIdToAdInstanceMapping. load() needs a user id first, set through setUserIdentifier or
 * internal_setGemsData, because the id goes into the server-side verification options. load()
 * stores a wrapper before requesting on the UI thread. The load and show callbacks then set its
 * loaded flag or drop the entry, touching only their own wrapper. show() clears the flag and shows
 * on the UI thread.
 */
package csdk.gluads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.ApplovinAdapter;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.applovin.AppLovinMediationAdapter;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.ads.mediation.mopub.MoPubMediationAdapter;
import com.google.ads.mediation.tapjoy.TapjoyAdapter;
import com.google.ads.mediation.tapjoy.TapjoyMediationAdapter;
import com.google.ads.mediation.unity.UnityAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.jirbo.adcolony.AdColonyAdapter;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacySettings;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class AdMobRewardedInterstitialManager implements IAdvertising {

    /**
     * Called three times in all: once in the constructor for the application context, again in
     * load() to build each RewardedAd, and again on the UI thread at show time to get the current
     * activity.
     */
    private final Callable<Activity> mActivityGetter;
    private final Context mApplicationContext;
    /**
     * Filled with putAll from the constructor argument and never written after that, so load, show
     * and both listener classes resolve a placement to the same ad unit id.
     */
    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdUnitId;
    private final KillSwitch mKillSwitch;
    private final DebugSettings mDebugSettings;
    private final CustomSettings mCustomSettings;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Starts as NullAdvertisingListener, and destroy() and setAdvertisingListener(null) put it
     * back, so every mListener.get() call below can be used without a null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    /**
     * When true, the gems JSON is split into an encoded player id and separate custom data; when
     * false, the whole JSON string is base64-encoded into the user id.
     */
    private boolean mShouldSplitGemsUserID;

    /**
     * Holds null while no usable id is set; setUserIdentifier turns an empty string into null, and
     * load() refuses to request while it is null.
     */
    private final AtomicReference<String> mUserIdentifier;
    /**
     * Custom data from the gems JSON, kept for load() to merge into the verification custom data
     * in split mode.
     */
    private final Map<String, Object> mSdkCustomData;

    /**
     * Keyed by ad unit id, not placement, so two placements mapped to the same ad unit share one
     * ad. It is written by load() and by the SDK callbacks.
     */
    private final Map<String, AdMobRewardedAd> mAdUnitIdToAdInstanceMapping;
    /**
     * Passed as the extra data of every PlacementEvent sent here, tagging each one with the
     * mediation network "adMob".
     */
    private final Map<String, Object> mExtra;

    public AdMobRewardedInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementToAdUnitId, String defaultAdUnitId,
                                            KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings,
                                            Map<String, Reward> rewards, boolean shouldSplitGemsUserID) {
        mActivityGetter = activityGetter;
        mApplicationContext = Common.call(mActivityGetter).getApplicationContext();
        mPlacementToAdUnitId = Common.createMap();
        mPlacementToAdUnitId.putAll(placementToAdUnitId);
        mDefaultAdUnitId = defaultAdUnitId;

        mKillSwitch = killSwitch;
        mDebugSettings = debugSettings;
        mCustomSettings = customSettings;
        mShouldSplitGemsUserID = shouldSplitGemsUserID;

        mUserIdentifier = new AtomicReference<>(null);
        mSdkCustomData = Collections.synchronizedMap(Common.createMap());

        mAdUnitIdToAdInstanceMapping = new ConcurrentHashMap<>();
        mExtra = Common.createMap();
        mExtra.put("mediationNetwork", "adMob");
    }

    @Override
    public void destroy() {
        // Only detaches the listener; wrappers already in the map and loads in flight are left
        // alone, and their callbacks then report to the null listener.
        mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        // Always null here; rewards reach the caller through onRewardReceived in
        // RewardedAdShowListener instead.
        return null;
    }

    @Override
    public void internal_onNewSession() {
    }

    @Override
    public void internal_setGemsData(@Nullable String jsonString, @Nullable Map<String, Object> customData) {
        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", jsonString, "l", "adMob");

        String userIDString;
        // In split mode a null gemsCustomData leaves the previously stored custom data in place
        // rather than clearing it.
        if (mShouldSplitGemsUserID) {
            userIDString = GemsDataUtil.gemsPlayerIDEncoded(jsonString);

            Map<String, Object> gemsCustomData = GemsDataUtil.gemsCustomData(jsonString);
            if (gemsCustomData != null) {
                // used when loading the ad
                synchronized (mSdkCustomData) {
                    // Clear and refill happen under the map's own lock, so another thread also
                    // locking it never sees the data half replaced.
                    mSdkCustomData.clear();
                    mSdkCustomData.putAll(gemsCustomData);
                }
            }
        } else {
            userIDString = GemsDataUtil.base64Encode(jsonString);
        }

        // Routed through setUserIdentifier so the empty-string-to-null rule and the debug message
        // apply to gems ids too.
        this.setUserIdentifier(userIDString, null);
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequency) {
    }

    @Override
    public void internal_updateCrossPromotion(@NonNull String adType, @NonNull Map<String, Object> crossPromoSettings) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {

    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {

    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> params) {
        // True only when a wrapper exists for the resolved ad unit and onRewardedAdLoaded has set
        // its flag. For example, a placement missing from the map, with an empty default, gives an
        // empty id and returns false.
        String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        AdMobRewardedAd adMobAd = mAdUnitIdToAdInstanceMapping.get(adUnitId);
        return adMobAd != null && adMobAd.isLoaded.get();
    }

    @Override
    public void load(@NonNull String adType, @NonNull final String placement, @Nullable Map<String, Object> params) {
        String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            // Reported under "loadStarted", so the listener gets a failure without any loadStarted
            // success event.
            AdMobAdapterUtil.handleException("rewardedInterstitial", "loadStarted", placement, "No mapping for ", mListener, mLog, mExtra);
            return;
        }

        // check if it's already loaded
        if (this.isLoaded(adType, placement, params)) {
            // An ad already loaded is not requested again; the listener gets loadFinished with no
            // preceding loadStarted.
            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", "n", placement, "l", "adMob");
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadFinished", null, mExtra));
            return;
        }

        String userId = mUserIdentifier.get();
        // The user id is mandatory because it is set on the server-side verification options
        // below.
        if (TextUtils.isEmpty(userId)) {
            AdMobAdapterUtil.handleException("rewardedInterstitial", "loadStarted", placement, "UserId is empty.", mListener, mLog, mExtra);
            return;
        }

        ServerSideVerificationOptions.Builder verificationOptionsBuilder = new ServerSideVerificationOptions.Builder().setUserId(userId);
        // Caller-supplied custom data from params; in split mode it is combined with
        // mSdkCustomData before being attached.
        String customData = ConfigUtil.getString(params, "customData");
        if (mShouldSplitGemsUserID) {
            customData = GemsDataUtil.buildSplitIDCustomData(customData, mSdkCustomData, "adMob", mLog);
        }

        // Set the custom data on options if any was provided
        if (!TextUtils.isEmpty(customData)) {
            verificationOptionsBuilder.setCustomData(customData);
        }

        // Then build using the updated builder
        final ServerSideVerificationOptions ssvOptions = verificationOptionsBuilder.build();


        // Built on the calling thread with the current activity; only setting the options and
        // loading run on the UI thread below.
        final RewardedAd rewardedAd = new RewardedAd(Common.call(mActivityGetter), adUnitId);

        // One bundle carries the kill switch and debug settings, wrapped as Serializable objects,
        // and is shared by all the mediation adapters listed in the request.
        Bundle killSwitchBundle = new Bundle();
        killSwitchBundle.putSerializable("kill-switch", new AdMobKillSwitch(mKillSwitch));
        killSwitchBundle.putSerializable("debug-settings", new AdMobDebugSettings(mDebugSettings));

        AdRequest.Builder builder = new AdRequest.Builder();
        // The whole string is added as a single keyword, not split into several.
        String keywords = (String) Common.get(params, "keywords");
        if (!TextUtils.isEmpty(keywords)) {
            builder.addKeyword(keywords);
        }

        // The debug toast flag also registers this device as an AdMob test device for the request.
        if (mDebugSettings.isToastEnabled) {
            builder.addTestDevice(Common.getAdMobTestDeviceID(mApplicationContext));
        }

        final AdRequest adRequest = builder
                .addNetworkExtrasBundle(AdMobAdapter.class, PrivacySettings.adMobPrivacyOptionsBundle)
                .addNetworkExtrasBundle(AdColonyAdapter.class, killSwitchBundle)                    // AdColony
                .addNetworkExtrasBundle(AdColonyMediationAdapter.class, killSwitchBundle)           // AdColony
                .addNetworkExtrasBundle(ApplovinAdapter.class, killSwitchBundle)                    // AppLovin
                .addNetworkExtrasBundle(AppLovinMediationAdapter.class, killSwitchBundle)           // AppLovin
                .addNetworkExtrasBundle(FacebookAdapter.class, killSwitchBundle)                    // Facebook
                .addNetworkExtrasBundle(FacebookMediationAdapter.class, killSwitchBundle)           // Facebook
                .addNetworkExtrasBundle(MoPubMediationAdapter.class, killSwitchBundle)              // MoPub
                .addNetworkExtrasBundle(TapjoyAdapter.class, killSwitchBundle)                      // Tapjoy
                .addNetworkExtrasBundle(TapjoyMediationAdapter.class, killSwitchBundle)             // Tapjoy
                .addNetworkExtrasBundle(UnityAdapter.class, killSwitchBundle)                       // Unity Ads
                .build();

        // Sent before the wrapper is stored and before the request starts, so loadStarted always
        // comes before this load's loadFinished or failure.
        mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadStarted", null, mExtra));

        final AdMobRewardedAd adMobRewardedAd = new AdMobRewardedAd(rewardedAd);
        // Any earlier wrapper for this ad unit is replaced here. Such a wrapper is never a loaded
        // one, because that case returned above. The old wrapper's callbacks then find a different
        // instance and leave the entry alone.
        mAdUnitIdToAdInstanceMapping.put(adUnitId, adMobRewardedAd);

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The verification options are set just before loadAd, on the same UI-thread run.
                rewardedAd.setServerSideVerificationOptions(ssvOptions);
                rewardedAd.loadAd(adRequest, new RewardedAdLoadListener(placement, adMobRewardedAd));
            }
        });
    }

    @Override
    public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> params) {

    }

    @Override
    public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> params) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // A null listener is stored as NullAdvertisingListener, keeping mListener non-null.
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> params) {

    }

    @Override
    public void setUserIdentifier(@Nullable String userId, @Nullable Map<String, Object> params) {
        mLog.d("REWARDED_INTERSTITIAL.SET.USERID", "v", userId, "l", "adMob");
        AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, mApplicationContext, "setUserIdentifier", userId);
        // Empty ids become null so load() treats "" the same as no id.
        mUserIdentifier.set(TextUtils.isEmpty(userId) ? null : userId);
    }

    @Override
    public void show(@NonNull String adType, @NonNull final String placement, @Nullable Map<String, Object> params) {
        String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            AdMobAdapterUtil.handleException("rewardedInterstitial", "showStarted", placement, "No mapping for ", mListener, mLog, mExtra);
            return;
        }

        if (this.isLoaded(adType, placement, params)) {
            final AdMobRewardedAd adMobRewardedAd = mAdUnitIdToAdInstanceMapping.get(adUnitId);
            // Cleared before showing so a second show() or isLoaded() right after reports not
            // ready. A load() during the show then stores a new wrapper, which the close callback
            // does not remove.
            adMobRewardedAd.isLoaded.set(false);
            // Broadcasts the network intent for "adMob" on the calling thread before the show is
            // posted to the UI thread.
            AdvertisingUtil.broadcastNetworkIntent(mApplicationContext, "adMob");
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    adMobRewardedAd.rewardedAd.show(Common.call(mActivityGetter), new RewardedAdShowListener(placement, adMobRewardedAd));
                }
            });
        } else {
            // A placement with a mapping but no loaded ad ends here with a "Not ready" failure
            // under "showStarted".
            AdMobAdapterUtil.handleException("rewardedInterstitial", "showStarted", placement, "Not ready", mListener, mLog, mExtra);
        }
    }

    @Override
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> params) {

    }

    /**
     * Holds the wrapper created by one load() call, so its callbacks change the map only when that
     * same wrapper is still stored for the ad unit.
     */
    private class RewardedAdLoadListener extends RewardedAdLoadCallback {
        private final String mPlacement;
        private final String mAdUnitId;
        private final AdMobRewardedAd mAd;

        RewardedAdLoadListener(String placement, AdMobRewardedAd ad) {
            mPlacement = placement;
            mAd = ad;
            // Resolved again from the placement; because the placement map is not written after
            // construction, this is the same ad unit id load() used.
            mAdUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // Dropping the entry makes isLoaded() false, so the next load() builds a new
            // RewardedAd. An entry a newer load put in its place stays.
            mAdUnitIdToAdInstanceMapping.remove(mAdUnitId, mAd);
            AdMobAdapterUtil.handleException("rewardedInterstitial", "loadFinished", mPlacement, "Failed to load ad: " + errorCode, mListener, mLog, mExtra);
        }

        @Override
        public void onRewardedAdLoaded() {
            // The entry may already be gone or belong to a newer load, which is then left as it is.
            // loadFinished is still reported to the listener in that case.
            AdMobRewardedAd adMobAd = mAdUnitIdToAdInstanceMapping.get(mAdUnitId);
            if (adMobAd == mAd) {
                // Only this listener's own wrapper is marked loaded; isLoaded() and show() read
                // this flag.
                adMobAd.isLoaded.set(true);
                AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, mApplicationContext, adMobAd.rewardedAd.getMediationAdapterClassName(), "load interstitial finished");
            }

            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", "n", mPlacement, "l", "adMob");
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", mPlacement, "loadFinished", null, mExtra));
        }
    }

    /**
     * Built per show() with the wrapper being shown; like the load listener, its remove calls use
     * remove(key, value) so a newer wrapper for the ad unit survives.
     */
    private class RewardedAdShowListener extends RewardedAdCallback {
        private final String mPlacement;
        private final String mAdUnitId;
        private final AdMobRewardedAd mAd;

        RewardedAdShowListener(String placement, AdMobRewardedAd ad) {
            mPlacement = placement;
            mAd = ad;
            mAdUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        }

        @Override
        public void onRewardedAdClosed() {
            // After a close, the shown ad's entry is removed so isLoaded() is false and a later
            // load() builds a new ad. An ad loaded meanwhile for the same ad unit stays.
            mAdUnitIdToAdInstanceMapping.remove(mAdUnitId, mAd);
            mLog.d("REWARDED_INTERSTITIAL.DISMISS", "n", mPlacement, "l", "adMob");
            // A normal close is reported as a successful showFinished; the reward, if any, comes
            // separately through onUserEarnedReward.
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", mPlacement, "showFinished", null, mExtra));
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            // The failed ad is dropped so the next load() requests a fresh one; the failure is
            // reported under "showFinished".
            mAdUnitIdToAdInstanceMapping.remove(mAdUnitId, mAd);
            AdMobAdapterUtil.handleException("rewardedInterstitial", "showFinished", mPlacement, "Failed to show ad: " + errorCode, mListener, mLog, mExtra);
        }

        @Override
        public void onRewardedAdOpened() {
            // Looks up whatever wrapper is stored now, which may be a newer load's, and uses it
            // only for the debug message; showStarted is sent even when none is found.
            AdMobRewardedAd adMobRewardedAd = mAdUnitIdToAdInstanceMapping.get(mAdUnitId);
            if (adMobRewardedAd != null) {
                AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, mApplicationContext, adMobRewardedAd.rewardedAd.getMediationAdapterClassName(), "show video");
            }

            mLog.d("REWARDED_INTERSTITIAL.SHOW.START", "n", mPlacement, "l", "adMob");
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", mPlacement, "showStarted", null, mExtra));
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // The map entry is only needed for the debug message; the reward is delivered to the
            // listener whether or not the entry is still present.
            AdMobRewardedAd adMobRewardedAd = mAdUnitIdToAdInstanceMapping.get(mAdUnitId);
            if (adMobRewardedAd != null) {
                AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, mApplicationContext, adMobRewardedAd.rewardedAd.getMediationAdapterClassName(), "Reward: " + rewardItem.getType() + ", Amount: " + rewardItem.getAmount());
            }
            // Each reward gets a fresh uuid and the placement this show was for, with the type and
            // amount taken from AdMob's RewardItem.
            mListener.get().onRewardReceived(new Reward(Common.uuid(), mPlacement, "adMob",
                    "rewardedInterstitial", rewardItem.getType(), rewardItem.getAmount()));
        }
    }
}
