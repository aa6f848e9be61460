/*
 * Exposes native-ad state through the IAdvertising interface, with its work done in the
 * constructor and the listener wrapper. The constructor reads the display size from the activity
 * and passes it, with the tuning flags, to the native bridge, then inserts each placement mapping
 * entry. setAdvertisingListener wraps the caller's listener in NativeAdListener and registers it
 * with the bridge. The wrapper passes rewards and custom actions through unchanged and rewrites
 * placement events. Most other interface methods have empty bodies, isLoaded reports true and
 * getReward returns null. destroy tears down through a static call on shared native data.
 */
package csdk.gluads;

import android.app.Activity;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.Callable;

public class EABidStackNativeAdManager implements IAdvertising {

        /**
         * Throws when the activity callable yields null or placeMapping is null, since both are
         * used without checks; EABidStack.createNativeAdManager turns such exceptions into a null
         * manager.
         */
        EABidStackNativeAdManager(Callable<Activity> getActivityCallable,
                final Map<String, String> placeMapping,
                boolean useBannerAdsRealTimeCallbacks,
                int logArgs,
                int maxMeshQuads,
                boolean processorEnabled,
                boolean logicEnabled) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            // The catch only prints the stack trace and then propagates the same exception, so
            // callers still see the failure.
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                Common.call(getActivityCallable).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The native ad state is initialized with the screen width and height in pixels
                // before any mapping is inserted.
                GluAdsNativeBridge.initNativeAdImplBidStack(GluAdsNativeBridge.getNativeData(),
                        useBannerAdsRealTimeCallbacks,
                        logArgs,
                        maxMeshQuads,
                        processorEnabled,
                        logicEnabled,
                        metrics.widthPixels,
                        metrics.heightPixels);
                // Sends each key/value pair as its own bridge call; an empty map sends none.
                for (Map.Entry<String, String> entry : placeMapping.entrySet()) {
                    GluAdsNativeBridge.insertNativeAdMappingBidStack(GluAdsNativeBridge.getNativeData(), entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Null until setAdvertisingListener is first called; each call replaces it.
         */
        private NativeAdListener mListener;

        private class NativeAdListener implements IAdvertisingListener {

            private IAdvertisingListener mListener;

            NativeAdListener(IAdvertisingListener listener) {
                // A null listener becomes NullAdvertisingListener.INSTANCE, so the forwarding
                // methods need no null checks.
                mListener = listener != null ? listener : NullAdvertisingListener.INSTANCE;
            }

            @Override
            public void onRewardReceived(@NonNull Reward reward) {
                mListener.onRewardReceived(reward);
            }

            @Override
            public void onCustomActionReceived(@NonNull CustomAction customAction) {
                mListener.onCustomActionReceived(customAction);
            }

            @Override
            public void onPlacementEvent(@NonNull PlacementEvent event) {
                // Copies extras into a fresh map so the incoming event's map is never changed, and
                // a null extra gives a map with only the tag.
                Map<String, Object> extra = Common.createMap();
                if (event.extra != null)
                    extra.putAll(event.extra);
                // Overwrites any existing "mediationNetwork" entry; for example, extra {"a":1}
                // becomes {"a":1,"mediationNetwork":"bidStack"}.
                extra.put("mediationNetwork", "bidStack");
                // Forces ad type "nativeAd" whatever the event carried, keeping placement, status,
                // error and textureInfo unchanged.
                event = new PlacementEvent("nativeAd", event.placement, event.status, event.error, extra, event.textureInfo);
                mListener.onPlacementEvent(event);
            }
        }

        @Override
        public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
            // The same wrapper is stored in the field and registered with the bridge, so each call
            // replaces both.
            mListener = new NativeAdListener(listener);
            GluAdsNativeBridge.setListener(GluAdsNativeBridge.getNativeData(), mListener);
        }

        @Override
        public void setUserIdentifier(@Nullable String userID, @Nullable Map<String, Object> extras) {

        }

        @Override
        public void setCustomProperties(@Nullable Map<String, Object> customProperties) {

        }

        @Override
        public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> options) {

        }

        @Override
        public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> options) {
            // Reports true for any ad type and placement, including ones absent from the mapping.
            return true;
        }

        @Override
        public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> options) {

        }

        @Override
        public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> options) {

        }

        @Override
        public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> options) {

        }

        @Override
        public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> options) {

        }

        @Override
        public Reward getReward(@NonNull String adType, @NonNull String placement) {
            // Returns null for every placement, so callers must handle a null reward.
            return null;
        }

        @Override
        public void internal_onNewSession() {

        }

        @Override
        public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

        }

        @Override
        public void internal_updateRewardList(@NonNull Map<String, Object> config) {

        }

        @Override
        public void internal_updateAdsFrequency(@NonNull Map<String, Object> config) {

        }

        @Override
        public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> args) {

        }

        @Override
        public void internal_updateCrossPromotion(@NonNull String adType, @NonNull Map<String, Object> crossPromotionData, @Nullable Map<String, Object> crossPromotionAppData) {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void destroy() {
            // Acts through a static call on getNativeData(), so the teardown is not scoped to this
            // instance.
            EABidStack.destroyBidStack();
        }
    }
