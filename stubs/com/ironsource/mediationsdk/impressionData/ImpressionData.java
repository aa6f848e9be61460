/* Stand-in for the ironSource (LevelPlay) SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONObject;

public interface ImpressionData {
    JSONObject getAllData();

    Double getRevenue();

    String getPlacement();

    String getInstanceId();

    String getInstanceName();

    String getAuctionId();

    String getAdNetwork();

    String getAdUnit();
}
