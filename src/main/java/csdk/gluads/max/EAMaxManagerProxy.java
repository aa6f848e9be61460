/*
 * Stands in for the ad managers while the MAX SDK starts: load and show fail at once with "SDK is
 * initializing.", while the user ID or gems data and the configuration are kept. Once an
 * AppLovinSdk is available, createManager builds the rewarded or interstitial manager with this
 * object as its base, so the tables, listener and frequency controller carry over. For rewarded
 * ads it replays the stored identity, and it subscribes the new manager to the event bus when one
 * was given. Other ad types get a DummyAdvertising.
 */
package csdk.gluads.max;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerProxy extends EAMaxManagerBase {

  private final String mAdType;
  private final String mSeparator;
  /**
   * Handed to the rewarded manager; null when built with the shorter constructor.
   */
  private final Map<String, Object> mRewards;
  /**
   * Each setter below sets the other field to an empty string rather than null, so after either
   * call both are non-null and createManager forwards both, user ID first.
   */
  private AtomicReference<String> mUserId;
  private AtomicReference<String> mGemsData;
  private final boolean mShouldSendImpressionData;
  private boolean mShouldIgnoreGlobalFrequencyCapping;
  private boolean mIsLoadedIgnoreFrequencyCapping;
  private GluEventBus mEventBus;

  public EAMaxManagerProxy(
      String adType, Callable<Activity> activityProvider, Map<String, String> placementAdUnit,
      Map<String, Object> frequencyConfig, String separator, Map<String, Object> rewards,
      boolean shouldSendImpressionData, boolean isLoadedIgnoreFrequencyCapping,
      boolean shouldIgnoreGlobalFrequencyCapping, boolean isDebug, GluEventBus eventBus)
  {
    super(adType, activityProvider, placementAdUnit, frequencyConfig, isDebug);

    mAdType = adType;
    mSeparator = separator;
    mRewards = new ConcurrentHashMap<>();
    if (rewards != null) {
      synchronized (mRewards) {
        // ConcurrentHashMap rejects null keys and values, so a rewards map holding any null throws
        // here.
        mRewards.putAll(rewards);
      }
    }
    mUserId = new AtomicReference<>();
    mGemsData = new AtomicReference<>();
    mShouldSendImpressionData = shouldSendImpressionData;
    mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    mShouldIgnoreGlobalFrequencyCapping = shouldIgnoreGlobalFrequencyCapping;
    mEventBus = eventBus;
  }

  public EAMaxManagerProxy(
      String adType, Callable<Activity> activityProvider, Map<String, String> placementAdUnit,
      Map<String, Object> frequencyConfig, boolean shouldSendImpressionData,
      boolean isLoadedIgnoreFrequencyCapping, boolean isDebug, GluEventBus eventBus)
  {
    // Separator and rewards stay null and global-capping-ignore stays false, which is what a
    // rewarded manager built from this instance receives.
    super(adType, activityProvider, placementAdUnit, frequencyConfig, isDebug);

    mAdType = adType;
    mSeparator = null;
    mRewards = null;
    mUserId = new AtomicReference<>();
    mGemsData = new AtomicReference<>();
    mShouldSendImpressionData = shouldSendImpressionData;
    mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    mEventBus = eventBus;
  }

  @Override
  protected String adType() { return mAdType; }

  public IAdvertising createManager(AppLovinSdk sdk) {
    switch(adType()) {
      case "rewardedInterstitial":
      {
        // Passing this as base makes the new manager share the proxy's state rather than copy it.
        EAMaxRVManager manager = new EAMaxRVManager(sdk, this, mSeparator, mRewards, mShouldSendImpressionData, mIsLoadedIgnoreFrequencyCapping, mShouldIgnoreGlobalFrequencyCapping);
        String userId = mUserId.get();
        if (userId != null) {
          manager.setUserIdentifier(userId, null);
        }
        String gemsData = mGemsData.get();
        if (gemsData != null) {
          manager.internal_setGemsData(gemsData, null);
        }
        // Without an event bus the manager is returned unsubscribed.
        if( mEventBus != null ) {
          manager.subscribe(mEventBus);
        }
        return manager;
      }

      case "interstitial":
      {
        EAMaxInterstitialManager manager = new EAMaxInterstitialManager(sdk, this, mShouldSendImpressionData, mIsLoadedIgnoreFrequencyCapping);
        if( mEventBus != null ) {
          manager.subscribe(mEventBus);
        }
        return manager;
      }

      default:
        return new DummyAdvertising();
    }
  }

  // IAdvertising
  @Override
  public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) { return false; }

  @Override
  public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    // Fails at once. Because an exception is passed, the frequency-cap check in sendPlacementEvent
    // is skipped, and "mediationNetwork" is added to extra if it is not null.
    sendPlacementEvent(placement, "loadFinished", new IllegalArgumentException("SDK is initializing."), extra);
  }

  @Override
  public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    // Same immediate failure as load, reported as "showFinished".
    sendPlacementEvent(placement, "showFinished", new IllegalArgumentException("SDK is initializing."), extra);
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
    mGemsData.set("");
    mUserId.set(userId);
  }

  @Override
  public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> parameters) {
    mUserId.set("");
    mGemsData.set(gemsData);
  }

  /**
   * Left empty.
   */
  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {

  }

  @Override
  public void internal_updateRewardList(@NonNull Map<String, Object> rewards) {

  }

  /**
   * Overrides the base without calling it, so no new frequency session is started while this proxy
   * is in use.
   */
  @Override
  public void internal_onNewSession() {

  }

}
