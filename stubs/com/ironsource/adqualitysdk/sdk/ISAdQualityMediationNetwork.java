/* Stand-in for the ironSource AdQuality SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityMediationNetwork {
    SELF_MEDIATED
}
