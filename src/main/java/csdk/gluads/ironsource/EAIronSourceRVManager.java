/*
 * Connects the ironSource LevelPlay rewarded video SDK to the placement events of the base
 * manager. The constructor registers an inner listener with the SDK. That listener then reports
 * show results, clicks and rewards against the placement that show recorded. Gems data or a user
 * identifier must be set first, because isLoaded, and so load and show, fail while the stored gems
 * value is empty. show checks the frequency cap and availability, passes gems and custom data as
 * server parameters, resolves the reward placement name from the reward map, and then plays it.
 * destroy unregisters the listener.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceRVManager extends EAIronSourceManagerBase {

    /**
     * Reward configuration keyed by placement. Every read and write is synchronized on this map,
     * so getReward never sees the map half-way through the clear-then-putAll in
     * internal_updateRewardList.
     */
    private final Map<String, Object> mRewards;
    /**
     * Label passed into PlacementInfo. It is "DEFAULT" unless the constructor received a non-empty
     * reward map, in which case it is "SDK (client)". internal_updateRewardList does not change
     * it.
     */
    private final AtomicReference<String> mRewardSource;
    private final String mSeparator;
    private AtomicReference<RVListener> mListener;

    /**
     * Holds either Base64 of the gems data or a raw user ID from setUserIdentifier. isLoaded
     * requires it to be non-empty, and show sends it as the "gemsData" server parameter.
     */
    private AtomicReference<String> mGemsData = new AtomicReference<>();
    /**
     * Holds either Base64 of the JSON {"playerId": ...} or a raw user ID. show passes it to the
     * SDK as the dynamic user ID.
     */
    private AtomicReference<String> mEncodedUserID = new AtomicReference<>();

    /**
     * When true, isLoaded skips both the local frequency cap and the SDK placement cap.
     */
    private boolean mIsLoadedIgnoreFrequencyCapping;

    private boolean mShouldIgnoreGlobalFrequencyCapping;

    /**
     * Receives SDK callbacks and attributes each event to the showing placement, which
     * setShowingPlacement keeps in step with the manager.
     */
    class RVListener extends EAPlacementListener implements LevelPlayRewardedVideoListener {

        private final AtomicReference<FrequencyController> mFrequencyController;

        public RVListener(FrequencyController controller) {
            mFrequencyController = new AtomicReference<>(controller);
        }

        private FrequencyController frequencyController() {
            return mFrequencyController.get();
        }

        // Availability changes are not reported.
        @Override
        public void onAdAvailable(AdInfo adInfo) { }

        @Override
        public void onAdUnavailable() {
        }

        /**
         * A failed show reports showFinished with the error and clears the placement, but does not
         * count toward the frequency cap.
         */
        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            Exception exception = new IllegalStateException("Failed to show ad: " + ironSourceError.toString());
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "showFinished", exception, null);
            setShowingPlacement("");
        }

        /**
         * The impression is counted before showFinished is sent. The placement is cleared only
         * afterwards so the event still carries its name.
         */
        @Override
        public void onAdClosed(AdInfo adInfo) {
            frequencyController().increaseCount(false, showingPlacement());
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            setShowingPlacement("");
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {

        }

        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            EAIronSourceRVManager.this.mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward", placement);

            // If the SDK gives no placement, the reward is sent as "unknown" with amount 0.
            if (placement == null) {
                EAIronSourceRVManager.this.sendReward("unknown", 0, showingPlacement());
            } else {
                EAIronSourceRVManager.this.sendReward(placement.getRewardName(), placement.getRewardAmount(), showingPlacement());
            }
        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "clicked", null, null);
        }
    }

    public EAIronSourceRVManager(@NonNull Callable<Activity> activityProvider,
                                 @Nullable Map<String, String> placementToAdUnitId,
                                 @Nullable Map<String, Object> adsFreq,
                                 @Nullable String separator,
                                 @Nullable Map<String, Object> rewards,
                                 boolean sendImpressionData,
                                 boolean isLoadedIgnoreFrequencyCapping,
                                 boolean shouldIgnoreGlobalFrequencyCapping) {
        // The base constructor must run first because the listener and the global capping below
        // both use its frequency controller.
        super(activityProvider, placementToAdUnitId, adsFreq, sendImpressionData);
        mSeparator = separator;
        mRewards = new ConcurrentHashMap<>();
        mRewardSource = new AtomicReference<>("DEFAULT");
        if (rewards != null) {
            synchronized (mRewards) {
                // The entries are copied, so later changes to the caller's map do not reach this
                // manager.
                mRewards.putAll(rewards);
            }
            mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }
        mListener = new AtomicReference<>(new RVListener(frequencyController()));
        // Registers the listener as the SDK's single rewarded video listener.
        IronSource.setLevelPlayRewardedVideoListener(mListener.get());
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;
        if (!mShouldIgnoreGlobalFrequencyCapping){
            frequencyController().enableGlobalFrequencyCapping();
        }
    }

    @Override
    protected void setShowingPlacement(String placement) {
        RVListener listener = mListener.get();
        if (null != listener) {
            listener.setShowingPlacement(placement);
        }
        super.setShowingPlacement(placement);
    }

    @Override
    protected String adType() {
        return "rewardedInterstitial";
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extras) {
        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA","v", gemsData, "l", "ironSource");
        if(gemsData != null) {
            mGemsData.set(GemsDataUtil.base64Encode(gemsData));
            String playerId = tryGetPlayerId(gemsData);
            if (TextUtils.isEmpty(playerId)) {
                EAIronSource.setAdQualityUserID(gemsData);
            } else {
                EAIronSource.setAdQualityUserID(playerId);
                Map<String, Object> map = Common.createMap();
                map.put("playerId", playerId);
                mEncodedUserID.set(GemsDataUtil.base64Encode(JsonUtil.toJson(map)));
            }
        }
    }

    /**
     * Returns "" on a parse error, on a non-object, or on a missing or empty playerId. Errors are
     * logged, not thrown.
     */
    private String tryGetPlayerId(String gemsData) {
        try {
            Map<String, Object> gemsDataMap = JsonUtil.parseJsonObject(gemsData);
            if(gemsDataMap != null) {
                String playerId = ConfigUtil.getString(gemsDataMap, "playerId", "");
                if (!TextUtils.isEmpty(playerId)) {
                    return playerId;
                }
            }
        } catch (Throwable t) {
            mLog.d("REWARDED_INTERSTITIAL.TRYGETPLAYERID", "e", t, "l", "ironSource");
        }
        return "";
    }

    /**
     * Stores the raw identifier, not Base64, in both fields. Null or empty input changes nothing.
     */
    @Override
    public void setUserIdentifier(@Nullable String userid, @Nullable Map<String, Object> extras) {
        if(!TextUtils.isEmpty(userid)) {
            mGemsData.set(userid);
            mEncodedUserID.set(userid);
            String playerId = tryGetPlayerId(userid);
            EAIronSource.setAdQualityUserID(!TextUtils.isEmpty(playerId) ? playerId : userid);
        }
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> rewards) {
        synchronized (mRewards) {
            mRewards.clear();
            mRewards.putAll(rewards);
        }
    }

    /**
     * Does not request an ad from the SDK; it only reports loadFinished from the current state.
     * The cap is checked first, so a capped placement reports the cap error even when the gems
     * data is empty.
     */
    @Override
    public void load(@NonNull String placementType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> extras) {
        if (placement.equals(AD_DEBUGGER_PLACEMENT)) {
            IronSource.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        Exception exception = null;
        if (frequencyController().isLimitReached(placement)) {
            exception = new IllegalArgumentException("FrequencyCap limit.");
            if (frequencyController().isFreqCountRefreshRequired(placement)) {
                if (null == extras) {
                    // extras may be null, so a fresh map is created to carry the refresh flag in
                    // the event.
                    extras = Common.createMap();
                }
                extras.put("frequencyRefreshRequired", new Boolean(true));
            }
        } else {
            if (TextUtils.isEmpty(mGemsData.get())) {
                exception = new IllegalArgumentException("GemsData is empty.");
            } else if (!isLoaded(placementType, placement, extras)) {
                exception = new IllegalArgumentException("No ads available.");
            }
        }
        sendPlacementEvent(placement, "loadFinished", exception, extras);
    }

    /**
     * True only when the SDK has a video, the gems data is non-empty, and the placement is
     * uncapped or capping is ignored.
     */
    @Override
    public boolean isLoaded(@NonNull String placementType, @NonNull String placement, @Nullable Map<String, Object> extras) {
        return IronSource.isRewardedVideoAvailable() &&
                !TextUtils.isEmpty(mGemsData.get()) &&
                (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    /**
     * Capped if either the local controller limit or the SDK's own placement cap applies.
     */
    private boolean isCapped(@NonNull String placement) {
        return frequencyController().isLimitReached(placement) ||
                IronSource.isRewardedVideoPlacementCapped(placement);
    }

    @Override
    public void show(@NonNull String placementType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> extras) {
        if (placement.equals(AD_DEBUGGER_PLACEMENT)) {
            IronSource.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        // The local cap is checked here even when mIsLoadedIgnoreFrequencyCapping is set, so that
        // flag alone does not allow showing past it.
        if (frequencyController().isLimitReached(placement)) {
            sendPlacementEvent(placement, "showStarted", new IllegalArgumentException("FrequencyCap limit."), null);
            return;
        }

        if (!isLoaded(adType(), placement, extras)) {
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("Not ready"), null);
            return;
        }

        Map<String, String> options = Common.createMap();
        if (null != mGemsData) {
            options.put("gemsData", mGemsData.get());
        }

        if (null != extras) {
            String gameData = ConfigUtil.getString(extras, "customData");
            if (!TextUtils.isEmpty(gameData)) {
                options.put("gameData", GemsDataUtil.base64Encode(gameData));
            }
        }

        // Clearing first stops a "gameData" value from an earlier show being sent again.
        IronSource.clearRewardedVideoServerParameters();
        IronSource.setRewardedVideoServerParameters(options);
        String dynamicUserId = mEncodedUserID.get();
        // The encoded user ID is only set when gems data carries a player ID.
        if (dynamicUserId != null) {
            // Values of 128 characters or more are logged and not passed to the SDK.
            if(dynamicUserId.length() < 128) {
                IronSource.setDynamicUserId(dynamicUserId);
            } else {
                mLog.d("REWARDED_INTERSTITIAL.SHOW","e", "Dynamic user ID exceeds max length.", "l", "ironSource");
            }
        }

        sendPlacementEvent(placement, "showAttempt", null, extras);

        // Set before the SDK call so that its callbacks can attribute events to this placement.
        setShowingPlacement(placement);

        PlacementInfo info = new PlacementInfo(mRewardSource.get(), placement);
        // The reward map, extras and separator can turn the placement into a different reward
        // placement name, which is the name the SDK plays.
        info = RewardUtil.getPlacement(info, mRewards, extras, mSeparator );
        String rewardPlacement = info.mName;

        mLog.d("REWARDED_INTERSTITIAL.SHOW", "v",rewardPlacement,"source", info.mSource, "l", "ironSource");

        if(null == IronSource.getRewardedVideoPlacementInfo(rewardPlacement)) {
            Exception exception =  new Exception("No reward");
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "ironSource" ,"e", exception);
            sendPlacementEvent(placement, "showStarted", exception, extras);
            return;
        }

        mLog.d("REWARDED_INTERSTITIAL.SHOW", "v",rewardPlacement,"l", "ironSource");

        // On success no showStarted event is sent here; results arrive through the listener
        // callbacks.
        IronSource.showRewardedVideo(rewardPlacement);
    }

    /**
     * The placement argument is the key into the reward map. Entries that are not maps give null.
     */
    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        Reward reward = null;
        Object rewardConfig;
        synchronized (mRewards) {
            rewardConfig = mRewards.get(placement);
        }
        if (null != rewardConfig && rewardConfig instanceof Map) {
            reward = RewardUtil.toReward(placement, rewardConfig);
        }
        return reward;
    }

    /**
     * Each reward gets a fresh UUID and the ad type "rewardedInterstitial", and is handed to the
     * base listener.
     */
    private void sendReward(String rewardName, int rewardAmount, String placement) {
        listener().onRewardReceived(new Reward(
                Common.uuid(),
                placement,
                "ironSource",
                adType(),
                rewardName,
                rewardAmount
        ));
    }

    @Override
    public void destroy() {
        // Unregisters from the SDK before the base teardown, so no callbacks reach this manager
        // afterwards.
        IronSource.setLevelPlayRewardedVideoListener(null);
        super.destroy();
    }
}
