/*
 * Declares the ad front end: lifecycle hooks, user and custom-property setters, internal_ inputs
 * for frequency rules, sessions, cross-promotion, rewards, privacy and extra data, a listener
 * setter, and load, show, discard, isLoaded and reward lookup keyed by advertisement type and
 * placement. GluAdsNativeBridge gets an instance from the factory and registers itself through
 * setAdvertisingListener so events flow back to native code.
 */
package csdk.gluads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface IAdvertising {

    void onResume();

    void onPause();

    void destroy();


    void setUserIdentifier(@Nullable String identifier, @Nullable Map<String, Object> customData);



    @Deprecated
    void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData);

    @Deprecated
    void onAdvertisementClick(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData);

    void setCustomProperties(@Nullable Map<String, Object> customProperties);

    void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> data);

    void internal_updateAdsFrequency(@NonNull Map<String, Object> values);

    void internal_onNewSession();

    void internal_updateCrossPromotion(@NonNull String advertisementType, @NonNull Map<String, Object> data, @Nullable Map<String, Object> customData);

    void internal_updateRewardList(@NonNull Map<String, Object> rewardList);

    void internal_updatePrivacyStatus(PrivacyStatus data);

    /**
     * Accepts null per its annotation; GluAdsNativeBridge passes itself here.
     */
    void setAdvertisingListener(@Nullable IAdvertisingListener listener);

    Reward getReward(@NonNull String advertisementType, @NonNull String placement);

    void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData);

    void discard(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData);

    void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData);

    boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData);

}
