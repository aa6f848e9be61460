/*
 * Listens on a broadcast manager for actions built from each ad network name and turns them into
 * two pieces of state: whether every expected network privacy stage has reported, and which
 * network last served an ad. On readiness it calls the owning AdvertisingImpl's init hook. The
 * served-by name waits until AdvertisingImpl takes and clears it when an ad starts showing.
 */
package csdk.gluads.impl;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.broadcastmanager.ISubscriber;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Collections;

public class AdsSubscriber implements ISubscriber {

    private final IAdvertisingListener mAdsListener;
    /**
     * Expected number of privacy stages; AdvertisingImpl passes the size of its stage map, one
     * entry per distinct network name.
     */
    private final int mNumPrivacyStages;
    private int privacyCounter;
    /**
     * Stages reported disabled or unsupported; each one lowers the number of added stages needed
     * for readiness.
     */
    private int privacyCounterDisabledUnsupported = 0;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Null until the first non-privacy action arrives, then the latest such action; reset to an
     * empty string each time it is read.
     */
    private String mServedByAdNetwork;
    private boolean privacyReady;

    private AdsSubscriber(IAdvertisingListener dispatch, int numPrivacyStages) {
        mAdsListener = dispatch;
        mNumPrivacyStages = numPrivacyStages;
        privacyReady = false;
        privacyCounter = 0;
    }

    //Factory method to hide the private constructor
    public static AdsSubscriber subscribe(final IBroadcastManger broadcaster,
                                               final IAdvertisingListener dispatch,
                                               final int numPrivacyStages) {

        // One filter carrying four actions per network: the bare name, which reports the serving
        // network, and the added, disabled and unsupported privacy stage names.
        final IntentFilter filter = new IntentFilter();
        for (int i = 0; i < Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            filter.addAction(Consts.SDK_ARRAY_AD_NETWORKS[i]);

            filter.addAction("privacy.stage.added." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.disabled." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.unsupported." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
        }

        final AdsSubscriber subscriber = new AdsSubscriber(dispatch, numPrivacyStages);
        broadcaster.subscribe(subscriber, Collections.singleton(filter));
        return subscriber;
    }

    public String GetServedByAdNetworkAndClear() {
        final String servedByAdNetwork = mServedByAdNetwork;
        mServedByAdNetwork = "";
        return servedByAdNetwork;
    }

    public boolean isPrivacyReady() {
        return privacyReady;
    }

    @Override
    public void onReceive(final IBroadcastManger broadcaster, final Intent intent) {
        final String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            mLog.i("ADVERTISING.BROADCAST.ERROR", "m", "unsupported-action", "v", action);
        } else if (action.contains("privacy.stage.")) {
            if (action.contains("added")) {
                privacyCounter++;
            } else if (action.contains("disabled") || action.contains("unsupported")) {
                privacyCounterDisabledUnsupported++;
            }

            mLog.i("ADVERTISING.BROADCAST.PRIVACY.STATUS: " + action);

            // Checked after every privacy action, so a late disabled stage can also complete it:
            // with 3 stages, two added then one disabled gives 2 == 3 - 1. The match can repeat,
            // but handleOnInit runs the init callback only once. The cast requires the listener to
            // be an AdvertisingImpl.
            if (privacyCounter == mNumPrivacyStages - privacyCounterDisabledUnsupported) {
                mLog.i("ADVERTISING.BROADCAST.PRIVACY.READY");
                ((AdvertisingImpl) mAdsListener).handleOnInit();
                privacyReady = true;
            }
        } else {
            mServedByAdNetwork = action;
        }
    }
}
