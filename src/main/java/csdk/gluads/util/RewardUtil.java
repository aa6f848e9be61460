/*
 * Works out which ad placement name to use for a requested placement and turns raw reward config
 * maps into Reward objects. getPlacement looks in a shared overrides map first and falls back to a
 * defaults map. It always returns a new PlacementInfo and leaves the input untouched.
 * parseRewardListFromConfig runs each config entry through toReward.
 */
package csdk.gluads.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.Reward;

import java.util.Map;

public class RewardUtil {
    /**
     * The order of precedence is: a String override as an alias, then a hash, then reward plus
     * amount, and finally the original name. For example, with no override and defaults {reward:
     * "coins", amount: 50} and delimiter "_", the name becomes "coins_50". If overrides then maps
     * "coins_50" to a String alias, that alias is used.
     */
    public static PlacementInfo getPlacement(@NonNull PlacementInfo placement, @NonNull Map<String, Object> overrides,
                                             Map<String, Object> defaults, String delimiter) {
        Object override;

        // Reads lock on the overrides map itself, so writers must synchronize on the same map for
        // the lock to mean anything.
        synchronized (overrides) {
            override = overrides.get(placement.mName);
        }

        // use placement name as the fallback
        final PlacementInfo placementInfo = new PlacementInfo(placement.mSource, placement.mName);

        // remote rewards override local
        if (override != null && override instanceof String) { // sdk configure placement alias
            placementInfo.mName = (String) override;
            return placementInfo;
        }

        final String rewardName;
        final int rewardAmount;
        final String placementName;
        // A Map override replaces the defaults entirely, so defaults are not read even when the
        // override lacks some keys.
        if (override != null && override instanceof Map) {
            rewardName = ConfigUtil.getString(override, "reward", null);
            rewardAmount = ConfigUtil.getInteger(override, "amount", 0);
            placementName = ConfigUtil.getString(override, "hash", null);
            placementInfo.mSource = "SDK (penguin)";
        } else {
            rewardName = ConfigUtil.getString(defaults, "reward", null);
            rewardAmount = ConfigUtil.getInteger(defaults, "amount", 0);
            placementName = ConfigUtil.getString(defaults, "hash", null);
            // The source becomes "APP" only when defaults give a reward name; a default hash alone
            // keeps the caller's source.
            if (rewardName != null) {
                placementInfo.mSource = "APP";
            }
        }

        // An explicit hash wins over any reward and amount that were also set.
        if (placementName != null) {
            // developer explicitly set a placement name
            placementInfo.mName = placementName;
            return placementInfo;
        }

        if (rewardName != null) {
            // if developer set a reward name and amount, use reward name and amount as fallback
            placementInfo.mName = rewardName + delimiter + String.valueOf(rewardAmount);
            // there might be one more update step to translate reward name to placement name if needed
            synchronized (overrides) {
                // This second lookup goes one level only, so an alias that points to another alias
                // is not followed further.
                override = overrides.get(placementInfo.mName);
            }
            if (override != null && override instanceof String) { // sdk configure placement alias
                placementInfo.mName = (String) override;
            }
        }
        return placementInfo;
    }

    @NonNull
    public static Map<String, Reward> parseRewardListFromConfig(@Nullable Map<String, Object> rawRewards) {
        // Returns an empty map, never null, when rawRewards is null.
        final Map<String, Reward> rewards = Common.createMap();
        if (rawRewards != null) {
            for (Map.Entry<String, Object> entry : rawRewards.entrySet()) {
                final String placementName = entry.getKey();
                final Object reward = entry.getValue();
                rewards.put(placementName, toReward(placementName, reward));
            }
        }
        return rewards;
    }

    @NonNull
    public static Reward toReward(@NonNull String placementName, @NonNull Object rawConfig) {
        String name = ConfigUtil.getString(rawConfig, "reward");
        int amount = ConfigUtil.getInteger(rawConfig, "amount");
        final String sessionId = Common.uuid();
        return new Reward(sessionId, placementName, null, "rewardedInterstitial", name, amount);
    }

}
