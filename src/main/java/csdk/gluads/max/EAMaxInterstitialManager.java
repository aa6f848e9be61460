/*
 * Loads and shows MAX interstitial ads, keeping one MaxInterstitialAd per ad unit ID, with
 * placements mapped to ad unit IDs by the base class. load either calls directLoad or, for
 * cross-promo ad units, goes through the base class's target-app check first; directLoad creates
 * or reuses the ad and records the waiting placement on the ad unit's listener. show needs a ready
 * ad and an uncapped placement, and records the showing placement so the listener can attribute
 * display, click and hide events. The placement "max_debugger" opens the mediation debugger in
 * load, directLoad and show instead of touching ads.
 */
package csdk.gluads.max;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EAMaxInterstitialManager extends EAMaxManagerBase {

    /**
     * Placements that map to the same ad unit share one ad and one listener.
     */
    private final Map<String, MaxInterstitialAd> mAds = new ConcurrentHashMap<>();
    private boolean mSendImpressionData;
    /**
     * When true, isLoaded ignores capping, but show still checks isCapped itself, so a capped
     * placement is never shown.
     */
    private boolean mIsLoadedIgnoreFrequencyCapping;

    @Override
    protected String adType() {
        return "interstitial";
    }

    EAMaxInterstitialManager(@NonNull AppLovinSdk sdk, EAMaxManagerBase oldManager, boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping) {
        super(sdk, oldManager);
        mSendImpressionData = sendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean isLoaded(@NonNull String source, @NonNull String placement, @Nullable Map<String, Object> extra) {
        String adUnitID = getAdUnitId(placement);
        MaxInterstitialAd ad = getAdForAdUnitID(adUnitID);
        // Example: a ready ad on a capped placement gives true only when the ignore flag is set; a
        // missing ad unit gives null and so false.
        return ad != null && ad.isReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(@NonNull String source, @NonNull String placement, @Nullable Map<String, Object> extra) {
        if (TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        String adUnitID = getAdUnitId(placement);
        // An unmapped placement reports loadFinished with an IllegalArgumentException instead of
        // loading.
        if (TextUtils.isEmpty(adUnitID)) {
            sendPlacementEvent(placement, "loadFinished", new IllegalArgumentException("No mapping for " + placement + "."), extra);
            return;
        }

        // Cross-promo ad units pass their campaign_name from the impression mapping to the base
        // class check, which decides whether to load.
        if (crossPromoMappingContains(adUnitID)) {
            Map<String, Object> adImpressionData = ConfigUtil.getMap(getImpressionMapping(), adUnitID);
            loadAdOnCrossPromoTargetAppCheck(placement, ConfigUtil.getString(adImpressionData, "campaign_name"), extra);
        } else {
            directLoad(placement, extra);
        }
    }

    @Override
    protected void directLoad(String placement, @NonNull Map<String, Object> extra) {
        if (TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        String adUnitID = getAdUnitId(placement);

        MaxInterstitialAd ad = getAdForAdUnitID(adUnitID);
        // The first load creates and registers the ad; an existing ready ad reports loadFinished
        // at once without reloading; an existing not-ready ad loads again.
        if (ad == null) {
            ad = new MaxInterstitialAd(adUnitID, getSdk(), getActivity());
            setAdForAdUnitID(adUnitID, ad);
        } else if (ad.isReady()) {
            sendPlacementEvent(placement, "loadFinished", null, extra);
            return;// already loaded
        }

        if (crossPromoMappingContains(adUnitID)) setCrossPromoLoaded(adUnitID);

        // Recording the placement lets the listener's load callbacks report to every placement
        // waiting on this ad unit.
        EAMaxListener listener = getListenerForAdUnitId(adUnitID);
        if (listener != null) listener.addLoadingPlacement(placement);

        // test_mode_network goes on the SDK-wide settings and is not cleared here; a value in
        // extra wins over a test placement's configured network.
        AppLovinSdkSettings settings = getSdk().getSettings();
        String testNetwork = ConfigUtil.getString(extra, "test_mode_network");
        if (testNetwork != null) {
            settings.setExtraParameter("test_mode_network", testNetwork);
        } else if (isTestPlacement(placement)) {
            settings.setExtraParameter("test_mode_network", getTestNetwork(placement));
        }

        ad.loadAd();
    }

    protected MaxInterstitialAd getAdForAdUnitID(String adUnitID) {
        return adUnitID == null ? null : mAds.get(adUnitID);
    }

    protected void setAdForAdUnitID(String adUnitID, MaxInterstitialAd ad) {
        // The listener is attached and registered before the ad is stored, so every stored ad has
        // a listener for its ad unit.
        EAMaxInterstitialListener listener = new EAMaxInterstitialListener();
        ad.setListener(listener);
        addListenerForAdUnitId(listener, adUnitID);

        synchronized (mAds) {
            mAds.put(adUnitID, ad);
        }
    }

    @Override
    public void show(@NonNull String source, @NonNull String placement, @Nullable Map<String, Object> extra) {
        if (TextUtils.equals(placement, "max_debugger")) {
            getSdk().showMediationDebugger();
            return;
        }

        // isCapped is checked again so the ignore flag used by isLoaded never lets a capped
        // placement show; failure reports showStarted with "Not ready".
        if (isLoaded(source, placement, extra) && !isCapped(placement)) {
            String adUnitID = getAdUnitId(placement);
            MaxInterstitialAd ad = getAdForAdUnitID(adUnitID);

            mLog.d("INTERSTITIAL.SHOW", "v", placement, "l", "max");

            EAPlacementListener listener = getListenerForAdUnitId(adUnitID);
            // Later display, click and hide callbacks send their events to this placement.
            if (listener != null) listener.setShowingPlacement(placement);

            if (isCrossPromo(adUnitID)) mLog.d("INTERSTITIAL.LOAD", "v", placement, "placement", adUnitID, "adUnitID", "max");

            // The revenue listener is replaced on each show so impression revenue is tied to this
            // placement and extra.
            ad.setRevenueListener(makeRevenueListener(placement, extra, mSendImpressionData));
            ad.showAd(placement);
        } else {
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("Not ready"), extra);
        }
    }

    /**
     * One listener per ad unit: load results fan out to all waiting placements and then clear
     * them, while show results go to the single showing placement.
     */
    protected class EAMaxInterstitialListener extends EAMaxListener implements MaxAdListener {

        protected EAMaxInterstitialListener() {
            super();
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            sendLoadPlacementEvent("loadFinished", null);
            clearLoadingPlacements();
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            IllegalStateException e = new IllegalStateException("Failed to load ad: " + error.toString());
            sendLoadPlacementEvent("loadFinished", e);
            clearLoadingPlacements();
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            // The ad's placement is the string passed to showAd.
            getCrossPromos().remove(ad.getPlacement());
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            IllegalStateException e = new IllegalStateException("Failed to show ad: " + String.format("{code:%s, msg:%s, waterfall:%s}", error.getCode(), error.getMessage(), error.getWaterfall()));
            sendSinglePlacementEvent(showingPlacement(), "showFinished", e);
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            Map<String, Object> params = Common.createMap();
            // mExtra is copied into a new map so cross-promo fields added below do not change it.
            params.putAll(mExtra);

            if (isCrossPromo(ad.getAdUnitId())) {
                params.put("isCrossPromo", 1);
                Map<String, Object> adImpressionData = ConfigUtil.getMap(getImpressionMapping(), ad.getAdUnitId());
                if (adImpressionData != null) {
                    params.putAll(adImpressionData);
                }
            }

            sendSinglePlacementEvent(showingPlacement(), "clicked", null, params);
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            // The show is counted for frequency capping when the ad is hidden, not when it is
            // displayed, and then showFinished is sent without an error.
            frequencyController().increaseCount(isCrossPromo(ad.getAdUnitId()), showingPlacement());
            sendSinglePlacementEvent(showingPlacement(), "showFinished", null);
        }
    }
}
