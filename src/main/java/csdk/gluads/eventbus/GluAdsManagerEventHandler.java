/*
 * Base handler for one ad-manager instance that gates cross-promo loads on a target-app check. The
 * instance name is appended to form both its channel and its handler id. subscribe must run before
 * loadAdOnCrossPromoTargetAppCheck or onDestroy, since both use the bus and token it stores. A
 * check request goes to the central-services channel with this channel as sender; the response
 * arriving here updates the blocked set and calls directLoad, which does nothing in this class.
 */
package csdk.gluads.eventbus;

import androidx.annotation.Nullable;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GluAdsManagerEventHandler implements GluEventBus.IEventHandler {

    private static final String PREFIX_CHANNEL
            = "#csdk.gluAdsManager";

    private static final String PREFIX_HANDLER = "@csdk.gluAdsManager";
    private static final String CHANNEL_GLUCENTRALSERVICES = "#csdk.gluCentralServices";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private GluEventBus mEventBus;
    private String mHandler;
    private String mChannel;
    private Object mToken;
    /**
     * Used as a set: only keys are read, and every stored value is true.
     */
    private ConcurrentHashMap mCrossPromotionsBlocked;

    protected GluAdsManagerEventHandler(String instanceName) {
        mChannel = PREFIX_CHANNEL +  instanceName;
        mHandler = PREFIX_HANDLER + instanceName;
        // Replaced by the subscription token once subscribe runs.
        mToken = GluEventBus.GLOBAL_TOKEN;
        mCrossPromotionsBlocked = new ConcurrentHashMap();
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object sender, String handlerId,
                            GluEventBus.Event glEvent) throws Exception {
        if (mChannel.equals(glEvent.channel)) {
            switch (glEvent.action) {
                case "responseCrossPromoTargetAppCheck":
                    String placementName = ConfigUtil.getString(glEvent.data, "placementName", null);
                    Map<String, Object> extraDataMap = ConfigUtil.getMap(glEvent.data, "extra", null);
                    // Matched case-insensitively: "blocked" marks the placement. Any other status,
                    // or a missing one (defaulting to empty), clears it.
                    boolean isCrossPromoTargetAppInstalled = ConfigUtil.getString(glEvent.data, "status", "").equalsIgnoreCase("blocked");
                    mLog.d("GluAds: responseCrossPromoTargetAppCheck", glEvent.data.toString());
                    // A response without placementName changes nothing and loads nothing.
                    if(placementName != null) {

                        if(isCrossPromoTargetAppInstalled) {
                            mCrossPromotionsBlocked.put(placementName, true);
                        } else {
                            mCrossPromotionsBlocked.remove(placementName);
                        }
                        // The load goes ahead whether or not the placement is blocked; callers can
                        // consult isCrossPromoBlocked.
                        directLoad(placementName, extraDataMap);
                    }
                    break;
            }
        }
    }

    protected boolean isCrossPromoBlocked(String placement) {
        return mCrossPromotionsBlocked.keySet().contains(placement);
    }

    protected void loadAdOnCrossPromoTargetAppCheck(String placement, String crossPromoAction, @Nullable Map<String, Object> extra) {
        // Request cross-promo target app check
        Map<String, Object> data = Common.createMap();
        data.put("placementName", placement);
        data.put("campaignName", crossPromoAction);
        if(extra != null) {
            data.put("extra", extra);
        }
        // This channel is sent as sender, and the response is handled on it in handleEvent.
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES, "requestCrossPromoTargetAppCheck", mChannel, data));
    }

    protected void directLoad(String placement, @Nullable Map<String, Object> extra) {
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    public void subscribe(GluEventBus eventBus) {
        mEventBus = eventBus;
        mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, mHandler, Arrays.asList(mChannel), this);
    }

}
