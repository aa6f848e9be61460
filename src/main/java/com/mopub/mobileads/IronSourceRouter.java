/*
 * Routes ironSource demand-only callbacks to per-instance listeners through one shared router. The
 * constructor hands two dispatcher objects to IronSource as its interstitial and rewarded-video
 * listeners. Each dispatcher keeps a map from instance id to an adapter's listener. Adapters
 * register with addListener under their instance id and drop out with removeListener. Each SDK
 * callback is forwarded to the listener stored for the id it carries, and callbacks for ids with
 * no listener are ignored.
 */
package com.mopub.mobileads;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import c.d.c.r1.f_2;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class IronSourceRouter {

    /**
     * These package-private accessors go through getInstance, so the first call to either one
     * builds the router and registers the SDK listeners.
     */
    static IronSourceInterstitialCallbackRouter getInterstitialCallbackRouter() {
        return IronSourceRouter.getInstance().ironSourceInterstitialCallbackRouter;
    }

    static IronSourceRewardedVideoCallbackRouter getRewaredVideoCallbackRouter() {
        return IronSourceRouter.getInstance().ironSourceRewardedVideoCallbackRouter;
    }

    /**
     * Created on the first getInstance call; nothing in this class clears it afterwards.
     */
    private static IronSourceRouter sInstance;

    private IronSourceInterstitialCallbackRouter ironSourceInterstitialCallbackRouter = new IronSourceInterstitialCallbackRouter();

    private IronSourceRewardedVideoCallbackRouter ironSourceRewardedVideoCallbackRouter = new IronSourceRewardedVideoCallbackRouter();

    /**
     * Each construction installs this instance's two routers as the SDK's listeners, so callbacks
     * reach the maps below only after the router has been built.
     */
    protected IronSourceRouter() {
        IronSource.setISDemandOnlyInterstitialListener(ironSourceInterstitialCallbackRouter);
        IronSource.setISDemandOnlyRewardedVideoListener(ironSourceRewardedVideoCallbackRouter);
    }

    /**
     * Lazy creation: the first call builds the router, and later calls return the same object.
     */
    public static IronSourceRouter getInstance() {
        if (sInstance == null) {
            sInstance = new IronSourceRouter();
        }

        return sInstance;
    }

    static class IronSourceInterstitialCallbackRouter implements f_2 {
        /**
         * Keyed by instance id. Adding a listener for an id already present replaces the previous
         * listener.
         */
        private final Map<String, f_2> listeners = new HashMap<>();

        public void addListener(final String instanceId, final f_2 listener) {
            listeners.put(instanceId, listener);
        }

        /**
         * Until it is removed, the stored listener keeps receiving every callback for that id.
         */
        public void removeListener(final String instanceId) {
            listeners.remove(instanceId);
        }

        @Override
        public void onInterstitialAdReady(final String instanceId) {
            // Callbacks for an id with no registered listener are dropped. Every callback in both
            // routers follows this same lookup-then-forward pattern.
            final f_2 listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onInterstitialAdReady(instanceId);
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(final String instanceId, final IronSourceError error) {
            final f_2 listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onInterstitialAdLoadFailed(instanceId, error);
            }
        }

        @Override
        public void onInterstitialAdOpened(final String instanceId) {
            final f_2 listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onInterstitialAdOpened(instanceId);
            }
        }

        @Override
        public void onInterstitialAdShowFailed(final String instanceId, final IronSourceError error) {
            final f_2 listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onInterstitialAdShowFailed(instanceId, error);
            }
        }

        @Override
        public void onInterstitialAdClicked(final String instanceId) {
            final f_2 listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onInterstitialAdClicked(instanceId);
            }
        }

        @Override
        public void onInterstitialAdClosed(final String instanceId) {
            final f_2 listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onInterstitialAdClosed(instanceId);
            }
        }
    }

    static class IronSourceRewardedVideoCallbackRouter implements ISDemandOnlyRewardedVideoListener {
        /**
         * Works like the interstitial map but holds rewarded-video listeners, so the two ad types
         * can use the same instance id without replacing each other's listener.
         */
        private final Map<String, ISDemandOnlyRewardedVideoListener> listeners = new HashMap<>();

        public void addListener(final String instanceId, final ISDemandOnlyRewardedVideoListener listener) {
            listeners.put(instanceId, listener);
        }

        public void removeListener(final String instanceId) {
            listeners.remove(instanceId);
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(final String instanceId) {
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(final String instanceId, final IronSourceError error) {
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdLoadFailed(instanceId, error);
            }
        }

        @Override
        public void onRewardedVideoAdOpened(final String instanceId) {
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdOpened(instanceId);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(final String instanceId, final IronSourceError error) {
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(instanceId, error);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(final String instanceId) {
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdClicked(instanceId);
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(final String instanceId) {
            // The reward is routed by id like the other callbacks, so a listener removed before
            // this call never receives it.
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdRewarded(instanceId);
            }
        }

        @Override
        public void onRewardedVideoAdClosed(final String instanceId) {
            final ISDemandOnlyRewardedVideoListener listener = listeners.get(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdClosed(instanceId);
            }
        }
    }
}
