/*
 * Links the Java ad instance to a native side identified by a long handle. A bridge is constructed
 * with that handle, creates the advertising instance through the factory, registers itself as its
 * listener, and forwards each placement, reward and custom-action callback to native methods with
 * the handle. destroy zeroes the handle while holding the bridge's lock, and each forwarding
 * method reads the handle under that same lock, so no callback reaches native code after destroy.
 * A static copy of the latest handle is exposed through getNativeData.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import csdk.gluads.util.Common;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class GluAdsNativeBridge implements IAdvertisingListener {

    public static native void disableCallTracking();

    public static native void pauseAnzu(long data);

    public static native void resumeAnzu(long data);

    private static native void destroy(long data);

    private static native Activity getCurrentActivity(long data);

    public static native void initAnzuSDK(String appID, String parentPackageName, boolean enableLogging, boolean enableGemsPlatform, boolean isCOPPA, boolean enableMemoryStats, boolean gdprConsent, boolean enableCrash);

    public static native void destroyAnzuSDK();

    public static native void discardNativeAd(long data,String placementID);

    public static native void loadNativeAd(long data,String type,String placement);

    public static native void showNativeAd(long data,String type,String placement);

    public static native void initNativeAdImpl(long data,boolean enableTestMode, final String testDeviceID);


    public static native void setListener(long data, IAdvertisingListener listener);

    private static native void onCustomActionReceived(long data, String action);

    private static native void onPlacementEvent(long data, final String type, final String placement, final String status, final String error, Map<String, Object> extra, long texturePtr);

    private static native void onRewardReceived(long data, String identifier, final String type, String item, int amount, final String placement);

    /**
     * The latest bridge's handle, for the classes that reach native code without a bridge. A value
     * of 0 means there is no live native side.
     */
    private static long mNativeData = 0;

    /**
     * This bridge's own handle, which its callbacks and destroy use.
     */
    private long mData;

    private IAdvertising mAdvertising;

    private WeakReference<Activity> mLastActivity;

    public GluAdsNativeBridge(long data, String version) {
        // Construction throws unless the native side reports exactly the expected build string, so
        // differing Java and native builds fail here.
        if (!TextUtils.equals("7.6.4-ec99fc8", version)) {
            throw new RuntimeException("Bridge library is mismatched '7.6.4-ec99fc8' vs '" + version + "'");
        }
        // The activity is recorded at construction so the supplier below has a fallback even if it
        // is never queried while the bridge is live.
        mLastActivity = new WeakReference<>(getCurrentActivity(data));
        mData = data;
        mNativeData = data;
    }

    public IAdvertising createGluAds(String userIdentifier, Map<String, Object> initialValues) {
        Callable<Activity> currentActivity = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                synchronized (GluAdsNativeBridge.this) {
                    // While the bridge is live, each call asks native code for the current
                    // activity and caches it.
                    if (mData != 0) {
                        Activity activity = getCurrentActivity(mData);
                        mLastActivity = new WeakReference<>(activity);
                        return activity;
                    }
                    // After destroy, the last activity seen is returned instead; it is held only
                    // weakly, so it may be null.
                    return mLastActivity.get();
                }
            }
        };
        mAdvertising = new GluAdsFactory().createAdvertising(currentActivity, Common.emptyToNull(userIdentifier), initialValues);
        return mAdvertising;
    }



    public void destroy() {
        synchronized (this) {
            long data = mData;
            // The handle is zeroed before native destroy runs, so a callback that takes the lock
            // afterwards sees 0 and skips native code.
            mData = 0;
            if (data != 0) {
                if (mNativeData == data) {
                    mNativeData = 0;
                }
                destroy(data);
            }
        }
    }

    public static long getNativeData(){
        return mNativeData;
    }

    /**
     * Must follow createGluAds, because it uses the instance that method stores.
     */
    public void setAdvertisingListener() {
        mAdvertising.setAdvertisingListener(this);
    }

    @Override
    public void onCustomActionReceived(@NonNull CustomAction action) {
        synchronized (this) {
            long data = mData;
            if (data != 0) {
                onCustomActionReceived(data, action.action);
            }
        }
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent event) {
        synchronized (this) {
            long data = mData;
            if (data != 0) {
                // The error object is passed on only as its message, or null when there is no
                // error.
                onPlacementEvent(data, event.advertisementType, event.placement, event.status, event.error != null ? event.error.getMessage() : null, event.extra, event.textureInfo);
            }
        }
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
        synchronized (this) {
            long data = mData;
            if (data != 0) {
                onRewardReceived(data, reward.identifier, reward.advertisementType, reward.item, reward.amount, reward.placement);
            }
        }
    }


}
