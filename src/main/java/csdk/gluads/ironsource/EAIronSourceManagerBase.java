/*
 * Shared base for IronSource ad managers, implementing IAdvertising with no-ops or defaults that
 * subclasses override through adType, isLoaded, load and show. The constructor resolves the
 * activity, creates a FrequencyController for the subclass's ad type, and registers two listeners:
 * an SDK-wide impression listener filtered to this manager's ad unit, and application lifecycle
 * callbacks that forward pause and resume to IronSource. sendPlacementEvent is the common path
 * that logs each event and delivers it to the advertising listener, which always holds a listener
 * object, falling back to NullAdvertisingListener when none is set. destroy resets the listener
 * and undoes both registrations.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.ironsource.adqualitysdk.sdk.ISAdQualityCustomMediationRevenue;
import com.ironsource.adqualitysdk.sdk.ISAdQualityMediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceManagerBase implements IAdvertising {
    final static String MEDIATION_NETWORK = "ironSource";
    final static String AD_DEBUGGER_PLACEMENT = "IS_debugger";
    /**
     * getClass() returns the runtime subclass, so log tags name the concrete manager.
     */
    protected final YLogger mLog = YLoggerFactory.getLogger(getClass());
    
    protected final Activity mActivity;
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    private final Map<String, String> mPlacementToAdUnitId;
    private EAIronSourceImpressionListener mImpressionDataListener;
    private final LifecycleListener mLCListener;

    EAIronSourceManagerBase(Callable<Activity> activityFactory,
                            Map<String, String> placementToAdUnitId,
                            Map<String, Object> adsFreq,
                            boolean sendImpressionData) {
        mActivity = Common.call(activityFactory);
        // Starting with the null-object listener lets sendPlacementEvent call it without a null
        // check before setAdvertisingListener is used.
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        // adType() here dispatches to the subclass override while subclass fields are still unset,
        // so overrides must not depend on them.
        mFrequencyController = new AtomicReference<>(new FrequencyController(adType(),
                mActivity.getApplicationContext(),
                adsFreq));
        mPlacementToAdUnitId = new ConcurrentHashMap<>();

        if (placementToAdUnitId != null) {
            synchronized (mPlacementToAdUnitId) {
                // Entries are copied, so later changes to the caller's map are not seen; a null
                // map leaves this empty.
                mPlacementToAdUnitId.putAll(placementToAdUnitId);
            }
        }

        // Maps our ad type to the ad unit name reported in IronSource impression data
        String adUnitAccept = "";
        // Example: "interstitial" accepts impressions whose ad unit is "interstitial", and
        // "rewardedInterstitial" accepts "rewarded_video".
        if (adType().equals("interstitial")) {
            adUnitAccept = "interstitial";
        } else if (adType().equals("rewardedInterstitial")) {
            adUnitAccept = "rewarded_video";
        }

        mImpressionDataListener = new EAIronSourceImpressionListener(sendImpressionData, adUnitAccept);
        // The impression listener is SDK-wide, so every manager registers its own and filters by
        // mAdUnitAccept.
        IronSource.addImpressionDataListener(mImpressionDataListener);
        
        mLCListener = new LifecycleListener();
        // Registered on the Application, so callbacks arrive for every activity of the app, not
        // only mActivity.
        mActivity.getApplication().registerActivityLifecycleCallbacks(mLCListener);
    }

    /**
     * Subclasses override this; the value drives the FrequencyController, log tags, event ad type
     * and impression filtering.
     */
    protected String adType(){
        return null;
    }

    @Override
    public void destroy() {
        // The listener is reset first so events arriving during teardown reach the null-object
        // listener instead of the caller.
        mListener.set(NullAdvertisingListener.INSTANCE);
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLCListener);

        // Nulling the field after removal means a second destroy does not remove the listener
        // again.
        if (mImpressionDataListener != null) {
            IronSource.removeImpressionDataListener(mImpressionDataListener);
            mImpressionDataListener = null;
        }
    }

    @Override
    public void discard(@NonNull String adType,
                        @NonNull String placement,
                        @Nullable Map<String, Object> adMetaData) {
        //No-op
    }

    FrequencyController frequencyController(){
        return mFrequencyController.get();
    }
    
    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        return null;
    }

    @Override
    public void internal_onNewSession() {
        // Session resets are handled entirely by the frequency controller.
        frequencyController().onNewSession();
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> data) {
        //No-op
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
        // Frequency settings can be replaced at runtime; isLimitReached checks use the updated
        // data.
        frequencyController().update(data);
    }

    @Override
    public void internal_updateCrossPromotion(@NonNull String networkName, @NonNull Map<String, Object> data, @Nullable Map<String, Object> metaData) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus data) {
        //No-op
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> data) {
        //No-op
    }

    @Override
    public boolean isLoaded(@NonNull String adType,
                            @NonNull String placement,
                            @Nullable Map<String, Object> adMetaData) {
        // Default is never loaded; subclasses supply the real check.
        return false;
    }

    protected IAdvertisingListener listener() {
        return mListener.get();
    }

    @Override
    public void load(@NonNull String adType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> adMetaData) {

    }

    @Override
    public void onAdvertisementClick(@NonNull String adType,
                                     @NonNull String placement,
                                     @Nullable Map<String, Object> adMetaData) {
        //No-op
    }

    @Override
    public void onAdvertisementImpression(@NonNull String adType,
                                          @NonNull String placement,
                                          @Nullable Map<String, Object> adMetaData) {
        //No-op
    }

    @Override
    public void onPause() {
        //No-op. Handled by LifecycleListener
    }

    @Override
    public void onResume() {
        //No-op. Handled by LifecycleListener
    }

    protected void sendPlacementEvent(String placement,
                                      String type,
                                      Throwable error,
                                      Map<String, Object> eventData) {
        // Events with an error are logged at error level with the throwable, others at debug level
        // with the extra data.
        if(error != null) {
            mLog.e(adType() + "." + type,
                    "n", placement,
                    "l", MEDIATION_NETWORK,
                    "error", error);
        } else {
            mLog.d(adType() + "." + type,
                    "n", placement,
                    "l", MEDIATION_NETWORK,
                    "extra", eventData);
        }
        Map<String, Object> extra = Common.createMap();
        extra.put("mediationNetwork", MEDIATION_NETWORK);
        if(eventData != null){
            // eventData is merged after mediationNetwork, so a duplicate key wins: eventData
            // {"mediationNetwork":"x"} yields "x".
            extra.putAll(eventData);
        }
        // The listener is read once so a concurrent setAdvertisingListener cannot change it
        // mid-event.
        IAdvertisingListener listener = listener();
        PlacementEvent event = new PlacementEvent(adType(), placement, type, error, extra);
        listener.onPlacementEvent(event);
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // A null argument restores the null-object listener, keeping listener() non-null.
        mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> data) {
        //No-op
    }

    void setShowingPlacement(String showingPlacement) {
        // Impression events use this value as their placement, so it must be set before the SDK
        // shows an ad.
        this.mImpressionDataListener.setShowingPlacement(showingPlacement);
    }

    @Override
    public void setUserIdentifier(@Nullable String userId, @Nullable Map<String, Object> adMetaData) {
        //No-op
    }

    @Override
    public void show(@NonNull String adType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> adMetaData) {

    }

    /**
     * For each impression whose ad unit matches, sends a showStarted placement event, a revenue
     * report event, and a revenue record to IronSource Ad Quality, in that order.
     */
    private class EAIronSourceImpressionListener extends EAPlacementListener implements ImpressionDataListener {
        final boolean mSendImpressionData;
        final String mAdUnitAccept;
        final ISAdQualityAdType mAdType;

        EAIronSourceImpressionListener(boolean sendImpressionData, String adUnitAccept) {
            mSendImpressionData = sendImpressionData;
            mAdUnitAccept = adUnitAccept;
            // "rewardedInterstitial" maps to REWARDED_VIDEO, and every other type to INTERSTITIAL.
            mAdType = TextUtils.equals(adType(), "rewardedInterstitial") ?
                    ISAdQualityAdType.REWARDED_VIDEO : ISAdQualityAdType.INTERSTITIAL;
        }

        private void sendImpressionInternal(ImpressionData impressionData){
            Map<String, Object> details = Common.createMap();
            // With sending disabled, details stays an empty map, yet showStarted is still sent, so
            // the impression still acts as the show-start signal.
            if(mSendImpressionData) {
                details = JsonUtil.toMap(impressionData.getAllData());
                Double revenue = impressionData.getRevenue();
                // Revenue is renamed: {"revenue":0.01} becomes {"publisher_revenue":0.01}; if
                // getRevenue() is null the raw "revenue" key is left as is.
                if (revenue != null) {
                    details.put("publisher_revenue", revenue);
                    details.remove("revenue");
                }
                // The placement name replaces any "adUnit" value taken from the raw impression
                // data.
                if (!TextUtils.isEmpty(impressionData.getPlacement()))
                    details.put("adUnit", impressionData.getPlacement());
            }

            mLog.d(adType() + ".AD_IMPRESSION",
                    "n", showingPlacement(),
                    "l", MEDIATION_NETWORK,
                    "extra", details);

            sendPlacementEvent(showingPlacement(), "showStarted", null, details);
        }

        private void sendImpressionSingular(ImpressionData impressionData) {
            // This revenue report and the Ad Quality one are both skipped when sending is
            // disabled, unlike showStarted.
            if (!mSendImpressionData) {
                return;
            }

            Map<String, Object> info = Common.createMap();
            info.put("ad_platform", "IronSource");
            // Currency is fixed; a null revenue is put into the map unchanged.
            info.put("ad_currency", "USD");
            info.put("ad_revenue", impressionData.getRevenue());
            info.put("withAdUnitId", impressionData.getInstanceId());
            info.put("withAdUnitName", impressionData.getInstanceName());
            info.put("withImpressionId", impressionData.getAuctionId());
            info.put("withNetworkName", impressionData.getAdNetwork());
            info.put("withAdPlacementName", impressionData.getPlacement());
            info.put("withAdType", impressionData.getAdUnit());

            sendPlacementEvent(showingPlacement(), "singularAdRevenueReport", null, info);
        }

        private void sendImpressionToAdQuality(ImpressionData impressionData) {
            if (!mSendImpressionData) {
                return;
            }

            // Revenue is reported as self-mediated, with the ad type chosen in the constructor.
            ISAdQualityCustomMediationRevenue.Builder builder =
                    new ISAdQualityCustomMediationRevenue.Builder()
                            .setMediationNetwork(ISAdQualityMediationNetwork.SELF_MEDIATED)
                            .setAdType(mAdType)
                            .setPlacement(impressionData.getPlacement())
                            .setRevenue(impressionData.getRevenue());
            IronSourceAdQuality.getInstance().sendCustomMediationRevenue(builder.build());
        }


        @Override
        public void onImpressionSuccess(ImpressionData impressionData) {
            // Impressions for other ad units are dropped, so an interstitial manager ignores
            // "rewarded_video" impressions.
            if(!impressionData.getAdUnit().equals(mAdUnitAccept)){
                return;
            }

            sendImpressionInternal(impressionData);
            sendImpressionSingular(impressionData);
            sendImpressionToAdQuality(impressionData);
        }
    }

    /**
     * Forwards pause and resume of the app's activities to IronSource, replacing the empty onPause
     * and onResume methods.
     */
    private class LifecycleListener implements Application.ActivityLifecycleCallbacks{

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            //No-op.
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            //No-op.
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            // Activities whose class is in the com.ironsource.sdk package are not forwarded; every
            // other activity is.
            if(!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                IronSource.onPause(activity);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Uses the same package test as onActivityPaused, so pause and resume are forwarded
            // for the same activities.
            if(!activity.getClass().getName().startsWith("com.ironsource.sdk")) {
                IronSource.onResume(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            //No-op.
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            //No-op.
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            //No-op.
        }
    }
}
