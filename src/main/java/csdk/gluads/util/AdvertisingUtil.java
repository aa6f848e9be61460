/*
 * Static helpers that send in-process broadcasts through LocalBroadcastManager, with the given
 * event string as the intent action, and that find a placement by its reward.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.AdvertisingImpl;

import java.util.Map;

public class AdvertisingUtil {
    public static boolean isAPIEnabled() {
        return true;
    }

    /**
     * Sends an intent with no extras; only receivers registered with the same local manager for
     * this action get it.
     */
    public static void broadcastNetworkIntent(@NonNull Context appContext, String event) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(event));
    }

    public static void broadcastAdMarkup(@NonNull Context appContext, String event, String adUnitId, String adMarkup) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        Intent intent = new Intent(event);
        intent.putExtra("adUnitID", adUnitId);
        intent.putExtra("adMarkup", adMarkup);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The stage is stored before the broadcast, so receivers see the updated state. Network
     * "tapjoy" at stage "added" gives the action "privacy.stage.added.tapjoy".
     */
    public static void updatePrivacyInfoAndBroadcast(@NonNull Context appContext, String network, @NonNull String stage, IAction1<PrivacyStatus> consumer, @NonNull AdvertisingImpl advertising) {
        advertising.setAdvertisingPrivacyStage(network, stage, consumer);
        broadcastNetworkIntent(appContext, "privacy.stage." + stage + "." + network);
    }

    /**
     * Returns the key of the first entry, in the map's iteration order, whose reward matches both
     * item and amount, or null when none does. With {"a": coins×5}, asking for coins and 5 returns
     * "a", and coins and 6 returns null.
     */
    public static String findPlacementNameForReward(@NonNull Map<String, Reward> rewards, @NonNull String item, int amount) {
        for (Map.Entry<String, Reward> entry : rewards.entrySet()) {
            if (entry.getValue().item.equals(item) && entry.getValue().amount == amount) {
                return entry.getKey();
            }
        }
        return null;
    }
}
