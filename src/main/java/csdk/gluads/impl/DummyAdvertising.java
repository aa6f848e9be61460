/*
 * Stands in for a real ad backend. Its only state is the listener, and load and show answer each
 * request at once by sending a failed PlacementEvent to that listener, while isLoaded stays false
 * and getReward stays null. The listener is held in an AtomicReference that never holds null,
 * since it starts as NullAdvertisingListener.INSTANCE and falls back to it. This lets event
 * dispatch skip both the null check and any lock. destroy resets the listener, so a later load or
 * show still runs but no caller-supplied listener hears about it.
 */
package csdk.gluads.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Advertising without ads: load and show report an unsupported-operation error to the listener.
 */
public class DummyAdvertising implements IAdvertising {

    /**
     * Never null, because every write substitutes the shared no-op listener for a missing one, so
     * get() can be dispatched on directly from any thread.
     */
    private final AtomicReference<IAdvertisingListener> advertisingListener =
            new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    @Override
    public void destroy() {

        // After destroy, load and show still build their failure events, but those events go to
        // the no-op listener.
        advertisingListener.set(NullAdvertisingListener.INSTANCE);

    }

    @Override
    public void discard(String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        return null;
    }

    @Override
    public void internal_onNewSession() {

    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequency) {

    }

    @Override
    public void internal_updateCrossPromotion(@NonNull String advertisementType, @NonNull Map<String, Object> crossPromotionData, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> placementToRewardMapping) {

    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Always false, which matches load never succeeding.
        return false;
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

        // The event is delivered on the calling thread before load returns, under the name
        // "loadFinished", with the caller's extra map passed as given.
        advertisingListener.get().onPlacementEvent(
                new PlacementEvent(advertisementType, placement,
                        "loadFinished",
                        new UnsupportedOperationException("Dummy."),
                        extra)
        );

    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener advertisementListener) {

        // Replacing null with the no-op listener keeps the field's never-null rule that load and
        // show depend on.
        advertisingListener.set(
                advertisementListener == null ? NullAdvertisingListener.INSTANCE : advertisementListener);

    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {

    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

        // Works the same as load but under "showFinished", so a caller waiting for a show result
        // learns at once that it failed.
        advertisingListener.get().onPlacementEvent(
                new PlacementEvent(advertisementType, placement,
                        "showFinished",
                        new UnsupportedOperationException("Dummy."),
                        extra)
        );

    }

}
