/*
 * Provides a base for a chain of advertising layers. Every IAdvertising call is passed unchanged
 * to the next layer, and every listener callback from below goes to this layer's own listener.
 * init links the two directions by making this object the next layer's listener, so a subclass can
 * override any method to act on calls going down or events coming up. init must run before any
 * forwarding call, because the next layer is null until then.
 */
package csdk.gluads.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdvertisingProxy implements IAdvertising, IAdvertisingListener {

	/**
	 * Listener above this layer; holds a do-nothing placeholder instead of null, so callbacks can
	 * be forwarded without checks.
	 */
	private final AtomicReference<IAdvertisingListener> mListener;
	/**
	 * Layer below; null until init.
	 */
	private IAdvertising mNext;

	public AdvertisingProxy() {
		mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
	}

	@Override
	public void destroy() {
		mNext.destroy();
	}

	@Override
	public void discard(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
		mNext.discard(advertisementType, placement, customData);
	}

	@Override
	public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
		return mNext.getReward(advertisementType, placement);
	}

	/**
	 * Registering this object as the next layer's listener is what sends that layer's placement,
	 * reward and custom-action events through this proxy. Calling init again switches to a new
	 * next layer, while the old one keeps this object as its listener.
	 */
	public void init(@NonNull final IAdvertising next) {
		mNext = next;
		next.setAdvertisingListener(this);
	}

	@Override
	public void internal_onNewSession() {
		mNext.internal_onNewSession();
	}

	@Override
	public void internal_setGemsData(@Nullable final String gemsData, @Nullable final Map<String, Object> extra) {
		mNext.internal_setGemsData(gemsData, extra);
	}

	@Override
	public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequency) {
		mNext.internal_updateAdsFrequency(adsFrequency);
	}

	@Override
	public void internal_updateCrossPromotion(@NonNull String advertisementType, @NonNull Map<String, Object> crossPromotionData, @Nullable Map<String, Object> crossPromotionAppData) {
		mNext.internal_updateCrossPromotion(advertisementType, crossPromotionData, crossPromotionAppData);
	}

	@Override
	public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
		mNext.internal_updatePrivacyStatus(privacyStatus);
	}

	@Override
	public void internal_updateRewardList(Map<String, Object> rewardList) {
		mNext.internal_updateRewardList(rewardList);
	}

	@Override
	public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
		return mNext.isLoaded(advertisementType, placement, customData);
	}

	/**
	 * Subclasses use this to pass events upward after acting on them; it returns the placeholder
	 * rather than null when no listener is set.
	 */
	public IAdvertisingListener listener() {
		return mListener.get();
	}

	@Override
	public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
		mNext.load(advertisementType, placement, customData);
	}

	/**
	 * The layer below, for subclasses that need to call it directly.
	 */
	public IAdvertising next() {
		return mNext;
	}

	@Override
	public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> customData) {
		mNext.onAdvertisementClick(advertisementType, identifier, customData);
	}

	@Override
	public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> customData) {
		mNext.onAdvertisementImpression(advertisementType, identifier, customData);
	}

	@Override
	public void onCustomActionReceived(@NonNull CustomAction customAction) {
		listener().onCustomActionReceived(customAction);
	}

	@Override
	public void onPause() {
		mNext.onPause();
	}

	/**
	 * Events coming up from the next layer go straight to the listener above; a subclass that
	 * overrides this decides whether and how they pass.
	 */
	@Override
	public void onPlacementEvent(@NonNull PlacementEvent placementEvent) {
		listener().onPlacementEvent(placementEvent);
	}

	@Override
	public void onResume() {
		mNext.onResume();
	}

	@Override
	public void onRewardReceived(@NonNull Reward reward) {
		listener().onRewardReceived(reward);
	}

	@Override
	public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
		// As in AdvertisingImpl, a null here is replaced by the placeholder.
		mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
	}

	@Override
	public void setCustomProperties(@Nullable Map<String, Object> properties) {
		mNext.setCustomProperties(properties);
	}

	@Override
	public void setUserIdentifier(@Nullable String identifier, @Nullable Map<String, Object> customData) {
		mNext.setUserIdentifier(identifier, customData);
	}

	@Override
	public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
		mNext.show(advertisementType, placement, customData);
	}

}
