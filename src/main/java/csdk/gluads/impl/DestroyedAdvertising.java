/*
 * Implements every IAdvertising method as a no-op: the void methods ignore their arguments,
 * getReward returns null and isLoaded returns false. QueuingAdvertising.destroy installs an
 * instance as its delegate, so calls that arrive after destruction are neither queued nor
 * forwarded but simply dropped.
 */
package csdk.gluads.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;

class DestroyedAdvertising implements IAdvertising {

    /**
     * Nothing is held here, so destroying an already destroyed wrapper a second time releases
     * nothing and raises nothing.
     */
    @Override
    public void destroy() {

    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // Callers must handle null, which here means no reward exists for any placement.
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
        // False for every type and placement, so code that checks before showing will never call
        // show on a destroyed wrapper.
        return false;
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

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

    /**
     * The listener is not stored, so no placement event or reward reaches it after destruction.
     */
    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener advertisementListener) {

    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {

    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

}
