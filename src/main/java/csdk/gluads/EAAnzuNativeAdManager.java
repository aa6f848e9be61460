/*
 * Implements IAdvertising for native ads by passing load, show, discard, pause, resume and
 * listener registration to static GluAdsNativeBridge methods, each with the handle from
 * GluAdsNativeBridge.getNativeData(). The constructor has to succeed first: it calls
 * initNativeAdImpl on the bridge by reflection with that handle, the debug flag and the URL
 * scheme, and rethrows any failure. destroy goes to EAAnzu.destroyAnzu; getReward returns null,
 * isLoaded returns true and the remaining methods are empty. Events from the native side pass
 * through the inner NativeAdListener, which stands in a null-object listener and tags placement
 * events with the Anzu network.
 */
package csdk.gluads;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

public class EAAnzuNativeAdManager implements IAdvertising {

    private final Activity mActivity;
    /**
     * Gates the log helper; it is only assigned in the constructor.
     */
    private boolean mDebug;
    /**
     * Holds the latest wrapper handed to the bridge and is replaced on each setAdvertisingListener
     * call.
     */
    private NativeAdListener mListener;
    /**
     * Package-visible and non-final, so the class name the constructor resolves can be changed
     * before construction.
     */
    static String bridgeClassName = "csdk.gluads.GluAdsNativeBridge";

    EAAnzuNativeAdManager(Callable<Activity> activityProvider, boolean enableDebug, String schema) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        mActivity = Common.call(activityProvider);
        mDebug = enableDebug;
        log("constructor");


        Class<?> bridgeClass = null;
        try {
            // Throws ClassNotFoundException if the bridge class is absent; the catch below
            // rethrows it to EAAnzu.createNativeAdManager.
            bridgeClass = Class.forName(bridgeClassName);

            Method initNativeAdImplMethod = bridgeClass.getMethod(
                    "initNativeAdImpl",
                    new Class[]{long.class, boolean.class, String.class}
            );

            // The handle is not cached; every later bridge call fetches it again from
            // getNativeData.
            long nativeObject = GluAdsNativeBridge.getNativeData();

            // The long and boolean are boxed to match the signature looked up above, and the null
            // receiver reflects a static method.
            initNativeAdImplMethod.invoke(null, nativeObject, mDebug, schema);
        } catch (Exception e) {
            e.printStackTrace();
            // Java's precise rethrow lets this catch-all rethrow under the declared checked types,
            // so construction fails instead of leaving a half-initialized manager.
            throw e;
        }
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> data) {
        // data is serialized once for the log and again for the bridge; with null data the log
        // shows nothing, while the bridge still receives JsonUtil.toJson applied to null.
        log("load: " + placement + " " + (data != null ? JsonUtil.toJson(data) : ""));
        GluAdsNativeBridge.loadNativeAd(GluAdsNativeBridge.getNativeData(), placement, JsonUtil.toJson(data));
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> data) {
        // Logs the map's toString rather than JSON, unlike load.
        log("show:  " + placement + " " + (data != null ? data.toString() : ""));
        GluAdsNativeBridge.showNativeAd(GluAdsNativeBridge.getNativeData(), placement, JsonUtil.toJson(data));
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> data) {
        // Answers true for every ad type and placement without querying the bridge.
        return true;
    }

    @Override
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> data) {
        log("discard");
        // adType and data are dropped; the bridge gets the handle and placement only.
        GluAdsNativeBridge.discardNativeAd(GluAdsNativeBridge.getNativeData(), placement);
    }

    @Override
    public void onPause() {
        log("onPause");
        GluAdsNativeBridge.pauseAnzu(GluAdsNativeBridge.getNativeData());
    }

    @Override
    public void onResume() {
        log("onResume");
        GluAdsNativeBridge.resumeAnzu(GluAdsNativeBridge.getNativeData());
    }

    @Override
    public void destroy() {
        log("destroy");
        // Goes to the shared static teardown, which reaches the native destroy only if a
        // createAnzu callback got past the context step; the listener held here is left in place.
        EAAnzu.destroyAnzu();
    }

    @Override
    public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> data) { }

    @Override
    public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> data) { }

    @Override
    public void internal_onNewSession() { }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) { }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) { }

    @Override
    @Nullable
    public Reward getReward(@NonNull String adType, @NonNull String placement) { return null; }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> rewardListData) { }

    @Override
    public void internal_updateCrossPromotion(@NonNull String type, @NonNull Map<String, Object> crossPromotionData, @Nullable Map<String, Object> gemsData) { }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) { }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> customProperties) { }

    @Override
    public void setUserIdentifier(@Nullable String userId, @Nullable Map<String, Object> data) { }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        log("setAdvertisingListener");
        // A null listener is accepted, because the wrapper puts NullAdvertisingListener.INSTANCE
        // in its place, so bridge callbacks always have a target.
        mListener = new NativeAdListener(listener);
        GluAdsNativeBridge.setListener(GluAdsNativeBridge.getNativeData(), mListener);
    }

    private void log(final String message) {
        if (mDebug) {
            Log.d("[GluAds][Anzu][EAAnzuNativeAdManager] ", message);
        }
    }

    /**
     * Passes reward and custom-action events through unchanged and rewrites only placement events
     * before forwarding them.
     */
    private class NativeAdListener implements IAdvertisingListener {

        private IAdvertisingListener mListener;

        NativeAdListener(IAdvertisingListener listener) {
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
        public void onPlacementEvent(@NonNull PlacementEvent placementEvent) {
            // Copies into a fresh map so the incoming event's extra is left untouched; since
            // mediationNetwork is put after putAll, it overwrites any value the native side sent
            // under that key.
            Map<String, Object> extra = Common.createMap();
            if ( placementEvent.extra != null ) {
                extra.putAll(placementEvent.extra);
            }
            extra.put("mediationNetwork", "anzu");

            // Rebuilds the event with "nativeAd" as its first argument, keeping placement, status,
            // error and texture info from the original.
            PlacementEvent eventToForward = new PlacementEvent("nativeAd", placementEvent.placement, placementEvent.status, placementEvent.error, extra, placementEvent.textureInfo);
            mListener.onPlacementEvent(eventToForward);
        }
    }
}
