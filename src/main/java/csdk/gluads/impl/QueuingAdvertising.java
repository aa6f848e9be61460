/*
 * Wraps an IAdvertising that is not available yet. Until delegateTo supplies the real delegate,
 * calls that return nothing are stored as actions in a first-in, first-out queue, and delegateTo
 * replays them in order before new calls go straight through. Every read and write of mAdvertising
 * and mQueue happens under this object's monitor, but each delegate call is made after the lock is
 * released. Queries that need an answer, getReward and isLoaded, are never queued and return null
 * or false while no delegate is set. destroy swaps in a DestroyedAdvertising and clears the queue,
 * which turns later calls into no-ops and makes any later delegateTo return without effect.
 */
package csdk.gluads.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAdvertising implements IAdvertising {

    /**
     * Null until delegateTo runs; after that only destroy replaces it, and never with null.
     */
    private IAdvertising mAdvertising;
    /**
     * Pending calls in arrival order; ArrayDeque does no locking of its own, so every access here
     * is made while holding this object's lock.
     */
    private final Queue<IAction1<IAdvertising>> mQueue = new ArrayDeque<>();

    /**
     * Both show paths, the queued and the direct one, end here with the map made in show.
     */
    private void internal_show(@NonNull IAdvertising advertising, @NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

        advertising.show(advertisementType, placement, extra);

    }

    /**
     * Caller must hold the lock. A call queues when there is no delegate yet, or when replay is
     * still draining older actions, so it cannot overtake them. Example: two loads are queued and
     * delegateTo starts replay; a third load that arrives mid-replay sees a non-empty queue and
     * runs third.
     */
    private boolean unsafe_shouldQueue() {
        return mAdvertising == null || !mQueue.isEmpty();
    }

    /**
     * Only the first call takes effect; any later call, including one after destroy, returns at
     * once and ignores its argument. Replay runs on the calling thread, and the method returns
     * only once the queue is seen empty.
     */
    public void delegateTo(@NonNull IAdvertising advertising) {

        boolean isFirstPass;

        synchronized (this) {

            if (mAdvertising != null) {
                return;
            }

            mAdvertising = advertising;
            // The first pass must not poll, since nothing has run yet; each later pass first
            // removes the action that just finished.
            isFirstPass = true;

        }

        // The action stays at the head of the queue while it runs, so new calls keep queuing behind it.
        while (true) {

            IAdvertising delegate;
            IAction1<IAdvertising> action;

            synchronized (this) {

                if (!isFirstPass) {
                    // The finished action is removed only now, under the lock, so the queue stays
                    // non-empty while it runs.
                    mQueue.poll();
                }

                // Once the queue is seen empty inside the lock, mAdvertising is already set, so
                // every later call bypasses the queue.
                if (mQueue.isEmpty()) {
                    return;
                }

                // The delegate is reread on each pass. If destroy cleared the queue while an
                // action ran, the next pass finds it empty and the loop ends.
                delegate = mAdvertising;
                action = mQueue.peek();

            }

            // Runs outside the lock so the delegate can call back into this object; such calls are
            // queued behind the current action and replayed later in this same loop.
            action.apply(delegate);
            isFirstPass = false;

        }

    }

    /**
     * Swapping in DestroyedAdvertising rather than null keeps unsafe_shouldQueue false from now
     * on, so later calls are dropped instead of piling up. Queued actions are thrown away, not
     * replayed.
     */
    @Override
    public void destroy() {

        IAdvertising advertising;

        synchronized (this) {
            advertising = mAdvertising;
            mAdvertising = new DestroyedAdvertising();
            mQueue.clear();
        }

        // Null when destroy comes before any delegateTo; otherwise the installed delegate is
        // destroyed, outside the lock like every other delegate call.
        if (advertising != null) {
            advertising.destroy();
        }

    }

    @Override
    public void discard(
            @NonNull final String advertisementType,
            @NonNull final String placement,
            @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                // The queued action gets the result of Common.shallowClone, while the direct path
                // below passes the caller's map itself.
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.discard(advertisementType, placement, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.discard(advertisementType, placement, extra);

    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {

        final IAdvertising advertising;

        synchronized (this) {

            advertising = mAdvertising;

            // With no delegate there is no reward yet, and a result cannot wait for replay.
            if (advertising == null) {
                // Returning here keeps the null delegate from being dereferenced below.
                return null;
            }

        }

        return advertising.getReward(advertisementType, placement);

    }

    @Override
    public void internal_onNewSession() {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.internal_onNewSession();
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.internal_onNewSession();

    }

    @Override
    public void internal_setGemsData(
            @Nullable final String gemsData,
            @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.internal_setGemsData(gemsData, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.internal_setGemsData(gemsData, extra);

    }

    @Override
    public void internal_updateAdsFrequency(@NonNull final Map<String, Object> adsFrequency) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                // adsFrequency is captured by reference rather than passed through
                // Common.shallowClone, so the delegate sees the map as it stands at replay.
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.internal_updateAdsFrequency(adsFrequency);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.internal_updateAdsFrequency(adsFrequency);

    }

    @Override
    public void internal_updateCrossPromotion(@NonNull final String advertisementType, @NonNull final Map<String, Object> crossPromotionData, @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                // Neither crossPromotionData nor extra is passed through Common.shallowClone here;
                // the action keeps the caller's maps.
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.internal_updateCrossPromotion(advertisementType, crossPromotionData, extra);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.internal_updateCrossPromotion(advertisementType, crossPromotionData, extra);

    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.internal_updatePrivacyStatus(privacyStatus);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.internal_updatePrivacyStatus(privacyStatus);

    }

    @Override
    public void internal_updateRewardList(@NonNull final Map<String, Object> placementToRewardMapping) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.internal_updateRewardList(placementToRewardMapping);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.internal_updateRewardList(placementToRewardMapping);

    }

    @Override
    public boolean isLoaded(
            @NonNull String advertisementType,
            @NonNull String placement,
            @Nullable Map<String, Object> extra) {

        final IAdvertising advertising;

        synchronized (this) {

            advertising = mAdvertising;

            // Answered rather than queued: before delegateTo, no delegate exists that could have
            // loaded anything.
            if (advertising == null) {
                return false;
            }

        }

        return advertising.isLoaded(advertisementType, placement, extra);


    }

    @Override
    public void load(
            @NonNull final String advertisementType,
            @NonNull final String placement,
            @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.load(advertisementType, placement, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.load(advertisementType, placement, extra);

    }

    @Override
    public void onAdvertisementClick(
            @NonNull final String advertisementType,
            @NonNull final String placement,
            @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.onAdvertisementClick(advertisementType, placement, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.onAdvertisementClick(advertisementType, placement, extra);

    }

    @Override
    public void onAdvertisementImpression(
            @NonNull final String advertisementType,
            @NonNull final String placement,
            @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.onAdvertisementImpression(advertisementType, placement, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.onAdvertisementImpression(advertisementType, placement, extra);

    }

    @Override
    public void onPause() {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                // Lifecycle calls made before delegateTo are replayed in order, so a pause
                // followed by a resume reaches the delegate as pause, then resume.
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.onPause();
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.onPause();

    }

    @Override
    public void onResume() {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.onResume();
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.onResume();

    }

    @Override
    public void setAdvertisingListener(@Nullable final IAdvertisingListener listener) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                // A null listener is stored in the action as is; the delegate decides what null
                // means, as DummyAdvertising does by using the no-op listener.
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.setAdvertisingListener(listener);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.setAdvertisingListener(listener);

    }

    @Override
    public void setCustomProperties(@Nullable final Map<String, Object> properties) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                // Only the queued path uses the shallowClone result; a direct call passes
                // properties itself.
                final Map<String, Object> propertiesCopy = Common.shallowClone(properties);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.setCustomProperties(propertiesCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.setCustomProperties(properties);

    }

    @Override
    public void setUserIdentifier(
            @Nullable final String userIdentifier,
            @Nullable final Map<String, Object> extra) {

        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        argument.setUserIdentifier(userIdentifier, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        advertising.setUserIdentifier(userIdentifier, extra);

    }

    @Override
    public void show(
            @NonNull final String advertisementType,
            @NonNull final String placement,
            @Nullable final Map<String, Object> extra) {

        // Unlike the other methods, show calls Common.shallowClone before taking the lock and uses
        // the result on both paths, so the delegate gets that map in place of the caller's.
        final Map<String, Object> extraCopy = Common.shallowClone(extra);
        IAdvertising advertising;

        synchronized (this) {

            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising argument) {
                        internal_show(argument, advertisementType, placement, extraCopy);
                    }
                });
                return;
            }

            advertising = mAdvertising;

        }

        internal_show(advertising, advertisementType, placement, extraCopy);

    }

}
