/*
 * Routes ad calls from the app to a map of per-type handlers and routes their events back. Calls
 * that name an advertisement type go to the matching handler, broadcast calls go to every handler,
 * and events from handlers pass through onPlacementEvent and onRewardReceived to the event handler
 * and then the outer listener. It also keeps a stage string per ad network plus an AdsSubscriber.
 * initialize runs the init callback at once if privacy is already ready; otherwise the subscriber
 * triggers it later through handleOnInit, at most once until destroy. setComponentHandlers must
 * come before any call that reads the handler map, and initialize must come before events arrive,
 * since both fields start null.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.GluActivityLifecycleCallbacks;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {
    /**
     * Outer listener; holds a do-nothing placeholder instead of null, so forwarding never needs a
     * null check.
     */
    private final AtomicReference<IAdvertisingListener> listener;
    /**
     * Stage string per network or tag, starting as uninitialzed; internal_updatePrivacyStatus
     * reads it to decide whether all privacy status has been collected.
     */
    private final Map<String, String> mPrivacyStages;
    private final IBroadcastManger mBroadcastManager;
    /**
     * Callbacks run on every complete privacy update, keyed by tag; a later registration under the
     * same tag replaces the earlier one.
     */
    private final Map<String, IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;
    /**
     * Keeps the init callback from running more than once through handleOnInit and initialize;
     * only destroy resets it.
     */
    private boolean hasInitRun;
    private Runnable mOnInit;
    private Context mContext;
    /**
     * Init callbacks waiting for the first complete privacy update. It is set to null after that
     * update, and the null is what tells setInitHandler to run new ones at once.
     */
    private Map<String, IAction1<PrivacyStatus>> mInitHandlers;
    private PrivacyStatus mInitPrivacyStatus;
    /**
     * Null or negative means no age keyword is added to load and show data.
     */
    private Integer userAge;

    private AdsSubscriber mSubscriber;
    private Runnable mOnDestroy;
    private GluAdsEventHandler mEventHandler;

    public AdvertisingImpl(final IBroadcastManger broadcaster, final Context context) {
        mContext = context;
        listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mInitHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
        mPrivacyStatusUpdateHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
        mPrivacyStages = Collections.synchronizedMap(Common.<String, String>createMap());
        for (int i = 0; i < Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            mPrivacyStages.put(Consts.SDK_ARRAY_AD_NETWORKS[i], "uninitialzed");
        }

        mBroadcastManager = broadcaster;
        // The subscriber's expected stage count is the number of distinct network names just put
        // into the map.
        mSubscriber = AdsSubscriber.subscribe(mBroadcastManager, this, mPrivacyStages.size());
        hasInitRun = false;
    }

    private boolean containsKey(@Nullable final Map<String, Object> data, final String key) {
        return data != null && data.containsKey(key);
    }

    /**
     * Returns the same event when it has no extra; otherwise returns a copy with every field
     * except extra, which is left null.
     */
    private PlacementEvent dropPlacementEventExtraIfNotRequired(PlacementEvent event) {
        if (event.extra == null) {
            return event;
        }

        return new PlacementEvent(event.advertisementType, event.placement, event.status, event.error, null,
                event.textureInfo);
    }

    /**
     * True only when all four keys exist. hasConsent and ccpaOptOut are read by
     * updatePrivacyStatus but are not required here.
     */
    private boolean isPrivacyPolicyUpdate(@Nullable final Map<String, Object> data) {
        return (containsKey(data, "gdprApplies") && containsKey(data, "ccpaApplies")
                && containsKey(data, "underAgeUser") && containsKey(data, "teen"));
    }

    /**
     * Returns the input untouched when no age is set. Otherwise it builds a new map holding the
     * caller's entries plus keyword_age, leaving the caller's map unchanged. Age 25 gives
     * m_age:25, and age 0 is kept. Locale.ENGLISH fixes the digit format regardless of device
     * locale.
     */
    private Map<String, Object> putIfUserAgeIsPresent(@Nullable Map<String, Object> customData) {
        if (userAge == null || userAge < 0) {
            return customData;
        }

        final Map<String, Object> data = Common.createMap();
        if (customData != null) {
            data.putAll(customData);
        }

        data.put("keyword_age", String.format(Locale.ENGLISH, "m_age:%d", userAge));

        return data;
    }

    private void updatePrivacyStatus(final Map<String, Object> data) {
        this.internal_updatePrivacyStatus(new PrivacyStatus(ConfigUtil.getBoolean(data, "gdprApplies"),
                ConfigUtil.getBoolean(data, "hasConsent"), ConfigUtil.getBoolean(data, "ccpaApplies"),
                ConfigUtil.getBoolean(data, "ccpaOptOut"),
                ConfigUtil.getBoolean(data, "underAgeUser"), ConfigUtil.getBoolean(data, "teen")));
    }

    @Override
    public void destroy() {
        // The outer listener is replaced before the handlers are destroyed, so events fired during
        // teardown reach the event handler but only the placeholder listener. hasInitRun is reset
        // but the subscriber's ready flag is not, so if privacy was ready, a later initialize runs
        // its init callback at once.
        hasInitRun = false;
        mBroadcastManager.unsubscribe();
        listener.set(NullAdvertisingListener.INSTANCE);

        for (final IAdvertising handler : handlers.values()) {
            handler.destroy();
        }

        // The map is emptied rather than set to null, so later broadcast calls loop over nothing.
        // After only one setComponentHandlers call, this is the caller's own map.
        handlers.clear();

        if (mOnDestroy != null) {
            mOnDestroy.run();
        }

        // Made by initialize; null before it and after an earlier destroy.
        if (mGluActivityLifecycleCallbacks != null) {
            mGluActivityLifecycleCallbacks.destroy();
        }
        mGluActivityLifecycleCallbacks = null;
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
        // An unknown type is silently ignored here, unlike click and impression, which throw.
        Common.require(advertisementType != null, "advertisementType can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.discard(advertisementType, placement, customData);
        }
    }

    @NonNull
    public Map<String, IAdvertising> getComponentHandlers() {
        return handlers;
    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // An unknown type yields a null reward.
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        return (handler != null ? handler.getReward(advertisementType, placement) : null);
    }

    /**
     * Called by AdsSubscriber when privacy becomes ready. Before initialize, mOnInit is null and
     * nothing runs; initialize then sees the subscriber's ready flag and runs the callback itself.
     */
    public void handleOnInit() {
        if (mOnInit != null && !hasInitRun) {
            mOnInit.run();
            hasInitRun = true;
        }
    }

    public void initialize(Runnable onInit, Runnable onDestroy, GluAdsEventHandler gluAdsEventHandler) {
        mOnDestroy = onDestroy;
        mEventHandler = gluAdsEventHandler;

        // From here on, handlers report their events to this object, which is what routes them
        // through onPlacementEvent and onRewardReceived.
        for (final IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }

        mOnInit = onInit;
        // Covers readiness that arrived before initialize, when handleOnInit had no callback to
        // run.
        if (mSubscriber != null && mSubscriber.isPrivacyReady() && !hasInitRun) {
            mOnInit.run();
            hasInitRun = true;
        }

        // Application resume and pause notifications fan out to every handler; other event names
        // are ignored.
        mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
            @Override
            public void apply(String eventName, Activity activity) {
                if ("onApplicationResumed".equals(eventName)) {
                    onResume();
                } else if ("onApplicationPaused".equals(eventName)) {
                    onPause();
                }
            }
        });
    }

    @Override
    public void internal_onNewSession() {
        for (final IAdvertising handler : handlers.values()) {
            handler.internal_onNewSession();
        }
    }

    @Override
    public void internal_setGemsData(@Nullable final String gemsData, @Nullable final Map<String, Object> extra) {
        for (final IAdvertising handler : handlers.values()) {
            handler.internal_setGemsData(gemsData, extra);
        }
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequency) {
        for (final IAdvertising handler : handlers.values()) {
            handler.internal_updateAdsFrequency(adsFrequency);
        }
    }

    @Override
    public void internal_updateCrossPromotion(@NonNull String advertisementType, @NonNull Map<String, Object> crossPromotionData, @Nullable Map<String, Object> crossPromotionAppData) {
        // Only rewardedInterstitial and interstitial take cross-promotion data; calls for other
        // types are dropped.
        if (TextUtils.equals(advertisementType, "rewardedInterstitial") || TextUtils.equals(advertisementType, "interstitial")) {
            final IAdvertising handler = handlers.get(advertisementType);
            if (handler != null) {
                handler.internal_updateCrossPromotion(advertisementType, crossPromotionData, crossPromotionAppData);
            }
        }
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        // Each stage is worth 3 points: added scores 3, started scores 2 and uninitialzed scores
        // 0, while disabled or unsupported removes its 3 from the target. With three networks at
        // added, started and disabled, the target is 6 and the score is 5, so it throws and names
        // the started one. Any other stage string scores 0 without being named.
        int numPrivacyStages = (mPrivacyStages.size()) * 3;
        int completedCount = 0;
        String errorString = "";
        for (Map.Entry<String, String> entry : mPrivacyStages.entrySet()) {
            String stage = entry.getValue();
            if (stage.equals("uninitialzed")) {
                errorString = errorString + entry.getKey() + " uninitialzed ";
            } else if (stage.equals("disabled") || stage.equals("unsupported")) {
                numPrivacyStages -= 3;
            } else if (stage.equals("started")) {
                completedCount += 2;
                errorString = errorString + entry.getKey() + " started ";
            } else if (stage.equals("added")) {
                completedCount += 3;
            }
        }
        if (completedCount != numPrivacyStages) {
            throw new UnsupportedOperationException("Not all privacy status have been collected: " + errorString);
        }

        // The map is set to null before the calls, so init handlers run only on the first complete
        // update, whose status is kept for init handlers set later. Later updates reach only the
        // update handlers.
        if (mInitHandlers != null) {
            final Map<String, IAction1<PrivacyStatus>> handlers = mInitHandlers;
            mInitPrivacyStatus = privacyStatus;
            mInitHandlers = null;
            for (IAction1<PrivacyStatus> handler : handlers.values()) {
                handler.apply(privacyStatus);
            }
        }
        // Update handlers run on every complete update, after any init handlers; null entries are
        // skipped.
        for (IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers.values()) {
            if (handler != null) {
                handler.apply(privacyStatus);
            }
        }
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> rewardList) {
        for (final IAdvertising handler : handlers.values()) {
            handler.internal_updateRewardList(rewardList);
        }
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        // An unknown type counts as not loaded.
        return (handler != null && handler.isLoaded(advertisementType, placement, customData));
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        // The age keyword is added only to the data sent to the handler.
        if (handler != null) {
            handler.load(advertisementType, placement, putIfUserAgeIsPresent(customData));
        } else {
            // An unknown type is reported to the outer listener as a loadFinished event carrying
            // an UnsupportedOperationException instead of being thrown. That event skips the event
            // handler and carries the original customData.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadFinished", new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + "."), customData));
        }
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "identifier can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        // Unlike load and show, an unknown type throws here.
        if (handler == null) {
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        } else {
            handler.onAdvertisementClick(advertisementType, placement, customData);
        }
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> customData) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(identifier != null, "identifier can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        if (handler == null) {
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        } else {
            handler.onAdvertisementImpression(advertisementType, identifier, customData);
        }
    }

    @Override
    public void onCustomActionReceived(@NonNull CustomAction customAction) {
        listener.get().onCustomActionReceived(customAction);
    }

    @Override
    public void onPause() {
        for (final IAdvertising handler : handlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent placementEvent) {
        // Each showStarted takes and clears the last served-by network, even when there is no
        // extra to hold it, so a name is attached to at most one event. The extra map is changed
        // in place, so both receivers below see the added key.
        if (TextUtils.equals(placementEvent.status, "showStarted")) {
            String servedByAdNetwork = mSubscriber.GetServedByAdNetworkAndClear();

            if (!TextUtils.isEmpty(servedByAdNetwork) && placementEvent.extra != null) {
                placementEvent.extra.put("servedByAdNetwork", servedByAdNetwork);
            }
        }
        // The event handler gets every event in full; only the filtered and possibly stripped form
        // reaches the outer listener.
        mEventHandler.onPlacementEvent(placementEvent);

        // Not forwarded: showAttempt, singularAdRevenueReport, a banner showStarted whose extra
        // holds publisher_revenue, and any event without a placement.
        if (!TextUtils.equals(placementEvent.status, "showAttempt") && !TextUtils.equals(placementEvent.status, "singularAdRevenueReport") && !(TextUtils.equals(placementEvent.status, "showStarted") && TextUtils.equals(placementEvent.advertisementType, "banner") && Common.get(placementEvent.extra, "publisher_revenue") != null) && placementEvent.placement != null) {
            // nativeAd events keep their extra; all other types lose it through
            // dropPlacementEventExtraIfNotRequired.
            if (TextUtils.equals(placementEvent.advertisementType, "nativeAd")) {
                listener.get().onPlacementEvent(placementEvent);
            } else {
                listener.get().onPlacementEvent(dropPlacementEventExtraIfNotRequired(placementEvent));
            }
        }
    }

    @Override
    public void onResume() {
        for (final IAdvertising handler : handlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
        // The event handler is called first, then the outer listener; before initialize, the event
        // handler is null.
        mEventHandler.onRewardReceived(reward);
        listener.get().onRewardReceived(reward);
    }

    /**
     * Points every handler back at this object, as initialize does, without touching init or
     * lifecycle state.
     */
    public void rewireListeners() {
        for (final IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener newListener) {
        listener.set((newListener != null ? newListener : NullAdvertisingListener.INSTANCE));
    }

    /**
     * Adds or replaces both the stage and the update callback under the tag. A tag that is not a
     * network name adds a new stage, which must also complete before internal_updatePrivacyStatus
     * passes.
     */
    public void setAdvertisingPrivacyStage(String tag, String stage, IAction1<PrivacyStatus> callback) {
        mPrivacyStatusUpdateHandlers.put(tag, callback);
        mPrivacyStages.put(tag, stage);
    }

    /**
     * Null until setComponentHandlers is called, so every method that reads it needs that call
     * first.
     */
    private Map<String, IAdvertising> handlers;

    public void setComponentHandlers(@NonNull Map<String, IAdvertising> handlers) {
        Common.require(handlers != null, "handlers can't be null.");
        final Map<String, IAdvertising> old = this.handlers;
        if (old != null) {
            // Later calls lay the new entries over the result of Common.shallowClone(old); a new
            // handler wins on a shared type, and earlier handlers stay unless replaced.
            final Map<String, IAdvertising> merged = Common.shallowClone(old);
            merged.putAll(handlers);
            this.handlers = merged;
        } else {
            this.handlers = handlers;
        }
    }

    @Override
    public void setCustomProperties(@Nullable final Map<String, Object> properties) {
        // Privacy is updated before handlers see the properties. If not every stage has reported,
        // the update throws and no handler receives them.
        if (isPrivacyPolicyUpdate(properties)) {
            this.updatePrivacyStatus(properties);
        }
        for (final IAdvertising handler : handlers.values()) {
            handler.setCustomProperties(properties);
        }
    }

    /**
     * A handler set after the first complete privacy update runs at once, with that update's status.
     */
    public void setInitHandler(String tag, IAction1<PrivacyStatus> handler) {
        // Before the first complete update, the handler waits in the map and replaces any handler
        // under the same tag.
        final Map<String, IAction1<PrivacyStatus>> initHandlers = this.mInitHandlers;
        if (initHandlers != null) {
            initHandlers.put(tag, handler);
        } else {
            handler.apply(mInitPrivacyStatus);
        }
    }

    @Override
    public void setUserIdentifier(@Nullable String identifier, @Nullable Map<String, Object> customData) {
        for (final IAdvertising handler : handlers.values()) {
            handler.setUserIdentifier(identifier, customData);
        }
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> customData) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        final IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.show(advertisementType, placement, putIfUserAgeIsPresent(customData));
        } else {
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement, "showFinished", new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + "."), customData));
        }
    }

    /**
     * Changes only the stage; any update callback for the tag stays as it was.
     */
    public void updatePrivacyStage(String tag, String stage) {
        mPrivacyStages.put(tag, stage);
    }

    /**
     * Null or negative turns the age keyword off for later load and show calls.
     */
    public void updateUserAge(Integer age) {
        this.userAge = age;
    }
}
