/*
 * Provides the shared state and event plumbing for MAX-mediated ad managers. The state is the
 * placement-to-ad-unit table, per-ad-unit listeners, the frequency controller, the outward
 * listener and the cross-promo tables. The copy constructor hands the same map and reference
 * objects to derived managers, so a change made through one is seen by all. Load and impression
 * results reach sendPlacementEvent, which turns a capped successful load into a failure, then
 * internal_sendPlacementEvent logs, tags the event and forwards it to the current listener.
 * getAdUnitId picks a cross-promo ad unit when allowed, else the mapped or default one. Most
 * IAdvertising methods here do nothing.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsManagerEventHandler;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerBase extends GluAdsManagerEventHandler implements IAdvertising {

  /**
   * isTestPlacement lower-cases with Locale.US before the lookup, so entries must stay lowercase;
   * getTestNetwork maps the same names to network identifiers.
   */
  final Set<String> testPlacementNames = new HashSet<>(Arrays.asList("admob", "applovin", "fyber", "facebook", "fan", "googleadmanager", "gam", "ironsource", "mintegral", "tapjoy", "unity", "vungle"));

  /**
   * getClass() is the runtime class, so a subclass logs under its own name.
   */
  protected final YLogger mLog = YLoggerFactory.getLogger(getClass());
  protected boolean mIsDebug = false;
  /**
   * The revenue listener compares the serving network's name with this value to confirm that a
   * cross-promo ad unit really served a cross promo.
   */
  static final String CROSSPROMO_PROVIDER = "APPLOVIN_DIRECTSOLD";

  private AppLovinSdk mSdk;
  private final Activity mActivity;
  private final AtomicReference<IAdvertisingListener> mListener;
  private final AtomicReference<FrequencyController> mFrequencyController;
  private final Map<String, String> mPlacementToAdUnitId;
  private final Map<String, EAMaxListener> mAdUnitIdToListener;
  /**
   * Filled from the "*" entry of the constructor's placement map; used when a placement has no
   * non-empty mapping of its own.
   */
  private final AtomicReference<String> mDefaultAddUnitId;
  private Map<String, Object> mImpressionMapping;
  /**
   * Placement to cross-promo ad unit ID; replaced as a whole by internal_updateCrossPromotion.
   */
  private final Map<String, String> mCrossPromotions;
  /**
   * Ad unit IDs marked through setCrossPromoLoaded; an ID is dropped again when a paid impression
   * shows that another network served it.
   */
  private Set<String> mCrossPromoLoaded;

  /**
   * Only this constructor sets mSdk; managers built through the other two keep it null.
   */
  EAMaxManagerBase(@NonNull AppLovinSdk sdk, EAMaxManagerBase base) {
    this(base);
    mSdk = sdk;
  }

  /**
   * Copies references, not contents, so this instance and base share one listener, frequency
   * controller and set of tables. The type comes from base.adType(), a virtual call, so an
   * overriding subclass supplies it.
   */
  public EAMaxManagerBase(EAMaxManagerBase base) {
    super(base.adType());
    mActivity = base.mActivity;
    mListener = base.mListener;
    mFrequencyController = base.mFrequencyController;
    mPlacementToAdUnitId = base.mPlacementToAdUnitId;
    mAdUnitIdToListener = base.mAdUnitIdToListener;
    mDefaultAddUnitId = base.mDefaultAddUnitId;
    mImpressionMapping = base.mImpressionMapping;
    mCrossPromotions = base.mCrossPromotions;
    mCrossPromoLoaded = base.mCrossPromoLoaded;
  }

  public EAMaxManagerBase(String adType, Callable<Activity> activityProvider, Map<String, String> placementAdUnit, Map<String, Object> frequencyConfig, boolean isDebug) {
    super(adType);

    // The activity must not be null, because its application context is read below to build the
    // frequency controller.
    mActivity = Common.call(activityProvider);

    mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    mFrequencyController = new AtomicReference<>(new FrequencyController(adType, mActivity.getApplicationContext(), frequencyConfig));
    mPlacementToAdUnitId = new ConcurrentHashMap<>();
    mAdUnitIdToListener = new ConcurrentHashMap<>();
    mDefaultAddUnitId = new AtomicReference<>();
    mIsDebug = isDebug;

    if(placementAdUnit != null) {
      // remove changes the caller's map: the "*" entry becomes the default and is not copied as a
      // placement. Example: {"*":"A","menu":"B"} gives default "A" and menu→"B". A null or empty
      // "*" value leaves the default unset.
      String defaultAddUnitId = placementAdUnit.remove("*");
      if(!TextUtils.isEmpty(defaultAddUnitId)) {
        this.mDefaultAddUnitId.set(defaultAddUnitId);
      }

      synchronized (mPlacementToAdUnitId) {
        mPlacementToAdUnitId.putAll(placementAdUnit);
      }
    }

    mImpressionMapping = new ConcurrentHashMap<>();
    mCrossPromotions = Collections.synchronizedMap(Common.createMap());
    mCrossPromoLoaded = Collections.newSetFromMap(new ConcurrentHashMap<>());

  }

  /**
   * Returns null here; subclasses override it, and the value prefixes log tags and goes into every
   * PlacementEvent.
   */
  protected String adType() {
    return null;
  }

  void internal_sendPlacementEvent(String placement, String event, Throwable ex, Map<String, Object> parameters) {
    // Failures log at error level with the exception; other events log at debug level with their
    // parameters.
    if (ex != null) {
      mLog.e(adType() + "." + event, "n", placement, "l", "max", "error", ex);
    }
    else {
      mLog.d(adType() + "." + event, "n", placement, "l", "max", "extra", parameters);
    }
    // A null map is replaced, but a caller's map is used as is, so "mediationNetwork" ends up in the
    // caller's map too.
    if (parameters == null) {
      parameters = Common.createMap();
    }
    parameters.put("mediationNetwork", "max");
    this.listener().onPlacementEvent(new PlacementEvent(this.adType(), placement, event, ex, parameters));
  }

  protected void sendPlacementEvent(String placement, String event, Throwable ex, Map<String, Object> parameters) {
    // Only a loadFinished without an exception is rewritten. Example: a capped placement loads
    // successfully, so the listener gets loadFinished with "FrequencyCap limit.", plus
    // "frequencyRefreshRequired" when the controller asks for a refresh.
    if (ex == null && event == "loadFinished" && isCapped(placement)) {
      ex = new IllegalArgumentException("FrequencyCap limit.");
      if (frequencyController().isFreqCountRefreshRequired(placement)) {
        if (parameters == null) {
          parameters = Common.createMap();
        }
        parameters.put("frequencyRefreshRequired", new Boolean(true));
      }
    }
    internal_sendPlacementEvent(placement, event, ex, parameters);
  }

  protected IAdvertisingListener listener() {
    return this.mListener.get();
  }

  FrequencyController frequencyController() {
    return this.mFrequencyController.get();
  }

  @NonNull AppLovinSdk getSdk() {
    return mSdk;
  }

  Activity getActivity() {
    return mActivity;
  }

  /**
   * Callers that use this overload are subject to the cross-promo blocking check.
   */
  String getAdUnitId(String placementStr) {
    return getAdUnitId(placementStr, true);
  }

  String getAdUnitId(String placementStr, boolean checkCrossPromo) {
    // Read once, so a concurrent update cannot clear the table between a key check and the read.
    String crossPromoAdUnitId = getCrossPromos().get(placementStr);
    // A cross-promo entry is used when the check is off or the placement is not blocked.
    if (crossPromoAdUnitId != null && (checkCrossPromo == false || isCrossPromoBlocked(placementStr) == false)) {
      // The frequency controller must also allow a cross promo and the ID must be non-empty;
      // otherwise the normal mapping is used.
      if (frequencyController().shouldShowCrossPromo(placementStr) && crossPromoAdUnitId.isEmpty() == false) {
        return crossPromoAdUnitId;
      }
    }
    String adUnitId = mPlacementToAdUnitId.get(placementStr);
    // A missing or empty mapping falls back to the default, which may be null. Example: "shop"
    // unmapped with default "A" gives "A".
    return TextUtils.isEmpty(adUnitId) ? mDefaultAddUnitId.get() : adUnitId;
  }

  /**
   * placementStr must be non-null, since it is lower-cased.
   */
  boolean isTestPlacement(String placementStr) {
    return testPlacementNames.contains(placementStr.toLowerCase(Locale.US));
  }

  /**
   * Case-insensitive; "FAN" and "facebook" give the same value, and unknown names fall back to
   * APPLOVIN_NETWORK.
   */
  String getTestNetwork(String networkName) {
    switch (networkName.toLowerCase(Locale.US)) {
      case "facebook":
      case "fan":
        return "FACEBOOK_NETWORK";
      case "admob":
        return "ADMOB_NETWORK";
      case "unity":
        return "UNITY_NETWORK";
      case "applovin":
        return "APPLOVIN_NETWORK";
      case "vungle":
        return "VUNGLE_NETWORK";
      case "mintegral":
        return "MINTEGRAL_BIDDING";
      case "googleadmanager":
      case "gam":
        return "GOOGLE_AD_MANAGER_NETWORK";
      case "tapjoy":
        return "TAPJOY_NETWORK";
      case "ironsource":
        return "IRONSOURCE_NETWORK";
      case "fyber":
        return "FYBER_NETWORK";
      default:
        return "APPLOVIN_NETWORK";
    }
  }

  /**
   * Returns the live table, so callers see later updates from internal_updateCrossPromotion.
   */
  protected @NonNull Map<String, String> getCrossPromos() {
    return mCrossPromotions;
  }

  protected @NonNull Map<String, Object> getImpressionMapping() {
    return mImpressionMapping;
  }

  protected EAMaxListener getListenerForAdUnitId(String adUnitId) {
    synchronized(mAdUnitIdToListener) {
      return mAdUnitIdToListener.get(adUnitId);
    }
  }

  protected void addListenerForAdUnitId(EAMaxListener listener, String adUnitId) {
    synchronized(mAdUnitIdToListener) {
      mAdUnitIdToListener.put(adUnitId, listener);
    }
  }

  /**
   * Scans every value, so cost grows with the number of cross-promo entries.
   */
  protected Boolean crossPromoMappingContains(String adUnitId) {
    return mCrossPromotions.values().contains(adUnitId);
  }

  protected void setCrossPromoLoaded(String adUnitId) {
    mCrossPromoLoaded.add(adUnitId);
  }

  protected boolean isCrossPromo(String adUnitId) {
    return mCrossPromoLoaded.contains(adUnitId);
  }

  protected boolean isCapped(@NonNull String placement) {
    return frequencyController().isLimitReached(placement);
  }

  // MaxAdRevenueListener
  MaxAdRevenueListener makeRevenueListener(String placementStr, @Nullable Map<String,Object> extra, boolean impressionData) {
    // Each paid impression becomes a "showStarted" event and, with impressionData set, a
    // "singularAdRevenueReport" event, both sent through sendPlacementEvent.
    return new MaxAdRevenueListener(){
      @Override
      public void onAdRevenuePaid(final MaxAd ad) {
        sendImpressionInternal(placementStr, extra, ad);
        sendImpressionSingular(placementStr, ad);
      }

      private void sendImpressionInternal(String placementStr, @Nullable Map<String,Object> extra, final MaxAd ad) {
        // A fresh map is filled from extra, so the puts below never touch the caller's map.
        Map<String,Object> parameters = Common.createMap();
        if (extra != null) {
          parameters.putAll(extra);
        }

        // With impressionData off, only the copied extra values are reported.
        if (impressionData) {
          parameters.put("servedByAdNetwork", ad.getNetworkName());
          parameters.put("publisher_revenue", ad.getRevenue());
          parameters.put("precision", ad.getRevenuePrecision());

          parameters.put("max_show_placement", ad.getPlacement());

          if (TextUtils.isEmpty(ad.getCreativeId()) == false) {
            parameters.put("creativeId", ad.getCreativeId());
          }
          if (TextUtils.isEmpty(ad.getAdUnitId()) == false) {
            parameters.put("adUnit", ad.getAdUnitId());
          }

          // An ad unit marked as a cross promo that was served by another network loses its mark,
          // so later impressions count as regular ads. Otherwise the event gets isCrossPromo=1 and
          // the impression-mapping entry for that ad unit, whose keys can overwrite earlier ones.
          if (isCrossPromo(ad.getAdUnitId())) {
            if(!TextUtils.equals(ad.getNetworkName(), CROSSPROMO_PROVIDER)) {
              mLog.d("Failed to load a cross promo, marking as regular ad", ad.getAdUnitId(), placementStr, "l", "max");
              mCrossPromoLoaded.remove(ad.getAdUnitId());
            }
            else {
              parameters.put("isCrossPromo", 1);
              Map<String,Object> impressionMap = ConfigUtil.getMap(getImpressionMapping(), ad.getAdUnitId());
              if (impressionMap != null) {
                parameters.putAll(impressionMap);
              }
            }
          }
        }
        sendPlacementEvent(placementStr, "showStarted", null, parameters);
      }

      private void sendImpressionSingular(String placementStr, final MaxAd ad) {
        if(! impressionData) return;

        Map<String,Object> parameters = Common.createMap();
        parameters.put("ad_platform", "AppLovin");
        // Revenue is reported with a fixed USD currency.
        parameters.put("ad_currency", "USD");
        parameters.put("ad_revenue", ad.getRevenue());

        parameters.put("withAdUnitId", ad.getAdUnitId());
        parameters.put("withNetworkName", ad.getNetworkName());
        parameters.put("withAdType", ad.getFormat().getLabel());

        sendPlacementEvent(placementStr, "singularAdRevenueReport", null, parameters);
      }

    };
  }

  /**
   * Tracks the placements waiting on one ad unit's load, so one load result is sent to each of
   * them.
   */
  protected class EAMaxListener extends EAPlacementListener {
    final Map<String,Object> mExtra;
    private final List<String> mLoadingPlacements;

    EAMaxListener() {
      mExtra = Common.createMap();

      mExtra.put("mediationNetwork", "max");
      mLoadingPlacements = new ArrayList<>();
    }

    public void addLoadingPlacement(String placement) {
      synchronized (mLoadingPlacements) {
        // A placement added twice is kept once, so it gets each load event once.
        if (mLoadingPlacements.contains(placement) == false) {
          mLoadingPlacements.add(placement);
        }
      }
    }

    public void clearLoadingPlacements() {
      synchronized (mLoadingPlacements) {
        mLoadingPlacements.clear();
      }
    }

    /**
     * With a null extra, each placement's event gets its own new map in
     * internal_sendPlacementEvent.
     */
    protected void sendLoadPlacementEvent(String event, Throwable ex) {
      sendLoadPlacementEvent(event, ex, null);
    }

    /**
     * A given extra map is shared by every placement's event, so keys added while sending one
     * (such as "mediationNetwork" or "frequencyRefreshRequired") remain for the next.
     */
    protected void sendLoadPlacementEvent(String event, Throwable ex, Map<String,Object> extra) {
      synchronized (mLoadingPlacements) {
        for (String placement : mLoadingPlacements) {
          sendSinglePlacementEvent(placement, event, ex, extra);
        }
      }
    }

    protected void sendSinglePlacementEvent(String placement, String event, Throwable ex) {
      // Defaults to mExtra, which is reused across calls.
      sendSinglePlacementEvent(placement, event, ex, mExtra);
    }

    protected void sendSinglePlacementEvent(String placement, String event, Throwable ex, Map<String,Object> extra) {
      EAMaxManagerBase.this.sendPlacementEvent(placement, event, ex, extra);
    }
  }

  // IAdvertising
  @Override
  public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
    // Null is replaced so listener() never returns null; the reference is shared, so the change
    // reaches every manager built from the same base.
    mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
  }

  @Override
  public void internal_onNewSession() { frequencyController().onNewSession(); }

  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

  }

  @Override
  public boolean isLoaded(@NonNull String placement, @NonNull String adLocation, @Nullable Map<String, Object> extra) { return false; }

  @Override
  public void load(@NonNull String placement, @NonNull String adLocation, @Nullable Map<String, Object> extra) {

  }

  @Override
  public void show(@NonNull String placement, @NonNull String adLocation, @Nullable Map<String, Object> extra) {

  }

  @Override
  public void discard(@NonNull String placement, @NonNull String adLocation, @Nullable Map<String, Object> extra) {

  }

  @Override
  public void onAdvertisementImpression(@NonNull String placement, @NonNull String adLocation, @Nullable Map<String, Object> extra) {

  }

  @Override
  public void onAdvertisementClick(@NonNull String placement, @NonNull String adLocation, @Nullable Map<String, Object> extra) {

  }

  @Override
  public void destroy() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public Reward getReward(@NonNull String type, @NonNull String id) { return null; }

  @Override
  public void setCustomProperties(@Nullable Map<String, Object> parameters) {

  }

  @Override
  public void setUserIdentifier(@Nullable String userId, @Nullable Map<String, Object> parameters) {

  }

  @Override
  public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> parameters) {

  }

  @Override
  public void internal_updateAdsFrequency(@NonNull Map<String, Object> payload) {
    frequencyController().update(payload);
  }

  @Override
  public void internal_updateCrossPromotion(@NonNull String networkName, @NonNull Map<String, Object> crossPromoConfig, @Nullable Map<String, Object> impressionMapping) {
    // A synchronizedMap locks on itself, so get calls wait here and see either the old table or
    // the new one, never a partial one.
    synchronized(mCrossPromotions) {
      mCrossPromotions.clear();
      mCrossPromotions.putAll(Common.mapSSFromConfig(crossPromoConfig));
    }

    // This lock only excludes other blocks that synchronize on the map; reads through
    // getImpressionMapping do not lock.
    synchronized(mImpressionMapping) {
      mImpressionMapping.clear();
      if (impressionMapping != null) {
        mImpressionMapping.putAll(impressionMapping);
      }
    }
  }

  @Override
  public void internal_updateRewardList(@NonNull Map<String, Object> rewards) {

  }
}
