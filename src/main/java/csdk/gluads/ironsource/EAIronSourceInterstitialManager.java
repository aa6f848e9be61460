/*
 * Adapts the IronSource LevelPlay interstitial API to this library's placement-based load and show
 * calls. The SDK holds a single interstitial with no placement, so load records the requested
 * placement in mLoadingPlacement, and IntListener reports load results against whatever placement
 * was recorded last. show checks readiness and capping, records the showing placement, then calls
 * the SDK. IntListener turns click, failure and close callbacks into placement events, and on
 * close it counts the show and clears the placement. The constructor registers the listener with
 * the SDK and destroy removes it.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import csdk.gluads.max.EAPlacementListener;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceInterstitialManager extends EAIronSourceManagerBase {
    /**
     * loadInterstitial takes no placement, so this is the only link between a load result and its
     * placement; a second load before the first finishes overwrites it, and the result is reported
     * for the later placement.
     */
    private AtomicReference<String> mLoadingPlacement = new AtomicReference<>();
    private AtomicReference<IntListener> mListener = new AtomicReference<>(new IntListener());
    /**
     * When true, isLoaded reports ready even for a capped placement, but show still refuses capped
     * placements.
     */
    private boolean mIsLoadedIgnoreFrequencyCapping;

    public EAIronSourceInterstitialManager(Callable<Activity> activityFactory,
                                           Map<String, String> placementToAdUnitId,
                                           Map<String, Object> adsFreq,
                                           boolean sendImpressionData,
                                           boolean isLoadedIgnoreFrequencyCapping) {
        super(activityFactory, placementToAdUnitId, adsFreq, sendImpressionData);
        // Field initializers run after super() returns, so mListener already holds an IntListener
        // here.
        IronSource.setLevelPlayInterstitialListener(mListener.get());
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    /**
     * Capped if either the local FrequencyController limit or the SDK's own placement cap is hit.
     */
    private boolean isCapped(@NonNull String placement){
        return frequencyController().isLimitReached(placement) || IronSource.isInterstitialPlacementCapped(placement);
    }

    @Override
    protected String adType() {
        // Called from the base constructor before this class's fields are set, which works only
        // because it returns a literal.
        return "interstitial";
    }

    @Override
    public void destroy() {
        IronSource.setLevelPlayInterstitialListener(null);
        super.destroy();
    }

    @Override
    public boolean isLoaded(@NonNull String adType,
                            @NonNull String placement,
                            @Nullable Map<String, Object> adMetaData) {
        // Example: ready and capped gives false with the flag off and true with the flag on; not
        // ready is always false.
        return IronSource.isInterstitialReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(@NonNull String adType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> adMetaData) {
        // The debugger placement opens the IronSource test suite instead of loading, and no event
        // is sent.
        if (placement.equals(AD_DEBUGGER_PLACEMENT)) {
            IronSource.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        // Only the local cap is checked here; the limit is reported as a failed loadFinished
        // without contacting the SDK.
        if (frequencyController().isLimitReached(placement)) {
            sendPlacementEvent(placement,
                    "loadFinished",
                    new IllegalArgumentException("FrequencyCap limit."),
                    adMetaData);
            return;
        }

        // An ad that is already ready is reported at once; with the flag off, a placement capped
        // only by the SDK counts as not loaded and falls through to a new SDK load.
        if(isLoaded(adType, placement, adMetaData)) {
            sendPlacementEvent(placement,
                    "loadFinished",
                    null,
                    adMetaData);
            return;
        }

        // Set before the SDK call so onAdReady or onAdLoadFailed can find the placement even if
        // they fire quickly.
        setLoadingPlacement(placement);
        IronSource.loadInterstitial();
    }

    String loadingPlacement() {
        return mLoadingPlacement.get();
    }

    void setLoadingPlacement(String loadingPlacement) {
        mLoadingPlacement.set(loadingPlacement);
    }

    @Override
    protected void setShowingPlacement(String showingPlacement) {
        // The listener's copy is what IntListener reads through showingPlacement(); the super call
        // updates the impression listener so impression events name the same placement.
        EAPlacementListener listener = mListener.get();
        if(listener != null){
            listener.setShowingPlacement(showingPlacement);
        }

        super.setShowingPlacement(showingPlacement);
    }

    @Override
    public void show(@NonNull String adType,
                     @NonNull String placement,
                     @Nullable Map<String, Object> adMetaData) {
        if (placement.equals(AD_DEBUGGER_PLACEMENT)) {
            IronSource.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        // The check uses this manager's adType(), not the caller's argument. A capped placement is
        // refused even when isLoaded ignores capping.
        if (!isLoaded(adType(), placement, adMetaData) || isCapped(placement)) {
            sendPlacementEvent(placement,
                    "showStarted",
                    new IllegalStateException("Not ready"),
                    null);
            return;
        }

        // Recorded before showInterstitial so callbacks raised during the show are attributed to
        // this placement.
        setShowingPlacement(placement);
        mLog.d("INTERSTITIAL.SHOW",
                "v", placement,
                "l", MEDIATION_NETWORK);

        IronSource.showInterstitial(placement);
    }
    
    /**
     * Load callbacks use loadingPlacement() and show callbacks use showingPlacement(); onAdOpened
     * and onAdShowSucceeded send nothing because a successful showStarted comes from the base
     * class's impression listener.
     */
    class IntListener extends EAPlacementListener implements LevelPlayInterstitialListener {
        @Override
        public void onAdReady(AdInfo adInfo) {
            sendPlacementEvent(loadingPlacement(),
                    "loadFinished",
                    null,
                    null);
        }

        @Override
        public void onAdLoadFailed(IronSourceError ironSourceError) {
            Throwable throwable = new IllegalStateException("Failed to load ad: " + ironSourceError.toString());
            sendPlacementEvent(loadingPlacement(),
                    "loadFinished",
                    throwable,
                    null);
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {

        }

        @Override
        public void onAdShowSucceeded(AdInfo adInfo) {

        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            IllegalStateException throwable = new IllegalStateException("Failed to show ad: " + ironSourceError.toString());
            sendPlacementEvent(showingPlacement(),
                    "showStarted",
                    throwable,
                    null);
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            sendPlacementEvent(showingPlacement(),
                    "clicked",
                    null,
                    null);
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            // The frequency count rises only when a shown ad closes; the placement is cleared last
            // so both the count and the showFinished event still see it, and later callbacks see
            // an empty placement.
            frequencyController().increaseCount(false, showingPlacement());
            sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            setShowingPlacement("");
        }
    }
}
