/*
 * Callbacks through which placement events, rewards and custom actions reach a listener such as
 * the native bridge.
 */
package csdk.gluads;

import androidx.annotation.NonNull;

public interface IAdvertisingListener {

    void onPlacementEvent(@NonNull PlacementEvent event);

    void onRewardReceived(@NonNull Reward reward);

    @Deprecated
    void onCustomActionReceived(@NonNull CustomAction action);
}
