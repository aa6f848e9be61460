/*
 * Serves rewarded ads through AppLovin MAX for named placements. load maps a placement to an ad
 * unit and sends cross-promo units through a target-app check; all other units go to directLoad,
 * which attaches one shared listener per ad unit before loading. A user identifier must be set
 * first, either directly or through gems data, because isLoaded, load and show do nothing useful
 * until it is. show checks readiness and frequency caps, builds base64 custom parameters from
 * caller and session data, and shows under a placement name chosen by RewardUtil. The inner
 * listener turns MAX callbacks into placement events, counts finished shows toward the cap and
 * works out the reward before passing it on.
 */
package csdk.gluads.max;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class EAMaxRVManager extends EAMaxManagerBase {
    /**
     * Used in two ways: by RewardUtil.getPlacement in show, and as the split pattern in
     * onUserRewarded.
     */
    private final String mSeparator;
    private boolean mSendImpressionData;
    /**
     * Gates isLoaded, load and show. Only setUserIdentifier and internal_setGemsData set it, and
     * nothing here clears it.
     */
    private boolean mHasUserID = false;
    /**
     * Label passed into PlacementInfo in show. Only the constructor changes it, so later
     * reward-list updates leave it as it was.
     */
    private final AtomicReference<String> mRewardSource;
    /**
     * Placement-to-reward entries. Every access locks the map, so the clear and putAll in
     * internal_updateRewardList look like a single step to getReward.
     */
    private final Map<String, Object> mRewards;
    /**
     * Holds the sessionId taken from gems data. show sends it as JSON under "customData".
     */
    private final Map<String, Object> mSdkData;
    /**
     * When true, isLoaded skips the cap check, but show still checks isCapped before showing.
     */
    private boolean mIsLoadedIgnoreFrequencyCapping;
    private boolean mShouldIgnoreGlobalFrequencyCapping;

    EAMaxRVManager(@NonNull AppLovinSdk sdk, EAMaxManagerBase old, final String separator, final Map<String, Object> rewards, boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping, boolean shouldIgnoreGlobalFrequencyCapping) {
        super(sdk, old);

        mSeparator = separator;
        mRewardSource = new AtomicReference<>("DEFAULT");
        mRewards = new ConcurrentHashMap<>();
        mSdkData = Common.createMap();

        if (rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
            // A null map leaves the source at "DEFAULT", and so does an empty one.
            mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }

        mSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;
        // Global capping is switched on once, here, unless the caller asked to ignore it.
        if(!mShouldIgnoreGlobalFrequencyCapping) {
            frequencyController().enableGlobalFrequencyCapping();
        }
    }

    @Override
    protected String adType() {
        return "rewardedInterstitial";
    }

    @Override
    protected void directLoad(final String name, @NonNull final Map<String, Object> extra) {
        // "max_debugger" is a pseudo placement that opens the mediation debugger instead of
        // loading. load and show check for it the same way.
        if (TextUtils.equals(name, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        final String adUnitID = getAdUnitId(name);
        final MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitID, getSdk(), getActivity());
        if (ad == null) {
            sendPlacementEvent(name, "loadFinished", new IllegalArgumentException("Not able to get instance for ad unit ID" + adUnitID + "."), extra);
            return;
        }

        // An ad that is already ready reports loadFinished at once and is not loaded again.
        if (ad.isReady()) {
            sendPlacementEvent(name, "loadFinished", null, extra);
            return;
        }

        if (crossPromoMappingContains(adUnitID)) {
            setCrossPromoLoaded(adUnitID);
        }

        // One listener serves every placement mapped to this ad unit. It is created and attached
        // only the first time, and after that each placement just joins its loading list.
        EAMaxListener listener = getListenerForAdUnitId(adUnitID);
        if (listener == null) {
            EAMaxRVListener rvListener = new EAMaxRVListener();
            listener = rvListener;
            addListenerForAdUnitId(listener, adUnitID);
            ad.setListener(rvListener);
        }

        listener.addLoadingPlacement(name);
        final AppLovinSdkSettings settings = getSdk().getSettings();
        // A test network given in extra wins over the test-placement setting. Neither branch
        // clears a value that an earlier load put into the shared SDK settings.
        final String testNetwork = ConfigUtil.getString(extra, "test_mode_network");
        if (testNetwork != null) {
            settings.setExtraParameter("test_mode_network", testNetwork);
        } else if (isTestPlacement(name)) {
            settings.setExtraParameter("test_mode_network", getTestNetwork(name));
        }
        ad.loadAd();
    }

    @Override
    public Reward getReward(@NonNull final String adType, @NonNull final String placement) {
        Object reward;
        synchronized (mRewards) {
            reward = mRewards.get(placement);
        }
        // Entries that are not maps count as no reward.
        if (reward != null && reward instanceof Map)
            return RewardUtil.toReward(placement, reward);
        return null;
    }

    @Override
    public void internal_setGemsData(@Nullable final String gemsData, @Nullable final Map<String, Object> extra) {
        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", gemsData, "l", "max");
        // Gems data is parsed as JSON, and sessionId is moved out into mSdkData. For
        // {"sessionId":"s1","lvl":3}, the user identifier encodes only {"lvl":3}, and s1 is sent
        // later with each show.
        if (!TextUtils.isEmpty(gemsData)) {
            try {
                final Map<String, Object> data = JsonUtil.parseJsonObject(gemsData);
                final String sessionId = ConfigUtil.getString(data, "sessionId");
                if (!TextUtils.isEmpty(sessionId)) {
                    data.remove("sessionId");
                    mSdkData.put("sessionId", sessionId);
                }
                getSdk().setUserIdentifier(GemsDataUtil.base64EncodeMap(data));
                // Set only after the JSON parses. A JSONException or an empty gemsData leaves the
                // flag as it was.
                mHasUserID = true;
            } catch (JSONException e) {
                mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "e", e, "l", "max");
            }
        }
    }

    @Override
    public void internal_updateRewardList(@NonNull final Map<String, Object> rewardList) {
        // The new list replaces the old one instead of being merged into it.
        synchronized (mRewards) {
            mRewards.clear();
            mRewards.putAll(rewardList);
        }
    }

    @Override
    public boolean isLoaded(@NonNull final String adType, @NonNull final String name, @Nullable final Map<String, Object> extra) {
        // Without a user identifier, no placement counts as loaded.
        if (!mHasUserID)
            return false;

        final String adUnitID = getAdUnitId(name);
        if (TextUtils.isEmpty(adUnitID))
            return false;

        final MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitID, getSdk(), getActivity());

        return ad != null && ad.isReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(name));
    }

    @Override
    public void load(@NonNull final String adType, @NonNull final String name, @Nullable final Map<String, Object> extra) {
        if (TextUtils.equals(name, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        if (!mHasUserID) {
            sendPlacementEvent(name, "loadStarted", new IllegalArgumentException("UserId is empty."), extra);
            return;
        }

        final String adUnitID = getAdUnitId(name, false);
        // An unmapped placement fails with loadFinished, not loadStarted.
        if (TextUtils.isEmpty(adUnitID)) {
            sendPlacementEvent(name, "loadFinished", new IllegalArgumentException("No mapping for " + name + "."), extra);
            return;
        }

        // For cross-promo units, the campaign name comes from the impression mapping keyed by ad
        // unit and is passed to the target-app check.
        if (crossPromoMappingContains(adUnitID)) {
            final Map<String, Object> impressionData = ConfigUtil.getMap(getImpressionMapping(), adUnitID);
            final String campaignName = ConfigUtil.getString(impressionData, "campaign_name");
            loadAdOnCrossPromoTargetAppCheck(name, campaignName, extra);
        } else {
            directLoad(name, extra);
        }
    }

    @Override
    public void setUserIdentifier(@Nullable final String userId, @Nullable final Map<String, Object> extra) {
        mLog.d("REWARDED_INTERSTITIAL.SET.USERID", "v", userId, "l", "max");
        // A null or empty ID is ignored, and the flag keeps its earlier value.
        if (!TextUtils.isEmpty(userId)) {
            getSdk().setUserIdentifier(userId);
            mHasUserID = true;
        }
    }

    @Override
    public void show(@NonNull final String adType, @NonNull final String name, @Nullable final Map<String, Object> extra) {
        if (TextUtils.equals(name, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        // isLoaded also enforces the user ID and capping rules, so show fails in the same cases;
        // the cap is checked below when isLoaded ignores it.
        if (!isLoaded(adType, name, extra)) {
            sendPlacementEvent(name, "showStarted", new IllegalStateException("Not ready"), extra);
            return;
        }

        // This is reached with a capped placement only when mIsLoadedIgnoreFrequencyCapping made
        // isLoaded skip the cap.
        if (isCapped(name)) {
            sendPlacementEvent(name, "showStarted", new IllegalArgumentException("FrequencyCap limit."), extra);
            return;
        }

        sendPlacementEvent(name, "showAttempt", null, extra);
        final String adUnitID = getAdUnitId(name);
        String customParams = null;
        final MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnitID, getSdk(), getActivity());
        // The resolved name is what showAd gets, and onUserRewarded later splits that same name.
        final PlacementInfo placementInfo = RewardUtil.getPlacement(new PlacementInfo(mRewardSource.get(), name), mRewards, extra, mSeparator);
        final String showPlacement = placementInfo.mName;

        mLog.d("REWARDED_INTERSTITIAL.SHOW", "v", showPlacement, "source", placementInfo.mSource, "l", "max");

        // "gameData" comes from the caller's customData and "customData" from mSdkData. If both
        // are absent, customParams stays null.
        final Map<String, Object> data = Common.createMap();
        if (extra != null) {
            final String gameData = ConfigUtil.getString(extra, "customData");
            if (!TextUtils.isEmpty(gameData)) {
                data.put("gameData", gameData);
            }
        }
        if (!mSdkData.isEmpty()) {
            data.put("customData", JsonUtil.toJson(mSdkData));
        }

        if (!data.isEmpty()) {
            customParams = GemsDataUtil.base64EncodeMap(data);
            mLog.d("REWARDED_INTERSTITIAL.SHOW", "n", name, "customParams", JsonUtil.toJson(data));
        }

        // Recording the showing placement lets the listener's callbacks send their events for it.
        final EAPlacementListener listener = getListenerForAdUnitId(adUnitID);
        if (listener != null) {
            listener.setShowingPlacement(name);
        }

        if (isCrossPromo(adUnitID)) {
            mLog.d("REWARDED_INTERSTITIAL.LOAD", "v", name, "placement", adUnitID, "adUnitID", "max");
        }

        // The revenue listener is replaced on every show, so revenue goes to the placement being
        // shown.
        ad.setRevenueListener(makeRevenueListener(name, extra, mSendImpressionData));
        ad.showAd(showPlacement, customParams);
    }

    class EAMaxRVListener extends EAMaxListener implements MaxRewardedAdListener {
        EAMaxRVListener() {
            super();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            final Map<String, Object> extra = Common.createMap();
            // The shared mExtra is copied, so the cross-promo fields added below do not leak into
            // it.
            extra.putAll(mExtra);
            if (isCrossPromo(ad.getAdUnitId())) {
                extra.put("isCrossPromo", 1);
                final Map<String, Object> campaignMapping = ConfigUtil.getMap(getImpressionMapping(), ad.getAdUnitId());
                if (campaignMapping != null)
                    extra.putAll(campaignMapping);
            }
            sendSinglePlacementEvent(showingPlacement(), "clicked", null, extra);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            final IllegalStateException throwable = new IllegalStateException("Failed to show ad: " + error.toString());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", throwable);
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // The entry is removed by the ad's placement name, not by its ad unit ID.
            getCrossPromos().remove(ad.getPlacement());
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // The cap count rises only when the ad closes. A display failure does not count toward
            // it.
            frequencyController().increaseCount(isCrossPromo(ad.getAdUnitId()), showingPlacement());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", null);
        }

        @Override
        public void onAdLoadFailed(String adUnitID, MaxError error) {
            final Throwable cause = new Throwable(String.valueOf(error.getCode()));
            // The MAX error code becomes the cause, and every placement waiting on this unit gets
            // the failure before the list is cleared.
            sendLoadPlacementEvent("loadFinished", new IllegalStateException("Failed to show ad: " + String.format("{code:%s, msg:%s, waterfall:%s}", error.getCode(), error.getMessage(), error.getWaterfall()), cause));
            clearLoadingPlacements();
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // Clearing after success as well lets the next load start with an empty list of
            // waiting placements.
            sendLoadPlacementEvent("loadFinished", null, null);
            clearLoadingPlacements();
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // The reward starts from MAX's label and amount.
            String item = reward.getLabel();
            int amount = reward.getAmount();

            // Placement name may carry "item<separator>amount"
            final String[] elements = ad.getPlacement().split(mSeparator);
            // split takes a regex, so the separator is matched as a pattern. With "_", "gems_50"
            // gives item "gems" and amount 50.
            // A name whose second part is not a number carries no reward, so MAX's reward stands.
            if (elements.length > 1 && elements[1].matches("\\d{1,9}")) {
                item = elements[0];
                amount = Integer.parseInt(elements[1]);
            }

            // If no positive amount was found, the fallback is the "defaultReward" entry of the
            // reward list.
            if(amount <= 0) {
                // Fall back to the default reward
                final Reward defaultReward = getReward(adType(), "defaultReward");
                if (defaultReward != null) {
                    item = defaultReward.item;
                    amount = defaultReward.amount;
                }
            }

            // If there is still no positive amount, the reward listener is not called at all.
            if(amount <= 0) {
                mLog.e("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "Skipping reward callback because no valid reward amount can be determined");
                return;
            }

            mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward", item, "amount", amount);
            listener().onRewardReceived(new Reward(Common.uuid(),
                    showingPlacement(), "max", adType(), item, amount));
        }
    }
}
