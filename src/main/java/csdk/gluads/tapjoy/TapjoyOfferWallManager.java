/*
 * Drives an offer wall for the host ad layer. show checks the connection, the placement mapping,
 * the user id and the gems payload, in that order. It then sets the custom parameter and user id
 * on Tapjoy and, once the user id is accepted, requests and shows the placement content.
 * internal_setGemsData fills the two atomic references that show reads, so it must run before show
 * can succeed. Outcomes reach the current listener as offerWall placement events: showStarted
 * (with an error on failure), showFinished and clicked. A loading screen covers the wait between
 * show and the content appearing, and every failure path dismisses it.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class TapjoyOfferWallManager implements IAdvertising, TapjoyConnectState.Listener {
    private static final int TAPJOY_MINIMUM_WORKING_API_LEVEL = 24;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Never holds null: setAdvertisingListener and destroy substitute the no-op listener, so
     * callbacks can call get() without a check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    /**
     * Filled from the constructor argument by copying, so later changes to the caller's map do not
     * affect lookups.
     */
    private final Map<String, String> mPlacementToPlacementId = Common.createMap();
    private final String mDefaultPlacementId;
    private final LoadingScreen mLoadingScreen;
    /**
     * Attached to showStarted and showFinished events; click events send null extras instead.
     */
    private final Map<String, Object> mExtra;
    /**
     * Null until a non-empty id is set; while it is null, show fails with "UserId is empty.".
     */
    private final AtomicReference<String> mUserIdentifier;
    /**
     * Base64-encoded analytics identifiers built by internal_setGemsData; while it is null, show
     * fails with "GemsPayload is empty.".
     */
    private final AtomicReference<String> mEncodedGemsPayload;

    private final Activity mActivity;
    private final Context mApplicationContext;

    /**
     * Calls activityProvider once, right here. Common.call rethrows any exception it raises as
     * unchecked, so construction fails instead of leaving mActivity unset.
     */
    public TapjoyOfferWallManager(@NonNull Callable<Activity> activityProvider,
                                  @NonNull Map<String, String> placementToId,
                                  @NonNull String defaultPlacementId,
                                  @NonNull LoadingScreen loadingScreen) {
        mPlacementToPlacementId.putAll(placementToId);

        mDefaultPlacementId = defaultPlacementId;
        mLoadingScreen = loadingScreen;

        mExtra = Common.createMap();
        mExtra.put("mediationNetwork", "tapjoy");

        mUserIdentifier = new AtomicReference<>();
        mUserIdentifier.set(null);

        mEncodedGemsPayload = new AtomicReference<>();
        mEncodedGemsPayload.set(null);

        mActivity = Common.call(activityProvider);
        mApplicationContext = mActivity.getApplicationContext();
    }

    /**
     * Readiness depends only on the Tapjoy connection; format, placement and options are ignored,
     * and content is only requested later, inside show.
     */
    @Override
    public boolean isLoaded(@NonNull String adFormat, @NonNull String placement, @Nullable Map<String, Object> options) {
        if (Tapjoy.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void load(@NonNull String adFormat, @NonNull String placement, @Nullable Map<String, Object> options) {
    }

    @Override
    public void show(@NonNull String adFormat, @NonNull final String placement, @Nullable Map<String, Object> options) {
        mLog.d("OFFER_WALL.SHOW", "l", "tapjoy", "placement", placement);

        // Falls back to the default id only when the placement has no key. A key mapped to null
        // yields null, which the empty check below rejects.
        final String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);

        // Checks stop at the first failure and report it through onOfferWallShowFailed, so the
        // loading screen is not shown for a rejected request.
        if (!Tapjoy.isConnected()) {
            onOfferWallShowFailed(placement, new Exception("Tapjoy is not connected."));
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("No mapping for " + placement));
            return;
        }

        String userIdentifier = mUserIdentifier.get();
        String gemsPayload = mEncodedGemsPayload.get();

        if (TextUtils.isEmpty(userIdentifier)) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("UserId is empty."));
            return;
        }

        if (TextUtils.isEmpty(gemsPayload)) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("GemsPayload is empty."));
            return;
        }

        // Posted to the main thread, so it may run after the code below has already started the
        // user id request.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.show();
            }
        });

        mLog.d("OFFER_WALL.SHOW.SET_CUSTOM_PARAM", "l", "tapjoy", "customParam", gemsPayload);
        // Set before the user id, so the parameter is already in place when the placement is
        // requested in the success callback.
        Tapjoy.setCustomParameter(gemsPayload);
        mLog.d("OFFER_WALL.SHOW.SET_USER_ID", "l", "tapjoy", "userId", userIdentifier);
        // The placement is requested only after Tapjoy accepts the user id. On failure the loading
        // screen is closed and the error is reported as a failed show.
        Tapjoy.setUserID(userIdentifier, new TJSetUserIDListener() {
            @Override
            public void onSetUserIDFailure(String error) {
                mLoadingScreen.dismiss();
                onOfferWallShowFailed(placement, new IllegalArgumentException("Set UserId failed: " + error));
            }

            @Override
            public void onSetUserIDSuccess() {
                // Hands Tapjoy the activity captured at construction before the placement is
                // created.
                Tapjoy.setActivity(mActivity);
                // A new listener is bound to the caller's placement name, not the Tapjoy id, so
                // its events report the name passed to show.
                final TJPlacement tjPlacement = Tapjoy.getPlacement(placementId, new TapjoyListener(placement));
                // A local broadcast with action "tapjoy" goes out before the content request.
                AdvertisingUtil.broadcastNetworkIntent(mApplicationContext, "tapjoy");
                tjPlacement.requestContent();
            }
        });
    }

    /**
     * Shared failure path: it dismisses the loading screen and sends a showStarted event whose
     * error field carries the exception. Listeners tell failure from success by that non-null
     * error.
     */
    private void onOfferWallShowFailed(String placement, Exception e) {
        mLoadingScreen.dismiss();
        mLog.e(
                "OFFER_WALL.SHOW.ERROR",
                "l", "tapjoy",
                "placement", placement, "e", e);
        mListener.get().onPlacementEvent(new PlacementEvent(
                "offerWall",
                placement,
                "showStarted",
                e,
                mExtra));
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> config) {

    }

    @Override
    public void internal_updateCrossPromotion(@NonNull String adFormat, @NonNull Map<String, Object> crossPromotionData, @Nullable Map<String, Object> crossPromotionAppData) {

    }

    @Override
    public Reward getReward(@NonNull String adFormat, @NonNull String placement) {
        return null;
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> rewardList) {

    }

    @Override
    public void discard(@NonNull String adFormat, @NonNull String placement, @Nullable Map<String, Object> options) {

    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String adFormat, @NonNull String placement, @Nullable Map<String, Object> networkInfo) {

    }

    @Override
    public void onAdvertisementClick(@NonNull String adFormat, @NonNull String placement, @Nullable Map<String, Object> networkInfo) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

    }

    /**
     * Empty strings are stored as null, so show treats both alike; gemsAnalyticsIdentifiers is
     * ignored here.
     */
    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> gemsAnalyticsIdentifiers) {
        mLog.d("OFFER_WALL.UPDATE.USER_ID", "l", "tapjoy", "userId", userIdentifier);
        if (TextUtils.isEmpty(userIdentifier)) {
            mUserIdentifier.set(null);
        } else {
            mUserIdentifier.set(userIdentifier);
        }
    }

    @Override
    public void internal_onNewSession() {

    }

    /**
     * Parses a JSON object and derives two values. playerId becomes the user id as base64 of {pId,
     * v="2"}. The analytics fields become the gems payload under keys aId, name, sId and revId,
     * with empty fields left out. An empty playerId leaves the stored user id unchanged. When all
     * four analytics fields are empty, the stored payload is left unchanged rather than cleared.
     */
    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> userInfo) {
        mLog.d("OFFER_WALL.UPDATE.GEMSDATA", "l", "tapjoy", "gemsData", gemsData);
        try {
            Map<String, Object> parsedGemsData = JsonUtil.parseJsonObject(gemsData);
            String playerId = ConfigUtil.getString(parsedGemsData, "playerId", "");
            String analyticDeviceId = ConfigUtil.getString(parsedGemsData, "analyticDeviceId", "");
            String analyticGameName = ConfigUtil.getString(parsedGemsData, "analyticGameName", "");
            String sessionId = ConfigUtil.getString(parsedGemsData, "sessionId", "");
            String revId = ConfigUtil.getString(parsedGemsData, "revId", "");

            Map<String, Object> encodeDataMap = Common.createMap();

            if (!TextUtils.isEmpty(playerId)) {
                encodeDataMap.put("pId", playerId);
                encodeDataMap.put("v", "2");
                setUserIdentifier(GemsDataUtil.base64EncodeMap(encodeDataMap), null);
            }

            // A fresh map, so pId and v are not carried into the payload.
            encodeDataMap = Common.createMap();

            if (!TextUtils.isEmpty(analyticDeviceId)) {
                encodeDataMap.put("aId", analyticDeviceId);
            }
            if (!TextUtils.isEmpty(analyticGameName)) {
                encodeDataMap.put("name", analyticGameName);
            }

            if (!TextUtils.isEmpty(sessionId)) {
                encodeDataMap.put("sId", sessionId);
            }

            if (!TextUtils.isEmpty(revId)) {
                encodeDataMap.put("revId", revId);
            }
            if (!encodeDataMap.isEmpty()) {
                setGemsAnalyticsIdentifiers(encodeDataMap);
                return;
            }
        } catch (Exception e) {
            // Any exception, such as malformed JSON, is only logged at debug level; a user id
            // stored before it stays in place.
            mLog.d("OFFER_WALL.PARSE.GEMSDATA", "e", e, "l", "tapjoy");
        }
    }

    /**
     * Null or empty input clears the payload, which makes later show calls fail; otherwise the
     * whole map is base64-encoded in one step.
     */
    private void setGemsAnalyticsIdentifiers(@Nullable Map<String, Object> gemsAnalyticsIdentifiers) {
        mLog.d("OFFER_WALL.UPDATE.GEMS_ANALYTICS_IDS", "l", "tapjoy", "data", gemsAnalyticsIdentifiers);
        if (gemsAnalyticsIdentifiers == null || gemsAnalyticsIdentifiers.isEmpty()) {
            mEncodedGemsPayload.set(null);
            return;
        }
        mEncodedGemsPayload.set(GemsDataUtil.base64EncodeMap(gemsAnalyticsIdentifiers));
    }

    /**
     * Sessions start and end only while connected, matching onPause.
     */
    @Override
    public void onResume() {
        if (Tapjoy.isConnected()) {
            Tapjoy.startSession();
        }
    }

    @Override
    public void onPause() {
        // Dismissed even when not connected, so a pause during a pending show takes the loading
        // screen down at that point.
        mLoadingScreen.dismiss();
        if (Tapjoy.isConnected()) {
            Tapjoy.endSession();
        }
    }

    /**
     * Runs the pause steps, then swaps in the no-op listener so later callbacks from Tapjoy report
     * nowhere; the last call only logs.
     */
    @Override
    public void destroy() {
        onPause();
        mListener.set(NullAdvertisingListener.INSTANCE);
        onConnectStateChange(false);
    }

    @Override
    public void onConnectStateChange(boolean isConnecting) {
        mLog.d("OFFER_WALL", "l", "tapjoy", "Tapjoy is connecting", isConnecting);
    }

    /**
     * One instance per show call; it keeps the host placement name so each event it sends names
     * the placement show was called with.
     */
    private class TapjoyListener implements TJPlacementListener {
        private final String mPlacement;

        public TapjoyListener(String placement) {
            mPlacement = placement;
        }

        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {

        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            // Tapjoy request errors go through the same failure path as the local checks, as a
            // showStarted event carrying the message.
            onOfferWallShowFailed(mPlacement, new Exception(tjError.message));
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            if (tjPlacement.isContentAvailable()) {
                // The loading screen was closed meanwhile: report the wall as finished instead of showing it.
                if (mLoadingScreen.isInitialized() && !mLoadingScreen.isShowing()) {
                    onContentDismiss(tjPlacement);
                    return;
                }
                tjPlacement.showContent();
            } else {
                // Unavailable content becomes a synthetic error with code 0, so it follows the
                // request-failure path.
                onRequestFailure(tjPlacement, new TJError(0, "Content is not available for " + tjPlacement.getName()));
            }

        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            // The loading screen goes away once content is on screen; showStarted here carries no
            // error.
            mLoadingScreen.dismiss();
            mListener.get().onPlacementEvent(new PlacementEvent(
                    "offerWall",
                    mPlacement,
                    "showStarted",
                    null,
                    mExtra));
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            // Also reached from onContentReady when the loading screen closed before content
            // arrived, so the host still sees the flow end.
            mListener.get().onPlacementEvent(new PlacementEvent(
                    "offerWall",
                    mPlacement,
                    "showFinished",
                    null,
                    mExtra));
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {

        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {

        }

        @Override
        public void onClick(TJPlacement tjPlacement) {
            // Click events carry null extras, unlike the show events.
            mListener.get().onPlacementEvent(new PlacementEvent(
                    "offerWall",
                    mPlacement,
                    "clicked",
                    null,
                    null));
        }
    }

}
