/* Stand-in for the AppLovin MAX SDK (not served here): the members the ads code calls, doing nothing. */
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    double getRevenue();

    String getRevenuePrecision();

    String getPlacement();

    String getCreativeId();

    String getAdUnitId();

    MaxAdFormat getFormat();
}
